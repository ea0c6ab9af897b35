package com.cymetia.recognition.prototype;

import app.core.ActionTask;
import app.core.AuthManager;
import app.core.AuthRetryTask;
import app.core.BackNavigationCallback;
import app.core.BackgroundTask2;
import app.core.CaptureTicker;
import app.core.AlertDialogBuilder;
import app.core.DocumentSession;
import app.core.MainActivityTask;
import app.core.MainScreen;
import app.core.PriceSyncManager;
import app.core.RequestRunnerAdapter;
import app.core.UpdateTask;
import app.core.ViewFactory;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Window;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The program's start. It builds the MainScreen, owns the start of recognition (login, entitlement
 * and licensed model through AuthRetryTask, overlay permission, then the system's screen-capture
 * consent, then the START intent to CaptureService) and moves settings and diagnostics to and from
 * documents the user picks. Only one document job is current at a time; results of an older one
 * are dropped by isCurrentRequest.
 */
public final class MainActivity extends Activity {

    /** 105 is fixed by ActionRunnable (diagnostics export). */
    public static final int REQUEST_DIAGNOSTICS = 105;
    public static final int REQUEST_EXPORT = 106;
    public static final int REQUEST_IMPORT = 107;
    public static final int REQUEST_SCREEN_CAPTURE = 108;
    /** A settings file has at most 17 keys; anything much larger is not one. */
    public static final int SETTINGS_FILE_LIMIT = 65536;
    /** How long the flow waits for CaptureService to report running after START. */
    public static final long SERVICE_START_TIMEOUT_MS = 15000L;

    public MainScreen view;
    public Handler mainHandler;
    public ExecutorService ioExecutor;
    public boolean resumed;
    /** Run once and cleared by the next onResume. */
    public Runnable pendingResumeAction;
    /** True from startRecognition until AuthRetryTask's result arrives (ActivityUpdateTask). */
    public boolean startInProgress;
    public final StartFlow captureFlow = new StartFlow();
    /** Bumped by every start and cancel; an AuthRetryTask result with an older value is dropped. */
    public long requestSerial;
    /** The origin of a checked start that waits for the activity to resume (0 = none). */
    public int pendingAuthCheck;
    /** The origin of a start that waits for login (0 = none). */
    public int pendingStartOrigin;
    /** The current document job; a new one releases the previous. */
    public DocumentSession documentSession;
    public CaptureTicker ticker;
    public Runnable authListener;
    public RequestRunnerAdapter priceListener;
    public BackNavigationCallback backCallback;

    /**
     * The steps of one start after the entitlement check: waiting for the overlay permission, for
     * the system's consent, for the service to run, and done while the capture it started runs.
     */
    public static final class StartFlow {
        public static final int IDLE = 0;
        public static final int OVERLAY = 1;
        public static final int CONSENT = 2;
        public static final int STARTING = 3;
        public static final int COMPLETE = 4;

        public int step = IDLE;
        public int origin;
        public long startedAt;

        /** A start is under way and not yet running. */
        public boolean isActive() {
            return step == OVERLAY || step == CONSENT || step == STARTING;
        }

        /**
         * A step the ticker drives (advanceStartFlow): waiting for the overlay permission or for
         * the service to report running. CaptureTicker then polls every 250 ms.
         */
        public boolean isRunning() {
            return step == OVERLAY || step == STARTING;
        }

        /** The capture this flow started is running. */
        public boolean isComplete() {
            return step == COMPLETE;
        }

        public void reset() {
            step = IDLE;
            origin = 0;
            startedAt = 0L;
        }
    }

