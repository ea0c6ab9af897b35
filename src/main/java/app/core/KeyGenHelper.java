/*
 * Passes the given digest names straight to a keystore key spec builder as its MGF1 digests.
 */
package app.core;

import android.security.keystore.KeyGenParameterSpec;

public abstract class KeyGenHelper {
    public static void applyMgf1Digests(KeyGenParameterSpec.Builder builder, String[] digests) {
        builder.setMgf1Digests(digests);
    }
}
