// Stand-in for an obfuscated font resource parser (l.b): c() parses no font family here and gives null.
package l;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public final class b {
    public static e_2 c(XmlResourceParser parser, Resources resources) throws XmlPullParserException, IOException {
        return null;
    }
}
