// Stand-in for an obfuscated ML Kit annotation builder (mlkit_vision_text_common.zzct): zza(tag), zzb() builds a zzcx.
package com.google.android.gms.internal.mlkit_vision_text_common;

import java.lang.annotation.Annotation;

public final class zzct {
    private int tag;

    public zzct zza(int tag) {
        this.tag = tag;
        return this;
    }

    public zzcx zzb() {
        final int value = tag;
        return new zzcx() {
            @Override
            public Class<? extends Annotation> annotationType() {
                return zzcx.class;
            }

            @Override
            public String toString() {
                return "@zzcx(tag=" + value + ")";
            }
        };
    }
}
