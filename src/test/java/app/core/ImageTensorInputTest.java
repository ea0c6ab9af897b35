package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ai.onnxruntime.OrtEnvironment;
import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The classifier's input: a 128x128 crop in planar RGB order, scaled to 0..1. */
@RunWith(RobolectricTestRunner.class)
public class ImageTensorInputTest {
    @Test
    public void fillsRedGreenBluePlanes() throws Exception {
        Bitmap crop = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        crop.eraseColor(Color.rgb(255, 0, 51));
        crop.setPixel(1, 0, Color.rgb(0, 102, 0));
        try (ImageTensorInput input = new ImageTensorInput(OrtEnvironment.getEnvironment())) {
            input.fillFromBitmap(crop);
            float[] values = new float[3 * 128 * 128];
            input.floatBuffer.get(values);
            assertEquals(1f, values[0], 1e-6);
            assertEquals(0f, values[1], 1e-6);
            assertEquals(0.4f, values[16384 + 1], 1e-6);
            assertEquals(0.2f, values[2 * 16384], 1e-6);
            assertThrows(IllegalArgumentException.class,
                    () -> input.fillFromBitmap(Bitmap.createBitmap(64, 128, Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void refusesUseAfterClose() throws Exception {
        ImageTensorInput input = new ImageTensorInput(OrtEnvironment.getEnvironment());
        input.close();
        assertThrows(IllegalStateException.class,
                () -> input.fillFromBitmap(Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)));
    }
}
