package support;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

    /**
     * A 1280x720 inventory screen: the "personal supplies" anchor at (40,60), and two 128x128
     * item cells (red, blue) at (400,300) and (528,300) with light grid lines; the red one shows
     * the stack count 5 in its bottom-right corner.
     */
    public static Bitmap inventoryScreen(Context context) throws Exception {
        final int W = 1280, H = 720;
        int[] screen = blank(W, H, 0xFF1E1E1E);
        paste(screen, W, template(context, "personal-supplies-anchor.json"), 40, 60, 1);
        fill(screen, W, 400, 300, 128, 128, 0xFFB42828);
        fill(screen, W, 528, 300, 128, 128, 0xFF2828B4);
        for (int x = 400; x <= 656; x += 128) fill(screen, W, x - 1, 299, 2, 131, 0xFFDCDCDC);
        fill(screen, W, 399, 299, 258, 2, 0xFFDCDCDC);
        fill(screen, W, 399, 427, 258, 2, 0xFFDCDCDC);
        drawFive(screen, W, 509, 404, 16);
        return bitmap(screen, W, H);
    }

    /**
     * Draws a white anti-aliased digit 5 of the given height (a bar, a stem and a bowl, as stroked
     * segments, 4x4 samples a pixel), the way a font would show a stack count.
     */
    public static void drawFive(int[] screen, int stride, int left, int top, double height) {
        double width = 0.62 * height, stroke = 0.19 * height, half = stroke / 2;
        ArrayList<double[]> segments = new ArrayList<>();
        segments.add(new double[] {width, half, half + 0.05 * height, half});
        segments.add(new double[] {half + 0.05 * height, half, half, 0.45 * height});
        double cx = width * 0.48, cy = 0.66 * height, r = 0.31 * height, start = Math.toRadians(-150);
        segments.add(new double[] {half, 0.45 * height, cx + r * Math.cos(start), cy + r * Math.sin(start)});
        for (int i = 0; i < 40; i++) {
            double a = start + Math.toRadians(300) * i / 40, b = start + Math.toRadians(300) * (i + 1) / 40;
            segments.add(new double[] {cx + r * Math.cos(a), cy + r * Math.sin(a), cx + r * Math.cos(b), cy + r * Math.sin(b)});
        }
        for (int y = 0; y < height + 1; y++) {
            for (int x = 0; x < width + 1; x++) {
                int covered = 0;
                for (int sample = 0; sample < 16; sample++) {
                    double px = x + (sample % 4 + 0.5) / 4, py = y + (sample / 4 + 0.5) / 4;
                    for (double[] s : segments) {
                        double dx = s[2] - s[0], dy = s[3] - s[1], length = dx * dx + dy * dy;
                        double u = length == 0 ? 0 : Math.max(0, Math.min(1, ((px - s[0]) * dx + (py - s[1]) * dy) / length));
                        if (Math.hypot(px - s[0] - u * dx, py - s[1] - u * dy) <= half) {
                            covered++;
                            break;
                        }
                    }
                }
                int index = (top + y) * stride + left + x, pixel = screen[index];
                int red = (pixel >> 16 & 0xFF) + (255 - (pixel >> 16 & 0xFF)) * covered / 16;
                int green = (pixel >> 8 & 0xFF) + (255 - (pixel >> 8 & 0xFF)) * covered / 16;
                int blue = (pixel & 0xFF) + (255 - (pixel & 0xFF)) * covered / 16;
                screen[index] = 0xFF000000 | red << 16 | green << 8 | blue;
            }
        }
    }
}
