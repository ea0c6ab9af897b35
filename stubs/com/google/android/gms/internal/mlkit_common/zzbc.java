// Stand-in for an obfuscated ML Kit field annotation (mlkit_common.zzbc), built by zzay.
package com.google.android.gms.internal.mlkit_common;

import java.lang.annotation.Annotation;

public interface zzbc extends Annotation {
}
