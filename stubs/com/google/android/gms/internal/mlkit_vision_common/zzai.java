// Stand-in for an obfuscated ML Kit field annotation (mlkit_vision_common.zzai), built by zzae: a type only.
package com.google.android.gms.internal.mlkit_vision_common;

public interface zzai {
}
