/*
 * Stand-in for the device's screen under Robolectric: the PNG screenshot that a run names plays
 * the part of what the display shows. A run names it with -Ddevice.screen=<file.png> (or a test
 * calls setScreen); -Ddevice.frame.interval.ms sets how often the virtual display delivers a frame
 * (default 100 ms).
 */
package device;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class ScreenDevice {
    private static File screen = System.getProperty("device.screen") == null
            ? null : new File(System.getProperty("device.screen"));
    private static long frameIntervalMs = Long.getLong("device.frame.interval.ms", 100L);
    private static BufferedImage cached;
    private static File cachedFile;

    private ScreenDevice() {}

    public static synchronized void setScreen(File png) {
        screen = png;
    }

    public static synchronized File getScreen() {
        return screen;
    }

    public static synchronized void setFrameIntervalMs(long intervalMs) {
        frameIntervalMs = intervalMs;
    }

    public static synchronized long getFrameIntervalMs() {
        return frameIntervalMs;
    }

    /**
     * The named screenshot scaled to width x height, as RGBA_8888 bytes (row stride width * 4).
     * Null while no screenshot is named.
     */
    public static synchronized byte[] frame(int width, int height) throws IOException {
        if (screen == null || width <= 0 || height <= 0) return null;
        if (cached == null || !screen.equals(cachedFile)) {
            BufferedImage image = ImageIO.read(screen);
            if (image == null) throw new IOException("not an image: " + screen);
            cached = image;
            cachedFile = screen;
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(cached, 0, 0, width, height, null);
        g.dispose();
        int[] argb = scaled.getRGB(0, 0, width, height, null, 0, width);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            rgba[i * 4] = (byte) (p >>> 16);
            rgba[i * 4 + 1] = (byte) (p >>> 8);
            rgba[i * 4 + 2] = (byte) p;
            rgba[i * 4 + 3] = (byte) (p >>> 24);
        }
        return rgba;
    }
}
