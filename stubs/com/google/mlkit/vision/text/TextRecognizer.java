// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizer (not served on Maven Central).
// Recognition runs synchronously here and is done by Tesseract (see TextRecognition).
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import java.io.Closeable;

public interface TextRecognizer extends Closeable {
    Text process(Bitmap bitmap);

    @Override
    void close();
}
