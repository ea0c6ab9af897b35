// Stand-in for an obfuscated ML Kit annotation builder (mlkit_vision_common.zzae): zza(tag), zzb() builds a zzai.
package com.google.android.gms.internal.mlkit_vision_common;

public final class zzae {
    public zzae zza(int tag) {
        return this;
    }

    public zzai zzb() {
        return new zzai() {
        };
    }
}
