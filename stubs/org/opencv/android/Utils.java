// Stand-in for org.opencv.android.Utils from OpenCV's Android library (not usable on the JVM):
// the Bitmap to Mat conversion the app calls, done with Bitmap.getPixels and Mat.put.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    /** Copies an ARGB_8888 bitmap into mat as CV_8UC4 in R, G, B, A byte order. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0, offset = 0; i < pixels.length; i++, offset += 4) {
            int pixel = pixels[i];
            rgba[offset] = (byte) (pixel >> 16);
            rgba[offset + 1] = (byte) (pixel >> 8);
            rgba[offset + 2] = (byte) pixel;
            rgba[offset + 3] = (byte) (pixel >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }
}
