/*
 * Runs on a MainScreen after an update check and does nothing beyond clearing checkingUpdate if
 * the screen is disposed. It first resets the shared TimedCache from s.lock. On success it stores
 * a manifest newer than code 183 together with its issued and expiry times, read from the embedded
 * manifest JSON. It then refreshes badges and, if asked, shows a message, the ready-to-install
 * view or a download dialog.
 */
package app.core;

import android.os.SystemClock;

import java.time.Instant;

import org.json.JSONObject;

/**
 * Applies the result of an update check: refreshes the cached update state and,
 * when requested, tells the user what was found.
 */
public final class UpdateCheckTask implements Runnable {
    public final MainScreen owner;
    public final boolean failed;
    public final UpdateManifest2 manifest;
    public final boolean showResult;
    public final boolean autoInstall;

    public UpdateCheckTask(MainScreen owner, boolean failed, UpdateManifest2 manifest,
                           boolean showResult, boolean autoInstall) {
        this.owner = owner;
        this.failed = failed;
        this.manifest = manifest;
        this.showResult = showResult;
        this.autoInstall = autoInstall;
    }

    @Override
    public final void run() {
        final MainScreen s = owner;
        s.checkingUpdate = false;
        if (s.disposed) return;
        final boolean fail = failed;
        final UpdateManifest2 manifest = this.manifest;
        final TimedCache cache = s.lock;
        if (fail) {
            // elapsedRealtime is monotonic; firstSeen and lastSeen use it while the manifest times
            // use wall-clock millis.
            long now = SystemClock.elapsedRealtime();
            cache.value = null;
            cache.storedAt = 0L;
            cache.expiresAt = 0L;
            cache.checkedAt = 0L;
            cache.firstSeen = now;
            // After a failure lastSeen is set 60 seconds ahead, against 15 minutes after a
            // successful check.
            cache.lastSeen = now + 60_000L;
        } else {
            long nowWall = System.currentTimeMillis();
            long now = SystemClock.elapsedRealtime();
            cache.value = null;
            cache.storedAt = 0L;
            cache.expiresAt = 0L;
            cache.checkedAt = 0L;
            cache.firstSeen = now;
            cache.lastSeen = now + 15 * 60_000L;
            // Version code 183 itself is not stored; only higher codes are.
            if (manifest != null && manifest.versionCode > 183L) {
                try {
                    JSONObject manifestNode = new JSONObject(manifest.manifestJson).getJSONObject("manifest");
                    // Both times must be ISO-8601 instants for Instant.parse. Any parse or lookup
                    // failure lands in the catch and leaves the cache fully cleared.
                    cache.checkedAt = Instant.parse(manifestNode.getString("issued_at")).toEpochMilli();
                    cache.expiresAt = Instant.parse(manifestNode.getString("expires_at")).toEpochMilli();
                    cache.storedAt = nowWall;
                    cache.value = manifest;
                    // The return value is discarded here.
                    cache.getValid(nowWall);
                } catch (Exception e) {
                    cache.value = null;
                    cache.storedAt = 0L;
                    cache.expiresAt = 0L;
                    cache.checkedAt = 0L;
                }
            }
        }
        s.refreshUpdateBadges();
        if (showResult) {
            if (fail) s.showMessage("更新暂不可用", "未能取得有效的安卓更新信息，请稍后重试。");
            else {
                // A null result from getValid shows the no-update message; otherwise autoInstall
                // decides between showUpdateReady and a confirm dialog.
                UpdateManifest2 fresh = cache.getValid(System.currentTimeMillis());
                if (fresh == null) s.showMessage("检查更新", "当前没有可安装的新版安卓包。");
                else if (autoInstall) s.showUpdateReady(fresh);
                else new AlertDialogBuilder(s.activity)
                        .setTitle("发现新版本 " + AccountCheck.formatVersion(fresh.version))
                        .setMessage(fresh.notes)
                        .setNegativeButton("稍后", null)
                        .setPositiveButton("下载更新", new DialogConfirmListener(s, fresh, 0))
                        .show();
            }
        }
    }
}