    public static void launchDocumentPicker(MainActivity activity, boolean export) {
        Intent intent = new Intent(export ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json");
        if (export) intent.putExtra(Intent.EXTRA_TITLE, "游戏识别助手-显示设置.json");
        try {
            activity.startActivityForResult(intent, export ? REQUEST_EXPORT : REQUEST_IMPORT);
        } catch (ActivityNotFoundException e) {
            activity.showMessage("此设备无法打开文件选择界面。");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainHandler = new Handler(Looper.getMainLooper());
        ioExecutor = Executors.newSingleThreadExecutor();
        Window window = getWindow();
        window.setDecorFitsSystemWindows(false);
        view = new MainScreen(this, new ViewFactory(this));
        setContentView(view.rootLayout);
        if (Build.VERSION.SDK_INT >= 33) {
            backCallback = new BackNavigationCallback(this, 0);
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
        authListener = new MainActivityTask(this, 6);
        AuthManager.getInstance(this).listeners.add(authListener);
        priceListener = PriceSyncManager.getInstance(this).addListener(new MainActivityTask(this, 7));
        // Page 2 tells the user that prices sync when the app opens.
        PriceSyncManager.getInstance(this).startSync();
        ticker = new CaptureTicker(this, 1);
    }

    /** Before API 33 the back key comes here. */
    @Override
    public void onBackPressed() {
        new BackNavigationCallback(this, 0).onBackInvoked();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // QqLoginNavigator comes back here with CLEAR_TOP after a QQ sign-in; the AuthManager
        // listener already refreshes the screen, so only the intent is kept.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (view != null) {
            view.resumed = true;
            view.autoUpdateEnabled = true;
        }
        Runnable action = pendingResumeAction;
        pendingResumeAction = null;
        if (action != null) action.run();
        if (pendingAuthCheck != 0) {
            pendingAuthCheck = 0;
            resumeStartFlow();
        }
        mainHandler.removeCallbacks(ticker);
        mainHandler.post(ticker);
        // Coming back to the assistant invalidates what the running capture shows.
        if (CaptureService.running) {
            startService(new Intent(this, CaptureService.class)
                    .setAction("com.cymetia.recognition.prototype.ASSISTANT_FOREGROUND"));
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        if (view != null) view.resumed = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        MainScreen screen = view;
        if (screen != null) {
            screen.disposed = true;
            screen.executor.shutdownNow();
            screen.scanController.close();
            screen.overlayController.destroyed = true;
            screen.overlayController.executor.shutdownNow();
        }
        view = null;
        mainHandler.removeCallbacksAndMessages(null);
        AuthManager.getInstance(this).listeners.remove(authListener);
        if (priceListener != null) priceListener.unregister();
        if (backCallback != null) getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        DocumentSession session = documentSession;
        documentSession = null;
        if (session != null) session.release();
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            onScreenCaptureResult(resultCode, data);
            return;
        }
        if (requestCode != REQUEST_DIAGNOSTICS && requestCode != REQUEST_EXPORT
                && requestCode != REQUEST_IMPORT) return;
        Uri uri = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || uri == null) return;
        DocumentSession previous = documentSession;
        if (previous != null) previous.release();
        DocumentSession session = new DocumentSession();
        documentSession = session;
        session.task = ioExecutor.submit(requestCode == REQUEST_DIAGNOSTICS
                ? new BackgroundTask2(this, session, uri, 4)
                : new UpdateTask(this, requestCode == REQUEST_EXPORT, session, uri));
    }

    public void showMessage(String message) {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialogBuilder(this).setMessage(message).setPositiveButton("知道了", null).show();
    }

    /** Stops a start under way and a capture that runs; "■ 停止识别" comes here. */
    public void cancelStart() {
        pendingStartOrigin = 0;
        pendingAuthCheck = 0;
        startInProgress = false;
        requestSerial++;
        captureFlow.reset();
        if (CaptureService.running) {
            startService(new Intent(this, CaptureService.class)
                    .setAction("com.cymetia.recognition.prototype.STOP"));
        }
    }

    public void startRecognition(int origin) {
        if (!AuthManager.getInstance(this).state.loggedIn) {
            // MainActivityTask 3 starts again once the login went through.
            pendingStartOrigin = origin;
            if (view != null) view.showLoginDialog();
            return;
        }
        startInProgress = true;
        requestSerial++;
        captureFlow.reset();
        captureFlow.origin = origin;
        ioExecutor.execute(new AuthRetryTask(this, requestSerial, origin));
    }

    /** After the entitlement and model check: the overlay permission, then the capture consent. */
    public void resumeStartFlow() {
        if (captureFlow.origin == 0) captureFlow.origin = 2;
        if (!Settings.canDrawOverlays(this)) {
            captureFlow.step = StartFlow.OVERLAY;
            if (view != null) view.controller.openOverlaySettings();
            return;
        }
        requestScreenCapture();
    }

    /** Called on every CaptureTicker tick. */
    public void advanceStartFlow() {
        switch (captureFlow.step) {
            case StartFlow.OVERLAY:
                // Back from the overlay settings with the permission granted.
                if (resumed && Settings.canDrawOverlays(this)) requestScreenCapture();
                break;
            case StartFlow.STARTING:
                if (CaptureService.running) {
                    captureFlow.step = StartFlow.COMPLETE;
                } else if (SystemClock.elapsedRealtime() - captureFlow.startedAt > SERVICE_START_TIMEOUT_MS) {
                    captureFlow.reset();
                    showMessage(CaptureService.statusText == null || CaptureService.statusText.isEmpty()
                            ? "屏幕采集无法开始" : CaptureService.statusText);
                }
                break;
            case StartFlow.COMPLETE:
                if (!CaptureService.running) captureFlow.reset();
                break;
            default:
                break;
        }
    }

    public void requestScreenCapture() {
        captureFlow.step = StartFlow.CONSENT;
        try {
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        } catch (RuntimeException e) {
            captureFlow.reset();
            showMessage("此设备无法打开屏幕共享确认。");
        }
    }

    public void onScreenCaptureResult(int resultCode, Intent data) {
        // A flow cancelled while the system dialog was open ignores the answer.
        if (captureFlow.step != StartFlow.CONSENT) return;
        if (resultCode != RESULT_OK || data == null) {
            captureFlow.reset();
            showMessage("未获得屏幕采集授权。");
            return;
        }
        Intent start = new Intent(this, CaptureService.class)
                .setAction("com.cymetia.recognition.prototype.START")
                .putExtra("projection_result_code", resultCode)
                .putExtra("projection_result_data", data)
                .putExtra("capture_route", "system_screen")
                .putExtra("game_window_capture", false)
                .putExtra("capture_route_reason", "用户确认系统屏幕共享")
                .putExtra("capture_start_origin", captureFlow.origin == 2 ? "首页开始识别" : "入口 " + captureFlow.origin);
        captureFlow.step = StartFlow.STARTING;
        captureFlow.startedAt = SystemClock.elapsedRealtime();
        try {
            startForegroundService(start);
        } catch (RuntimeException e) {
            captureFlow.reset();
            showMessage("屏幕采集无法开始");
        }
    }

    public boolean isCurrentRequest(DocumentSession session) {
        return session != null && session == documentSession;
    }

    public void postIfCurrent(DocumentSession session, Runnable next) {
        mainHandler.post(new ActionTask(this, session, next, 0));
    }

    public String readSettingsFile(DocumentSession session, Uri uri) throws IOException {
        ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r", session.cancellation);
        session.setDocument(descriptor);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is not closed: the descriptor is closed here and again (a no-op) by release().
        InputStream in = new FileInputStream(descriptor.getFileDescriptor());
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                if (out.size() > SETTINGS_FILE_LIMIT) throw new IOException("settings_file_too_large");
                session.checkCancelled();
            }
        } finally {
            descriptor.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public void writeSettingsFile(DocumentSession session, Uri uri, String text) throws IOException {
        ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "wt", session.cancellation);
        session.setDocument(descriptor);
        OutputStream out = new FileOutputStream(descriptor.getFileDescriptor());
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } finally {
            descriptor.close();
        }
    }
}
