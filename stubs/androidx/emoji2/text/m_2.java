// Stand-in for the obfuscated emoji2 font metadata loader (androidx.emoji2.text.m_2): the fields and
// calls of UiTaskRunner kind 5 and BackgroundTask2's default kind. No font provider exists here, so
// c() reports "not found" and a() fails the load at once.
package androidx.emoji2.text;

import android.content.Context;

import java.util.concurrent.Executor;

import compat.CompatHelper;
import fonts.FontEntry;
import price.feed.PriceFeedVerifier;

public final class m_2 {
    public Context a;
    public PriceFeedVerifier c;
    public final Object d = new Object();
    public Executor f;
    public CompatHelper h;

    public void a(i_2 callback) {
        callback.onFailed(new IllegalStateException("EmojiCompat font provider not available"));
    }

    public void b() {
        synchronized (d) {
            h = null;
            f = null;
        }
    }

    public FontEntry c() {
        return new FontEntry(null, 1);
    }
}
