package app.core;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Base64;

import app.match.Box;
import app.match.Candidate;
import app.match.CandidateDetector;
import app.match.Hint;
import app.match.ModelState;
import app.match.TemplateMatcher;

import com.cymetia.recognition.prototype.CaptureService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 本机识别引擎：页面标题（TemplateMatcher）、物品检测与分类（授权模型，ONNX Runtime）、网格格子
 * （CandidateDetector、RingDetector）和堆叠数量（TextScanner）。模型来自 ProtectedModelManager
 * 已安装并授权的模型包；没有授权模型时引擎未获授权，checkAuthorized 抛出，物品识别不可用。
 */
public final class RecognitionEngine implements AutoCloseable {
    /** Detector input side in pixels. */
    public static final int DETECTOR_SIZE = 960;
    public static final double MIN_DETECTION_SCORE = 0.5;
    public static final double MIN_CLASS_SCORE = 0.5;

    public final CaptureService service;
    public final TemplateMatcher warehouse;
    public final ModelState cardDetector = new ModelState();
    public final LatticeState latticeState = new LatticeState();
    public final IntArrayLruCache frameCache = new IntArrayLruCache();
    public final PollState scanCursor = new PollState();
    public volatile boolean closed;
    public LicenseLease lease;
    public ModelSessions sessions;
    public ImageTensorInput tensorInput;
    public TextScanner quantityScanner;
    public TextScanner ammoGroup;
    public String scopeId;
    public String authorizationError = "model_not_installed";
    public long detectorMs, layoutMs, classificationMs, ocrMs;
    public int cacheHits, freshClassifications, ringCount;

    static {
        System.loadLibrary("opencv_java4");
    }

    /**
     * Loads the title templates, then the installed licensed model. Without one (or when its
     * licence does not verify) the engine stays unauthorised and authorizationError says why.
     */
    public RecognitionEngine(CaptureService service) throws IOException, JSONException {
        this.service = service;
        this.warehouse = new TemplateMatcher(service);
        ProtectedModelManager models = ProtectedModelManager.getInstance(service);
        if (!models.loadInstalledModel()) {
            authorizationError = models.denied ? "model_server_authorization_denied" : "model_not_installed";
            return;
        }
        FrameLease modelPackage = null;
        byte[] dek = null;
        try {
            JSONObject state = models.stateStore.loadEncrypted();
            AuthState info = models.loadCredentials();
            JSONObject current = state.getJSONObject("current");
            JSONObject license = state.getJSONObject("license");
            DeviceKeyManager device = DeviceKeyManager.getInstance(service);
            dek = device.unwrapKey(Base64.decode(license.getString("wrapped_dek_base64"), Base64.NO_WRAP));
            long trustedWallMs = models.checkClockRollback(state);
            modelPackage = ApiUtil.openPackage(models.getObjectFile(current), current, license, new MentionMessage(),
                    info.accountId, info.deviceId, device.getFingerprint(), ProtectedModelManager.clientVersion, trustedWallMs, dek);
            JSONObject manifest = (JSONObject) modelPackage.owner;
            sessions = createSessions(service, modelPackage.getArtifact("detector-model"), modelPackage.getArtifact("classifier-model"),
                    manifest.getJSONObject("compatibility").getInt("class_count"));
            JSONArray names = manifest.getJSONObject("compatibility").optJSONArray("labels");
            if (names != null) {
                ArrayList<String> labels = new ArrayList<>();
                for (int i = 0; i < names.length(); i++) labels.add(names.getString(i));
                sessions.labels = labels;
            }
            // The lease holds the opened package and is what the service verifies before each
            // recognition run.
            lease = new LicenseLease(models, modelPackage, info.accountId, models.licenseExpiresAtMs, trustedWallMs,
                    SystemClock.elapsedRealtime());
            modelPackage = null;
            authorizationError = null;
        } catch (Exception e) {
            authorizationError = "model_load_failed_" + e.getClass().getSimpleName();
            if (sessions != null) {
                sessions.close();
                sessions = null;
            }
        } finally {
            if (dek != null) Arrays.fill(dek, (byte) 0);
            if (modelPackage != null) modelPackage.close();
        }
    }

