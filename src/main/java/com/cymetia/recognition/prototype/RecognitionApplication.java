/*
 * Empty application subclass that adds no behaviour.
 */
package com.cymetia.recognition.prototype;

import android.app.Application;

public final class RecognitionApplication extends Application {
}
