package app.core;

import java.io.IOException;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可校验的物品价格记录。
 * 构造时校验货币为哈夫币、单价为正且两个来源链接有效。
 */
public final class MarketItem {
    public final String sourceItemId;
    public final String name;
    public final String unit;
    public final int grade;
    public final BigDecimal unitPrice;
    public final String department;
    public final int unlockLevel;
    public final int limitPerRefresh;
    public final int refreshSeconds;
    public final long checkedAt;
    public final String sourceUrl;

    public MarketItem(JSONObject object) throws IOException, JSONException {
        this.sourceItemId = JsonFields.readText("source_item_id", object);
        this.name = JsonFields.readText("name", object);
        this.unit = JsonFields.readText("unit", object);
        // Each integer is read with inclusive bounds. For example, grade must be 0..6, and
        // refresh_seconds at most 31_536_000, which is 365 × 86_400.
        this.grade = JsonFields.readIntInRange(0, 6, "grade", object);
        this.unitPrice = JsonFields.readDecimal("unit_price", object);
        this.department = JsonFields.readText("department", object);
        this.unlockLevel = JsonFields.readIntInRange(0, 100, "unlock_level", object);
        this.limitPerRefresh = JsonFields.readIntInRange(0, 1_000_000, "limit_per_refresh", object);
        this.refreshSeconds = JsonFields.readIntInRange(0, 31_536_000, "refresh_seconds", object);
        this.checkedAt = JsonFields.readTimestamp("checked_at", object);
        this.sourceUrl = JsonFields.readText("source_url", object);
        // Read only for the check below and not stored.
        String sales = JsonFields.readText("corroborating_url", object);
        // Runs after every field is read. The currency must match exactly, the price must be
        // strictly positive, and both links must pass isValidHttpsUrl.
        JsonFields.require(
                "\u54c8\u592b\u5e01".equals(JsonFields.readText("currency", object))
                        && this.unitPrice.signum() > 0
                        && RecipeResolver.isValidHttpsUrl(this.sourceUrl)
                        && RecipeResolver.isValidHttpsUrl(sales)
        );
    }
}