    /**
     * Loads the detector on the CPU and the classifier on the backend InferenceSessionManager
     * chooses, and checks the classifier's output against the package's class count.
     */
    public static ModelSessions createSessions(byte[] detectorModel, byte[] classifierModel, int classCount)
            throws OrtException, IOException {
        return createSessions(null, detectorModel, classifierModel, classCount);
    }

    /** With a context, the classifier's backend follows the user's inference mode setting. */
    public static ModelSessions createSessions(android.content.Context context, byte[] detectorModel, byte[] classifierModel,
            int classCount) throws OrtException, IOException {
        if (detectorModel == null || classifierModel == null || classCount <= 0) throw new IOException("model_artifacts_invalid");
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        InferenceSessionManager manager = new InferenceSessionManager(context);
        OrtSession detector = null;
        OrtSession classifier = null;
        try {
            OrtSession.SessionOptions options = InferenceSessionManager.createSessionOptions(false);
            manager.sessionOptions.add(options);
            InferenceSessionManager.configureDims("detector", options);
            detector = environment.createSession(detectorModel, options);
            classifier = manager.createSession(environment, classifierModel);
            long[] shape = ((ai.onnxruntime.TensorInfo) classifier.getOutputInfo().values().iterator().next().getInfo()).getShape();
            if (shape.length == 0 || shape[shape.length - 1] > 0 && shape[shape.length - 1] != classCount) {
                throw new IOException("model_class_count_mismatch");
            }
            ModelSessions result = new ModelSessions(detector, classifier, classCount, manager);
            detector = null;
            classifier = null;
            manager = null;
            return result;
        } catch (java.security.NoSuchAlgorithmException | JSONException e) {
            throw new IOException(e);
        } finally {
            // Still set only when loading failed: nothing is handed out, so all is closed.
            if (classifier != null) classifier.close();
            if (detector != null) detector.close();
            if (manager != null) manager.close();
        }
    }

    public final void checkAuthorized() throws IOException {
        if (closed) throw new IllegalStateException("RecognitionEngine is closed");
        if (sessions == null || lease == null) {
            throw new IllegalStateException(authorizationError == null ? "model_not_authorized" : authorizationError);
        }
        lease.verify();
    }

    /** The page title or anchor of a frame, or null. */
    public final synchronized Hint detectRegion(Bitmap bitmap, TitleSearchProbeTask probe) {
        if (closed || bitmap == null || bitmap.isRecycled()) return null;
        return warehouse.detect(bitmap, probe);
    }

    /**
     * Recognises the items of a page whose title was found: detector boxes, snapped to the grid
     * lines and then put in row order, classified within the profile's budget, and stack counts
     * read when ammo grouping is on. Needs the licensed model.
     */
    public final synchronized InventorySnapshot recognizeWithRegion(Bitmap bitmap, Hint hint, FetchProfile profile)
            throws OrtException, IOException {
        if (closed) throw new IllegalStateException("RecognitionEngine is closed");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        long startedAt = SystemClock.elapsedRealtime();
        if (hint == null) return page("not_inventory", "等待当前物品页", width, height, Collections.EMPTY_LIST, startedAt);
        if (sessions == null) {
            throw new IllegalStateException(authorizationError == null ? "model_not_authorized" : authorizationError);
        }
        Mat rgba = new Mat();
        try {
            Utils.bitmapToMat(bitmap, rgba);
            List<Box> boxes = detect(rgba);
            long detectedAt = SystemClock.elapsedRealtime();
            detectorMs = detectedAt - startedAt;
            double pitch = cellPitch(bitmap, rgba, boxes);
            boxes = snapToGrid(bitmap, boxes, pitch);
            boxes.sort((first, second) -> first.y != second.y ? Integer.compare(first.y, second.y) : Integer.compare(first.x, second.x));
            long layoutAt = SystemClock.elapsedRealtime();
            layoutMs = layoutAt - detectedAt;
            cacheHits = 0;
            freshClassifications = 0;
            ArrayList<Object[]> classified = new ArrayList<>();
            // The profile's budget limits fresh classifications only; cached crops always count.
            long budgetEnd = profile == null ? Long.MAX_VALUE : layoutAt + profile.delayMillis;
            for (Box box : boxes) {
                BitmapResult result = classify(rgba, box, SystemClock.elapsedRealtime() <= budgetEnd);
                if (result != null && result.score >= MIN_CLASS_SCORE) classified.add(new Object[] {box, result});
            }
            long classifiedAt = SystemClock.elapsedRealtime();
            classificationMs = classifiedAt - layoutAt;
            boolean readCounts = new AssistantPreferences(service).getFlag("price_ammo_group");
            if (readCounts && (ammoGroup == null || ammoGroup.closed)) {
                ammoGroup = new TextScanner(service);
                if (ammoGroup.ocrEngine != null) ammoGroup.recognizer = ammoGroup.ocrEngine.recognizer;
            }
            quantityScanner = readCounts ? ammoGroup : null;
            ArrayList<Object> items = new ArrayList<>();
            for (Object[] entry : classified) {
                Box box = (Box) entry[0];
                BitmapResult result = (BitmapResult) entry[1];
                int count = readCounts ? readCount(rgba, box, result.name) : 0;
                items.add(new DetectedItem(new RectF(box.x, box.y, box.right(), box.bottom()), result.name, result.score,
                        ModelState.componentCount(box, pitch), count));
            }
            ocrMs = SystemClock.elapsedRealtime() - classifiedAt;
            scanCursor.index++;
            return page("pc_" + hint.scene, hint.candidate, width, height, items, startedAt);
        } finally {
            rgba.release();
        }
    }

