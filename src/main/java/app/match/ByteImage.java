/*
 * Copies an OpenCV Mat into a flat byte array once, so pixels can be read by index without further
 * native calls.
 */
package app.match;

import org.opencv.core.Mat;

public final class ByteImage {
    public final int cols;
    public final int rows;
    public final int channels;
    public final byte[] data;

    public ByteImage(Mat image) {
        this.cols = image.cols();
        this.rows = image.rows();
        this.channels = image.channels();
        this.data = new byte[cols * rows * channels];
        image.get(0, 0, data);
    }

    public final int pixelAt(int row, int col) {
        // Reads channel 0 as unsigned 0 to 255. In a three-channel image 10 columns wide, row 2
        // col 3 is at (2*10+3)*3 = 69.
        return this.data[(row * this.cols + col) * this.channels] & 0xFF;
    }

    public final int channelAt(int row, int col, int channel) {
        return this.data[(row * this.cols + col) * this.channels + channel] & 0xFF;
    }
}
