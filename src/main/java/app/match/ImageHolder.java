/*
 * Wraps a single OpenCV Mat.
 */
package app.match;

import org.opencv.core.Mat;

public final class ImageHolder {
    public final Mat image;

    public ImageHolder(Mat image) {
        this.image = image;
    }
}