    public final InventorySnapshot page(String mode, String title, int width, int height, List items, long startedAt) {
        return new InventorySnapshot(!"not_inventory".equals(mode), mode, title, startedAt, width, height, items,
                Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST,
                Collections.EMPTY_LIST, Collections.EMPTY_LIST, SystemClock.elapsedRealtime(), detectorMs, layoutMs,
                classificationMs, cacheHits, freshClassifications, 0L, 0L, Collections.EMPTY_LIST);
    }

    /**
     * Runs the detector on the frame letterboxed into 960x960 (top-left, grey padding). Its first
     * output holds one row per box, x1, y1, x2, y2 and score in input pixels; boxes scoring 0.5 or
     * more are mapped back to frame pixels and overlaps suppressed.
     */
    public final List<Box> detect(Mat rgba) throws OrtException {
        double scale = Math.min((double) DETECTOR_SIZE / rgba.cols(), (double) DETECTOR_SIZE / rgba.rows());
        Mat rgb = new Mat();
        Mat resized = new Mat();
        Mat padded = new Mat();
        float[] planes = new float[3 * DETECTOR_SIZE * DETECTOR_SIZE];
        try {
            Imgproc.cvtColor(rgba, rgb, Imgproc.COLOR_RGBA2RGB);
            Imgproc.resize(rgb, resized, new Size(Math.max(1, (int) Math.rint(rgba.cols() * scale)),
                    Math.max(1, (int) Math.rint(rgba.rows() * scale))), 0, 0, Imgproc.INTER_AREA);
            Core.copyMakeBorder(resized, padded, 0, DETECTOR_SIZE - resized.rows(), 0, DETECTOR_SIZE - resized.cols(),
                    Core.BORDER_CONSTANT, new Scalar(114, 114, 114));
            byte[] bytes = new byte[DETECTOR_SIZE * DETECTOR_SIZE * 3];
            padded.get(0, 0, bytes);
            int plane = DETECTOR_SIZE * DETECTOR_SIZE;
            for (int i = 0; i < plane; i++) {
                planes[i] = (bytes[i * 3] & 0xFF) / 255f;
                planes[plane + i] = (bytes[i * 3 + 1] & 0xFF) / 255f;
                planes[2 * plane + i] = (bytes[i * 3 + 2] & 0xFF) / 255f;
            }
        } finally {
            rgb.release();
            resized.release();
            padded.release();
        }
        FloatBuffer input = ByteBuffer.allocateDirect(planes.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        input.put(planes).rewind();
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        ArrayList<Candidate> found = new ArrayList<>();
        try (OnnxTensor tensor = OnnxTensor.createTensor(environment, input, new long[] {1, 3, DETECTOR_SIZE, DETECTOR_SIZE});
             OrtSession.Result result = sessions.detector.run(
                     Collections.singletonMap(sessions.detector.getInputNames().iterator().next(), tensor))) {
            OnnxTensor output = (OnnxTensor) result.get(0);
            long[] shape = output.getInfo().getShape();
            int columns = (int) shape[shape.length - 1];
            FloatBuffer values = output.getFloatBuffer();
            float[] rows = new float[values.remaining()];
            values.get(rows);
            for (int offset = 0; columns >= 5 && offset + columns <= rows.length; offset += columns) {
                double score = rows[offset + 4];
                if (!(score >= MIN_DETECTION_SCORE)) continue;
                int left = Math.max(0, (int) Math.floor(rows[offset] / scale));
                int top = Math.max(0, (int) Math.floor(rows[offset + 1] / scale));
                int right = Math.min(rgba.cols(), (int) Math.ceil(rows[offset + 2] / scale));
                int bottom = Math.min(rgba.rows(), (int) Math.ceil(rows[offset + 3] / scale));
                if (right - left < 4 || bottom - top < 4) continue;
                found.add(new Candidate(new Box(left, top, right - left, bottom - top), score, "detector", null));
            }
        }
        ArrayList<Box> boxes = new ArrayList<>();
        for (Candidate candidate : ModelState.suppressOverlaps(0.5, found, false)) boxes.add(candidate.region);
        return boxes;
    }

    /**
     * The grid pitch in frame pixels: the median short side of the card cells CandidateDetector
     * finds, or of the detected boxes when it finds none.
     */
    public final double cellPitch(Bitmap bitmap, Mat rgba, List<Box> boxes) {
        ArrayList<Double> sides = new ArrayList<>();
        try (CandidateDetector cards = new CandidateDetector(bitmap, rgba)) {
            ArrayList<Candidate> candidates = cards.copyCandidates();
            cardDetector.lastResult = candidates;
            for (Candidate candidate : candidates) {
                sides.add(Math.min(candidate.region.width / cards.scaleX, candidate.region.height / cards.scaleY));
            }
        }
        if (sides.isEmpty()) {
            for (Box box : boxes) sides.add((double) Math.min(box.width, box.height));
        }
        if (sides.isEmpty()) return 0.0;
        Collections.sort(sides);
        return sides.get(sides.size() / 2);
    }

    /**
     * Lays a grid of the pitch over the boxes, lets RingDetector move its lines onto the lines
     * drawn on screen, and moves each box edge onto a refined line within a quarter cell.
     */
    public final List<Box> snapToGrid(Bitmap bitmap, List<Box> boxes, double pitch) {
        ringCount = 0;
        if (boxes.isEmpty() || pitch < 8) return boxes;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
        for (Box box : boxes) {
            left = Math.min(left, box.x);
            top = Math.min(top, box.y);
            right = Math.max(right, box.right());
            bottom = Math.max(bottom, box.bottom());
        }
        int[] columnBounds = gridLines(left, right, pitch, width);
        int[] rowBounds = gridLines(top, bottom, pitch, height);
        if (columnBounds.length < 2 || rowBounds.length < 2) return boxes;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Box area = new Box(columnBounds[0], rowBounds[0], columnBounds[columnBounds.length - 1] - columnBounds[0],
                rowBounds[rowBounds.length - 1] - rowBounds[0]);
        RingDetector grid = new RingDetector(pixels, width, height, columnBounds, rowBounds, pitch, area,
                new RectF(area.x, area.y, area.right(), area.bottom()));
        ringCount = grid.circles.size();
        ArrayList<Box> snapped = new ArrayList<>();
        for (Box box : boxes) {
            int x1 = nearest(columnBounds, box.x, pitch * 0.25);
            int y1 = nearest(rowBounds, box.y, pitch * 0.25);
            int x2 = nearest(columnBounds, box.right(), pitch * 0.25);
            int y2 = nearest(rowBounds, box.bottom(), pitch * 0.25);
            snapped.add(x2 - x1 >= 4 && y2 - y1 >= 4 ? new Box(x1, y1, x2 - x1, y2 - y1) : box);
        }
        return snapped;
    }

    /** Lines every pitch from start to past end, kept inside the frame's margins. */
    public static int[] gridLines(int start, int end, double pitch, int limit) {
        int margin = Math.max(2, (int) Math.rint(pitch * 0.03)) + 2;
        ArrayList<Integer> lines = new ArrayList<>();
        for (double line = start; line <= end + pitch * 0.5; line += pitch) {
            int position = (int) Math.rint(line);
            if (position >= margin && position < limit - margin) lines.add(position);
        }
        int[] result = new int[lines.size()];
        for (int i = 0; i < result.length; i++) result[i] = lines.get(i);
        return result;
    }

    public static int nearest(int[] lines, int value, double within) {
        int best = value;
        double distance = within;
        for (int line : lines) {
            if (Math.abs(line - value) <= distance) {
                distance = Math.abs(line - value);
                best = line;
            }
        }
        return best;
    }

    /** Classifies one item box from its 128x128 crop, through the crop cache (only, without fresh). */
    public final BitmapResult classify(Mat rgba, Box box, boolean fresh) throws OrtException {
        int[] pixels = crop(rgba, box, 128, 128);
        if (pixels == null) return null;
        BitmapResult cached = frameCache.get(128, 128, pixels);
        if (cached != null) {
            cacheHits++;
            return cached;
        }
        if (!fresh) return null;
        if (tensorInput == null) tensorInput = new ImageTensorInput(OrtEnvironment.getEnvironment());
        Bitmap image = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        try {
            image.setPixels(pixels, 0, 128, 0, 0, 128, 128);
            tensorInput.fillFromBitmap(image);
        } finally {
            image.recycle();
        }
        long started = System.nanoTime();
        float[] scores;
        try (OrtSession.Result result = sessions.classifier.run(Collections.singletonMap("images", tensorInput.tensor))) {
            FloatBuffer output = ((OnnxTensor) result.get(0)).getFloatBuffer();
            scores = new float[output.remaining()];
            output.get(scores);
        }
        sessions.manager.recordLatency(System.nanoTime() - started);
        freshClassifications++;
        BitmapResult classified = best(scores);
        if (classified != null) frameCache.put(128, 128, pixels, classified);
        return classified;
    }

    /** Best class and its margin over the second; scores outside 0..1 are taken as logits. */
    public final BitmapResult best(float[] scores) {
        if (scores.length == 0) return null;
        double[] probabilities = new double[scores.length];
        boolean logits = false;
        for (float score : scores) logits |= !(score >= 0f && score <= 1f);
        double max = Double.NEGATIVE_INFINITY, sum = 0.0;
        for (float score : scores) max = Math.max(max, score);
        for (int i = 0; i < scores.length; i++) {
            probabilities[i] = logits ? Math.exp(scores[i] - max) : scores[i];
            sum += probabilities[i];
        }
        int first = 0;
        for (int i = 1; i < scores.length; i++) if (probabilities[i] > probabilities[first]) first = i;
        double second = 0.0;
        for (int i = 0; i < scores.length; i++) if (i != first) second = Math.max(second, probabilities[i]);
        double norm = logits ? sum : 1.0;
        return new BitmapResult(sessions.labelOf(first), probabilities[first] / norm, (probabilities[first] - second) / norm);
    }

    /** ARGB pixels of a box of the RGBA frame resized to width x height, or null outside it. */
    public static int[] crop(Mat rgba, Box box, int width, int height) {
        int left = Math.max(0, box.x), top = Math.max(0, box.y);
        int right = Math.min(rgba.cols(), box.right()), bottom = Math.min(rgba.rows(), box.bottom());
        if (right - left < 2 || bottom - top < 2) return null;
        Mat part = rgba.submat(top, bottom, left, right);
        Mat resized = new Mat();
        try {
            Imgproc.resize(part, resized, new Size(width, height), 0, 0,
                    width < right - left ? Imgproc.INTER_AREA : Imgproc.INTER_CUBIC);
            byte[] bytes = new byte[width * height * 4];
            resized.get(0, 0, bytes);
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0xFF000000 | (bytes[i * 4] & 0xFF) << 16 | (bytes[i * 4 + 1] & 0xFF) << 8 | bytes[i * 4 + 2] & 0xFF;
            }
            return pixels;
        } finally {
            part.release();
            resized.release();
        }
    }

