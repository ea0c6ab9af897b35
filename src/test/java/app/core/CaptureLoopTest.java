package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.projection.MediaProjectionManager;
import android.util.Base64;

import com.cymetia.recognition.prototype.CaptureService;
import device.ScreenDevice;
import device.ShadowScreenImageReader;
import device.ShadowScreenPowerManager;
import device.ShadowScreenProjection;
import device.ShadowScreenProjectionManager;
import device.ShadowScreenVirtualDisplay;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import support.Host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Behind the service's checks: frames of a screenshot through the capture loop to the overlay's labels (box, name, price). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = {ShadowScreenImageReader.class, ShadowScreenPowerManager.class,
        ShadowScreenProjection.class, ShadowScreenProjectionManager.class, ShadowScreenVirtualDisplay.class})
public class CaptureLoopTest {
    private ServiceController<CaptureService> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        ScreenDevice.setScreen(null);
        ScreenDevice.setFrameIntervalMs(100);
    }

    @Test
    public void screenFramesBecomeLabelledBoxesOnTheOverlay() throws Exception {
        CaptureService service = startBehindChecks();
        runUntil(() -> service.overlay.visible, 15000);
        OcrResult shown = service.overlay.overlayView.snapshot;
        assertEquals(2, shown.items.size());
        DetectedItem first = (DetectedItem) shown.items.get(0);
        DetectedItem second = (DetectedItem) shown.items.get(1);
        assertEquals("绿色物品", first.name);
        assertEquals("绿色物品", second.name);
        // The boxes lie on the screen's cells.
        assertEquals(400f, first.bounds.left, 6f);
        assertEquals(300f, first.bounds.top, 6f);
        assertEquals(528f, second.bounds.left, 6f);
        assertTrue(CaptureService.statusText, CaptureService.statusText.contains("2 个标签"));
        // Drawn: the mint box edge and the name's dark label plate inside the box.
        Bitmap drawn = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        service.overlay.overlayView.layout(0, 0, 1280, 720);
        service.overlay.overlayView.draw(new Canvas(drawn));
        int edge = drawn.getPixel(400, 364);
        assertTrue(Integer.toHexString(edge), Color.alpha(edge) > 100 && Math.abs(Color.green(edge) - Color.green(FrameSource.COLOR_MINT)) < 4
                && Math.abs(Color.red(edge) - Color.red(FrameSource.COLOR_MINT)) < 4);
        assertTrue(Color.alpha(drawn.getPixel(440, 310)) > 200 && Color.green(drawn.getPixel(440, 310)) < 40);

        String drawSummary = CaptureService.stats.lastOverlayDraw.summary;
        assertTrue(drawSummary, drawSummary.contains("名称绘制=2") && drawSummary.contains("价格绘制=2"));
        // 123456 less 13 % is 107406.72: the label shows 10.74w.
        assertTrue(service.overlay.overlayView.signature, service.overlay.overlayView.signature.contains("10.74w"));

        // Diagnostics of the published page.
        File result = new File(service.getFilesDir(), "latest-frame-result.json");
        runUntil(() -> result.isFile() && read(result).contains("绿色物品"), 20_000);
        JSONObject frame = new JSONObject(read(result));
        assertEquals(2, frame.getInt("detection_count"));
        assertEquals("绿色物品", frame.getJSONArray("visible_labels").getJSONObject(0).getString("label"));
        assertTrue(new File(service.getFilesDir(), "latest-capture-state.json").isFile());
        File[] journal = new File(service.getFilesDir(), "recognition-latency").listFiles();
        assertTrue(journal != null && journal.length > 0);

        // The screen stops delivering: the overlay hides after 3 s without frames.
        ScreenDevice.setScreen(null);
        runUntil(() -> !service.overlay.visible, 15000);
        assertTrue(android.os.SystemClock.elapsedRealtime() - service.capture.lastFrameTime >= 3000);
        assertEquals("screen_capture_unavailable", service.overlay.lastReason);
    }

    @Test
    public void slowSpeedCapturesAContinuousScreenLessOftenThanFast() throws Exception {
        // What the sessions before this one counted is not carried into its diagnostics.
        CaptureService.stats.failCounts.put("earlier_session", 1L);
        CaptureService.stats.recordRejection(0L, "page", "earlier_session");
        // A game screen with no item page on it, redrawn every 20 ms.
        File plain = File.createTempFile("plain", ".png");
        plain.deleteOnExit();
        ImageIO.write(new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB), "png", plain);
        ScreenDevice.setScreen(plain);
        ScreenDevice.setFrameIntervalMs(20);
        AssistantPreferences prefs = new AssistantPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        prefs.prefs.edit().putInt("recognition_performance_mode", CaptureSpeed.FAST.level).commit();
        CaptureService service = startBehindChecks();
        assertTrue(!CaptureService.stats.failCounts.containsKey("earlier_session")
                && !CaptureService.stats.rejectCounts.containsKey("page/earlier_session"));
        runUntil(() -> CaptureService.stats.frameCount > 0, 15000);
        long fast = framesIn(6000);
        prefs.prefs.edit().putInt("recognition_performance_mode", CaptureSpeed.SLOW.level).commit();
        framesIn(1200);
        long slow = framesIn(6000);
        assertTrue(fast + " frames at 极速, " + slow + " at 慢速", fast >= 3 * slow && slow > 0);
    }

    /** The frames captured while the device's clock moves on by the given time. */
    static long framesIn(long deviceMs) throws InterruptedException {
        long from = CaptureService.stats.frameCount, end = android.os.SystemClock.elapsedRealtime() + deviceMs;
        runUntil(() -> android.os.SystemClock.elapsedRealtime() >= end, 60_000);
        return CaptureService.stats.frameCount - from;
    }

    static String read(File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Lets the device's clock run with the wall clock (Robolectric's clock stands still otherwise, and
     * the display stamps its frames with it) and runs the main looper until the condition holds.
     */
    static void runUntil(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            Thread.sleep(20);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(40));
        }
    }

    /** What a START that passed checkRecognitionAllowed leaves, then the set-up task's steps and the engine's model. */
    private CaptureService startBehindChecks() throws Exception {
        Host.backend();
        ShadowSettings.setCanDrawOverlays(true);
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        new AssistantPreferences(app).prefs.edit()
                .putBoolean("warehouse_enabled", true).putBoolean("label_names", true).putBoolean("label_boxes", true).commit();
        if (ScreenDevice.getScreen() == null) ScreenDevice.setScreen(screenshot(app));
        // The state a verified price feed leaves: loaded, with the item's price in its catalogue.
        java.time.Instant observed = java.time.Instant.now();
        PriceSyncManager prices = PriceSyncManager.getInstance(app);
        prices.active = true;
        prices.snapshot = PriceCatalog.parse(new JSONObject()
                .put("schema_version", 3).put("package_type", "full").put("channel", "internal").put("revision", 1)
                .put("items", new org.json.JSONArray().put(new JSONObject().put("standard_name", "绿色物品")
                        .put("stable_item_id", "df-tid-7").put("sale_price", 123456)
                        .put("observed_at", observed.toString()).put("expires_at", observed.plusSeconds(86400).toString()))));
        controller = Robolectric.buildService(CaptureService.class).create();
        CaptureService service = controller.get();
        service.mediaProjection = service.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, new Intent("consent-granted"));
        service.mediaProjection.registerCallback(service.projectionCallback, service.mainHandler);
        CaptureService.running = true;
        CaptureService.paused = false;
        service.screenWidth = 1280;
        service.screenHeight = 720;
        service.imageReader = service.createImageReader(1280, 720);
        service.virtualDisplay = service.mediaProjection.createVirtualDisplay("test", 1280, 720, 160, 16,
                service.imageReader.getSurface(), null, service.handler);
        RecognitionEngine engine = new RecognitionEngine(service);
        engine.sessions = RecognitionEngine.createSessions(detector(), classifier(), 3);
        engine.sessions.labels = Arrays.asList("红色物品", "绿色物品", "蓝色物品");
        service.engine = engine;
        int epoch = service.epoch.get();
        service.captureEpoch = epoch;
        service.capture = new ProjectionCapture(epoch, 2, new Rect(0, 0, 1280, 720), service.imageReader, engine,
                service.overlay, service.handler, service.mainHandler, new ScreenFlowTracker(service, epoch));
        return service;
    }

    /** A 1280x720 screen: the warehouse title (from the app's own template) and two item cells. */
    static File screenshot(Context context) throws Exception {
        JSONObject template;
        try (InputStream in = context.getAssets().open("pc-page-templates.json")) {
            template = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("templates").getJSONObject(0);
        }
        int tw = template.getInt("width"), th = template.getInt("height");
        byte[] gray = Base64.decode(template.getString("pixels"), Base64.DEFAULT);
        BufferedImage image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 720; y++) for (int x = 0; x < 1280; x++) image.setRGB(x, y, 0x1f1f1f);
        // The title at 80x20, the size the matcher looks for on a 1280-wide frame.
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 80; x++) {
                int g = gray[(y * th / 20) * tw + x * tw / 80] & 0xff;
                image.setRGB(40 + x, 60 + y, g << 16 | g << 8 | g);
            }
        }
        // Green cells: the class does not hang on the host's red/blue byte order of Bitmap memory.
        cell(image, 400, 0x2ab22a);
        cell(image, 528, 0x1a8a1a);
        File file = File.createTempFile("screen", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    private static void cell(BufferedImage image, int left, int rgb) {
        for (int y = 300; y <= 428; y++) {
            for (int x = left; x <= left + 128; x++) {
                boolean edge = y == 300 || y == 428 || x == left || x == left + 128;
                image.setRGB(x, y, edge ? 0xdddddd : rgb);
            }
        }
    }

    // Two tiny ONNX models: the detector answers two fixed boxes (x1, y1, x2, y2, score in 960-pixel
    // input space, the two cells of the screenshot); the classifier scores each colour channel's mean.

    static byte[] detector() {
        float[] boxes = {300, 225, 396, 321, 0.9f, 396, 225, 492, 321, 0.8f};
        return model(cat(node("ReduceMean", new String[] {"images"}, "m", attrInt("keepdims", 0)),
                        node("Mul", new String[] {"m", "zero"}, "z"),
                        node("Add", new String[] {"C", "z"}, "boxes")),
                cat(tensor("C", new long[] {1, 2, 5}, boxes), tensor("zero", new long[0], new float[] {0f})),
                valueInfo("images", 1, 3, 960, 960), valueInfo("boxes", 1, 2, 5));
    }

    static byte[] classifier() {
        return model(cat(node("ReduceMean", new String[] {"images"}, "m", attrInts("axes", 2, 3), attrInt("keepdims", 0)),
                        node("Mul", new String[] {"m", "ten"}, "scores")),
                tensor("ten", new long[0], new float[] {10f}),
                valueInfo("images", 1, 3, 128, 128), valueInfo("scores", 1, 3));
    }

    private static byte[] model(byte[] nodes, byte[] inits, byte[] input, byte[] output) {
        byte[] graph = cat(nodes, ld(2, "g".getBytes()), inits, ld(11, input), ld(12, output));
        return cat(vi(1, 8), ld(8, cat(ld(1, new byte[0]), vi(2, 13))), ld(7, graph));
    }

    private static byte[] node(String op, String[] inputs, String output, byte[]... attributes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String in : inputs) out.writeBytes(ld(1, in.getBytes()));
        out.writeBytes(ld(2, output.getBytes()));
        out.writeBytes(ld(3, (op + "_" + output).getBytes()));
        out.writeBytes(ld(4, op.getBytes()));
        for (byte[] a : attributes) out.writeBytes(ld(5, a));
        return ld(1, out.toByteArray());
    }

    private static byte[] attrInt(String name, long value) {
        return cat(ld(1, name.getBytes()), vi(3, value), vi(20, 2));
    }

    private static byte[] attrInts(String name, long... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ld(1, name.getBytes()));
        for (long v : values) out.writeBytes(vi(8, v));
        out.writeBytes(vi(20, 7));
        return out.toByteArray();
    }

    private static byte[] tensor(String name, long[] dims, float[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long d : dims) out.writeBytes(vi(1, d));
        out.writeBytes(vi(2, 1));
        out.writeBytes(ld(8, name.getBytes()));
        ByteBuffer raw = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : values) raw.putFloat(v);
        out.writeBytes(ld(9, raw.array()));
        return ld(5, out.toByteArray());
    }

    private static byte[] valueInfo(String name, long... dims) {
        ByteArrayOutputStream shape = new ByteArrayOutputStream();
        for (long d : dims) shape.writeBytes(ld(1, vi(1, d)));
        return cat(ld(1, name.getBytes()), ld(2, ld(1, cat(vi(1, 1), ld(2, shape.toByteArray())))));
    }

    private static byte[] vi(int field, long value) {
        return cat(varint((long) field << 3), varint(value));
    }

    private static byte[] ld(int field, byte[] bytes) {
        return cat(varint((long) field << 3 | 2), varint(bytes.length), bytes);
    }

    private static byte[] varint(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((value & ~0x7fL) != 0) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
        return out.toByteArray();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
