// Stand-in for an obfuscated ML Kit annotation builder (mlkit_common.zzay): zza(tag), zzb() builds a zzbc.
package com.google.android.gms.internal.mlkit_common;

import java.lang.annotation.Annotation;

public final class zzay {
    public zzay zza(int tag) {
        return this;
    }

    public zzbc zzb() {
        return new zzbc() {
            @Override
            public Class<? extends Annotation> annotationType() {
                return zzbc.class;
            }
        };
    }
}
