/*
 * Holds a fixed lookup from item display names to string identifiers, filled once in the static
 * initializer.
 */
package app.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Maps item display names to their tid identifiers.
public abstract class TidCatalog {

    /**
     * Exposed as an unmodifiable view, so put or remove through this field throws
     * UnsupportedOperationException. A name that is not listed returns null from get.
     */
    public static final Map tidByName;

    static {
        HashMap m = new HashMap<>();
        m.put("1014伸缩托（展开）", "df-tid-864");
        m.put("1014伸缩托（折叠）", "df-tid-865");
        m.put("1p33 2_4倍瞄准镜", "df-tid-1268");
        m.put("3_7可调倍率狙击镜", "df-tid-696");
        m.put("6_12神射手变倍狙击镜", "df-tid-698");
        m.put("AK762弹匣30发（木色）", "df-tid-1028");
        m.put("三角洲特种部队：刺刀特遣队", "df-tid-324");
        m.put("三角洲特种部队：黑鹰坠落-战队之刃", "df-tid-323");
        m.put("侦察1.5_5可调瞄准镜", "df-tid-694");
        m.put("汤姆逊木质防滑纹后握", "df-tid-1725");
        m.put("灵眼3_7弹道计算狙击镜", "df-tid-707");
        m.put("灵眼6_12弹道计算狙击镜", "df-tid-708");
        m.put("资料：军事情报", "df-tid-257");
        m.put("资料：商业文件", "df-tid-316");
        m.put("资料：设计图纸", "df-tid-202");
        m.put("起舞的女郎挂饰", "df-tid-1631");
        tidByName = Collections.unmodifiableMap(m);
    }

}
