// Stand-in for an obfuscated ML Kit annotation builder (mlkit_vision_common.zzae): zza(tag), zzb() builds a zzai.
package com.google.android.gms.internal.mlkit_vision_common;

public final class zzae {
    private int tag;

    public zzae zza(int tag) {
        this.tag = tag;
        return this;
    }

    public zzai zzb() {
        final int value = tag;
        return new zzai() {
            @Override
            public String toString() {
                return "@zzai(tag=" + value + ")";
            }
        };
    }
}
