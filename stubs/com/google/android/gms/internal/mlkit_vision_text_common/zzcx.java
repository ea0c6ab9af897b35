// Stand-in for an obfuscated ML Kit field annotation (mlkit_vision_text_common.zzcx), built by zzct.
package com.google.android.gms.internal.mlkit_vision_text_common;

import java.lang.annotation.Annotation;

public interface zzcx extends Annotation {
}
