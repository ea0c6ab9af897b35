/*
 * Holds an OpenCV Mat together with its name and path strings.
 */
package app.match;

import org.opencv.core.Mat;

public final class NamedImage {
    public final String name;
    public final String path;
    public final Mat image;

    public NamedImage(String name, String path, Mat image) {
        this.name = name;
        this.path = path;
        this.image = image;
    }
}
