package app.core;

import android.content.Context;

/** The TextScanner's handle on text recognition for the application context. */
public final class OcrEngine {
    public final Context context;

    public OcrEngine(Context context) {
        this.context = context.getApplicationContext();
    }
}
