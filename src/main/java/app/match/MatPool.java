/*
 * Collects Mats so a whole batch can be released with one close call. createMat allocates and
 * tracks a mat in one step, while track registers mats made elsewhere, such as structuring
 * elements.
 */
package app.match;

import java.util.ArrayList;

import org.opencv.core.Mat;

public final class MatPool implements AutoCloseable {
    public final ArrayList<Mat> mats = new ArrayList();

    public MatPool() {
    }

    public final Mat createMat() {
        var mat = new Mat();
        this.track(mat);
        return mat;
    }

    public final void track(Mat object) {
        this.mats.add(object);
    }

    /** Releases all tracked mats in reverse order of creation. */
    @Override
    public final void close() {
        for (int i = this.mats.size() - 1; i >= 0; --i) {
            this.mats.get(i).release();
        }
    }

}
