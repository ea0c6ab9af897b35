// Stand-in for the obfuscated font fetch result (fonts.FontEntry): its file uri and result code.
package fonts;

import android.net.Uri;

public final class FontEntry {
    public final Uri uri;
    public final int resultCode;

    public FontEntry(Uri uri, int resultCode) {
        this.uri = uri;
        this.resultCode = resultCode;
    }
}
