package support;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/** Synthetic screens built from the app's own title templates. */
public final class Screens {
    private Screens() {
    }

    /** The first template of an asset: width, height and the gray pixels. */
    public static Object[] template(Context context, String asset) throws Exception {
        try (InputStream in = context.getAssets().open(asset)) {
            JSONObject entry = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("templates").getJSONObject(0);
            return new Object[] {entry.getInt("width"), entry.getInt("height"), Base64.decode(entry.getString("pixels"), Base64.DEFAULT)};
        }
    }

    /** Pastes a template, each pixel scale x scale, at left, top of a screen stride pixels wide. */
    public static void paste(int[] screen, int stride, Object[] template, int left, int top, int scale) {
        int width = (int) template[0], height = (int) template[1];
        byte[] gray = (byte[]) template[2];
        for (int y = 0; y < height * scale; y++) {
            for (int x = 0; x < width * scale; x++) {
                int v = gray[(y / scale) * width + x / scale] & 0xFF;
                screen[(top + y) * stride + left + x] = 0xFF000000 | v << 16 | v << 8 | v;
            }
        }
    }

    public static void fill(int[] screen, int stride, int left, int top, int width, int height, int color) {
        for (int y = top; y < top + height; y++) Arrays.fill(screen, y * stride + left, y * stride + left + width, color);
    }

    public static int[] blank(int width, int height, int color) {
        int[] screen = new int[width * height];
        Arrays.fill(screen, color);
        return screen;
    }

    public static Bitmap bitmap(int[] screen, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(screen, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
