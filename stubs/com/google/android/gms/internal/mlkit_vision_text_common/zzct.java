// Stand-in for an obfuscated ML Kit annotation builder (mlkit_vision_text_common.zzct): zza(tag), zzb() builds a zzcx.
package com.google.android.gms.internal.mlkit_vision_text_common;

import java.lang.annotation.Annotation;

public final class zzct {
    public zzct zza(int tag) {
        return this;
    }

    public zzcx zzb() {
        return new zzcx() {
            @Override
            public Class<? extends Annotation> annotationType() {
                return zzcx.class;
            }
        };
    }
}