    /**
     * Reads the stack count in the item's bottom-right corner with the scope's text scanner. A
     * reading is kept per item and corner pixels, so an unchanged corner is not read again.
     */
    public final int readCount(Mat rgba, Box box, String name) {
        TextScanner scanner = ammoGroup;
        if (scanner == null || scanner.closed || scanner.recognizer == null) return 0;
        Rect corner = TextScanner.toSearchRect(new RectF(box.x, box.y, box.right(), box.bottom()), rgba.cols(), rgba.rows());
        if (corner == null) return 0;
        // Tesseract reads small digits better when they are a few times larger.
        int width = corner.width() * 3, height = corner.height() * 3;
        int[] pixels = crop(rgba, new Box(corner.left, corner.top, corner.width(), corner.height()), width, height);
        if (pixels == null) return 0;
        String key = name + "@" + box.x + "," + box.y + "," + box.width + "," + box.height + "#" + IntArrayLruCache.sampleHash(pixels);
        CacheEntry3 known = scanner.cache.get(key);
        if (known != null) return known.quantity;
        CacheEntry3 entry = new CacheEntry3(key, SystemClock.elapsedRealtime());
        scanner.lastResult = entry;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            image.setPixels(pixels, 0, width, 0, 0, width, height);
            ArrayList<RectResult> icons = new ArrayList<>();
            icons.add(new RectResult(0, new Rect(0, 0, width, height)));
            entry.quantity = TextScanner.pickNumber(TextScanner.groupDigitElements(scanner.recognizer.process(image), icons, 1).get(0));
        } catch (RuntimeException | LinkageError e) {
            entry.quantity = 0;
        } finally {
            image.recycle();
            entry.completedAt = SystemClock.elapsedRealtime();
            scanner.lastResult = null;
        }
        scanner.cache.put(key, entry);
        // Keeps the newest 256 readings.
        Iterator<String> oldest = scanner.cache.keySet().iterator();
        while (scanner.cache.size() > 256 && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }
        return entry.quantity;
    }

    public final JSONObject diagnostics() {
        JSONObject result = new JSONObject();
        try {
            result.put("authorized", sessions != null && lease != null)
                    .put("authorization_error", authorizationError == null ? JSONObject.NULL : authorizationError)
                    .put("backend", sessions == null ? JSONObject.NULL : new JSONObject(sessions.manager.backendStatus))
                    .put("backend_reason", sessions == null ? JSONObject.NULL : new JSONObject(sessions.manager.fallbackReasons))
                    .put("classifier_runs", sessions == null ? 0L : sessions.manager.sampleCount)
                    .put("detector_ms", detectorMs)
                    .put("layout_ms", layoutMs)
                    .put("classification_ms", classificationMs)
                    .put("ocr_ms", ocrMs)
                    .put("cache_hits", cacheHits)
                    .put("fresh_classifications", freshClassifications)
                    .put("rings", ringCount)
                    .put("scope", scopeId == null ? JSONObject.NULL : scopeId);
        } catch (JSONException e) {
            // Only finite numbers and strings are put, which JSONObject accepts.
        }
        return result;
    }

    @Override
    public final synchronized void close() {
        if (closed) return;
        closed = true;
        warehouse.close();
        ((Mat) cardDetector.buffers.primary).release();
        ((Mat) cardDetector.buffers.secondary).release();
        ((Mat) cardDetector.buffers.tertiary).release();
        cardDetector.lastResult = null;
        frameCache.close();
        if (ammoGroup != null) ammoGroup.close();
        ammoGroup = null;
        quantityScanner = null;
        if (tensorInput != null) tensorInput.close();
        tensorInput = null;
        if (sessions != null) sessions.close();
        sessions = null;
        if (lease != null) lease.close();
    }
}
