/*
 * Holds a fixed, read-only set of four item title strings; the unmodifiable wrapper makes any add
 * or remove throw UnsupportedOperationException.
 */
package app.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class TitleSet {
    public static final Set<String> titles = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        "\u6218\u672f\u5feb\u62c6\u624b\u672f\u5305",
        "OE2\u6218\u6597\u5174\u594b\u5242",
        "\u53e4\u602a\u7684\u6d77\u76d7\u94f6\u5e01",
        "\u4f53\u80fd\u5f3a\u5316\u5242"
    )));
}
