// Stand-in for an obfuscated ML Kit protobuf helper (mlkit_vision_text_bundled_common.zbtk): zbD, the
// encoded size of a varint32 (negative values take ten bytes).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class zbtk {
    public static int zbD(int value) {
        if (value < 0) {
            return 10;
        }
        int size = 1;
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }
}
