/*
 * Downloads, verifies, licenses and installs an encrypted recognition model for the logged-in
 * account, and reports its status. updateModel drives the main path: it checks configuration,
 * login and the wall clock, then fetches the current model metadata and a license from the server.
 * It reuses a cached archive whose size and hash match, or downloads a candidate file, and
 * verifies the archive, its signed manifest and the license. It then test-opens the package with
 * the unwrapped data key, commits the file and saves encrypted state. loadInstalledModel re-checks
 * the saved license offline, and three encrypted stores hold model state, the last trusted wall
 * time and a server denial flag.
 */
package app.core;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.CryptoException;
import price.feed.PriceFeedVerifier;

public final class ProtectedModelManager {
    public static final String clientVersion;

    static {
        // The version string is validated at class load, so a rejected value makes class
        // initialization fail with IllegalArgumentException before any instance exists.
        if (!AccountCheck.isValidVersionName("1.3.3")) throw new IllegalArgumentException("android_client_version_invalid");
        clientVersion = "1.3.3";
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    public static volatile ProtectedModelManager instance;

    public final Context context;
    public final File modelDir;
    public final MultiPurposeHelper stateStore;
    public final MultiPurposeHelper clockStore;
    public final MultiPurposeHelper denialStore;
    /**
     * Set by a 401, 403 or unavailable-package response and cleared only after a successful
     * updateModel; while true, loadInstalledModel refuses to load.
     */
    public volatile boolean denied;
    public volatile String statusMessage = "尚未下载授权模型";
    public volatile String installedModelVersion = "未安装";
    public volatile String latestModelVersion = "尚未查询";
    /**
     * Epoch milliseconds of the last metadata query in this process; 0 means none, and
     * getStatusText then shows the not-yet-queried text.
     */
    public volatile long lastModelQueryMs;
    /**
     * Elapsed-realtime of the last persisted clock write in this process, read and written only
     * inside recordClockWall under the clockStore lock; 0 means no write yet.
     */
    public long lastClockWriteElapsedMs;
    /**
     * License expiry in epoch milliseconds; 0 means unknown, and getStatusText skips the expiry
     * check in that case.
     */
    public volatile long licenseExpiresAtMs;

    public ProtectedModelManager(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
        // Archives live under the no-backup directory, so platform backups never include them.
        modelDir = new File(this.context.getNoBackupFilesDir(), "protected-models");
        stateStore = new MultiPurposeHelper(this.context, "protected-model-state");
        clockStore = new MultiPurposeHelper(this.context, "protected-model-clock");
        denialStore = new MultiPurposeHelper(this.context, "protected-model-denial");
        try {
            // A missing record means not denied, a record without a "denied" key counts as denied,
            // and any read failure also leaves the manager denied.
            JSONObject denial = denialStore.loadEncrypted();
            denied = denial != null && denial.optBoolean("denied", true);
        } catch (Exception ignored) {
            denied = true;
        }
    }

    public static ProtectedModelManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ProtectedModelManager.class) {
                if (instance == null) instance = new ProtectedModelManager(context);
            }
        }
        return instance;
    }

    /**
     * True only when MentionMessage constructs without throwing and at least one host survives the
     * filter in allowedDownloadHosts.
     */
    public static boolean hasDownloadHosts() {
        try { new MentionMessage(); return !allowedDownloadHosts().isEmpty(); }
        catch (Exception e) { return false; }
    }

    public static HashSet<String> allowedDownloadHosts() {
        // Entries are trimmed and kept only if made of letters, digits, dots and hyphens, then
        // lowercased so downloadObject's host match ignores case.
        HashSet<String> hosts = new HashSet<>();
        for (String h : "download.models.example".split(","))
            if (h.trim().matches("[a-zA-Z0-9.-]+")) hosts.add(h.trim().toLowerCase(Locale.ROOT));
        return hosts;
    }

    public static void validateModelMetadata(JSONObject current, JSONObject state) throws IOException, JSONException {
        PriceFeedVerifier.require("model_channel_invalid", "android-stable".equals(current.getString("channel")));
        String packageId = current.getString("package_id");
        ApiUtil.validatePackageId(packageId);
        PriceFeedVerifier.require("android_package_required", packageId.startsWith("delta-loot-android-"));
        // 100663296 bytes is 96 MiB, the same cap verifyAndReadManifest applies to the archive on
        // disk.
        PriceFeedVerifier.require("model_object_size_invalid", current.getLong("object_size_bytes") > 0 && current.getLong("object_size_bytes") <= 100663296L);
        PriceFeedVerifier.require("model_object_hash_invalid", current.getString("object_sha256").matches("[a-f0-9]{64}"));
        ApiUtil.compareVersions(PriceFeedVerifier.requireString("package_version", current), "0.0.0");
        // With no saved state (first install) there is no rollback check; otherwise, against
        // highest 1.2.0 with hash H, 1.3.0 passes, 1.2.0 with H passes (re-license), 1.2.0 with
        // another hash and 1.1.9 are rejected.
        if (state != null) {
            int compare = ApiUtil.compareVersions(PriceFeedVerifier.requireString("package_version", current), PriceFeedVerifier.requireString("highest_version", state));
            PriceFeedVerifier.require("model_rollback_rejected", compare >= 0 && (compare != 0 || PriceFeedVerifier.requireString("object_sha256", current).equals(PriceFeedVerifier.requireString("highest_hash", state))));
        }
    }

    /**
     * Size and SHA-256 of the whole archive are checked before the zip is opened, so no unmatched
     * bytes are parsed; entries are capped at 512 KiB for the manifest and 4 KiB for its
     * signature.
     */
    public JSONObject verifyAndReadManifest(File archive, JSONObject current, JSONObject license, AuthState info, MentionMessage message, long trustedWallMs)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, JSONException {
        PriceFeedVerifier.require("archive_hash_mismatch", archive.isFile() && archive.length() == current.getLong("object_size_bytes")
                && archive.length() <= 100663296L && ApiUtil.sha256Hex(archive).equals(current.getString("object_sha256")));
        JSONObject manifest;
        try (ZipFile zip = new ZipFile(archive)) {
            byte[] payload = ApiUtil.readZipEntry(zip, "package-manifest.json", 524288);
            JSONObject signature = PriceFeedVerifier.parseJsonObject(ApiUtil.readZipEntry(zip, "package-manifest.sig", 4096), 4096, true);
            // The signature covers the raw manifest bytes with a fixed context prefix and is
            // checked before those bytes are parsed as JSON.
            ApiUtil.verifySignature(payload, signature, (String) message.first, (String) message.second, "DeltaLoot-Model-Manifest-v1\0");
            manifest = PriceFeedVerifier.parseJsonObject(payload, 524288, true);
            ApiUtil.validateManifest(manifest, current, message, clientVersion);
            // The license is bound to the verified manifest, the account, the device, this device
            // key's fingerprint and the trusted wall time passed in.
            ApiUtil.verifyLicense(license, manifest, message, info.accountId, info.deviceId, DeviceKeyManager.getInstance(context).getFingerprint(), clientVersion, trustedWallMs);
        }
        return manifest;
    }

    public AuthState loadCredentials() throws IOException {
        AuthManager accounts = AuthManager.getInstance(context);
        AuthState info = accounts.state;
        // Throws with model_login_required unless the account manager reports a logged-in state.
        PriceFeedVerifier.require("model_login_required", info.loggedIn && accounts.state.loggedIn);
        return info;
    }

    /**
     * Allows 5 s of slack against both the saved state and the clock store: with a stored
     * 1,000,000 ms, now 996,000 passes (1,001,000 ≥ 1,000,000) while 994,000 fails; the returned
     * now serves as the trusted wall time.
     */
    public long checkClockRollback(JSONObject state) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, JSONException {
        long now = System.currentTimeMillis();
        if (state != null) PriceFeedVerifier.require("device_clock_rollback", now + 5000L >= state.optLong("last_wall_ms", now));
        JSONObject persisted = clockStore.loadEncrypted();
        if (persisted != null) PriceFeedVerifier.require("device_clock_rollback", now + 5000L >= persisted.getLong("wall_ms"));
        return now;
    }

    public void recordClockWall(long wallMs) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, JSONException {
        // Locking on clockStore serializes writers and guards lastClockWriteElapsedMs.
        synchronized (clockStore) {
            long elapsed = SystemClock.elapsedRealtime();
            // The persisted wall clock is rewritten at most once a minute
            if (lastClockWriteElapsedMs != 0 && elapsed - lastClockWriteElapsedMs < 60000L) return;
            JSONObject latest = clockStore.loadEncrypted();
            // A value more than 5 s older than the stored one is refused, so the persisted wall
            // time never moves back beyond that slack.
            if (latest != null) PriceFeedVerifier.require("device_clock_rollback", wallMs + 5000L >= latest.getLong("wall_ms"));
            clockStore.saveEncrypted(new JSONObject().put("wall_ms", wallMs));
            lastClockWriteElapsedMs = elapsed;
        }
    }

    public String getStatusText() {
        String localVersion;
        try {
            JSONObject state = stateStore.loadEncrypted();
            // An unreadable or malformed state shows its own text instead of failing the whole
            // status.
            localVersion = state == null ? "未安装" : state.getJSONObject("current").getString("model_version");
        } catch (Exception e) { localVersion = "本机模型记录不可读"; }
        // The model status line is chosen in order: missing configuration, logged out, denied,
        // expired license, then the last statusMessage.
        return "\n模型更新通道：android-stable"
                + "\n本机模型记录：" + localVersion
                + "\n本进程最近查询到的安卓发布版本：" + latestModelVersion
                + "\n本进程最近模型查询时间：" + (lastModelQueryMs == 0L ? "尚未查询" : Instant.ofEpochMilli(lastModelQueryMs).toString())
                + "\n模型状态：" + (!hasDownloadHosts() ? "加密模型发行配置尚未就绪"
                : !AuthManager.getInstance(context).state.loggedIn ? "登录后下载授权模型"
                : denied ? "模型授权已被服务器拒绝，请重新检查授权"
                : licenseExpiresAtMs > 0 && System.currentTimeMillis() >= licenseExpiresAtMs ? "模型许可已到期，请联网更新"
                : statusMessage);
    }

    public void downloadObject(String url, File target, long expectedSize, String expectedHash, String token)
            throws IOException, URISyntaxException, NoSuchAlgorithmException {
        URI uri = new URI(url);
        // Only https on the default port or 443, with no user info or fragment and an allowlisted
        // host, is accepted.
        PriceFeedVerifier.require("model_download_host_rejected", "https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null
                && uri.getFragment() == null && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getHost() != null
                && allowedDownloadHosts().contains(uri.getHost().toLowerCase(Locale.ROOT)));
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        // Redirects are disabled so a response cannot send the request to a host that skipped the
        // allowlist check.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Identity encoding keeps Content-Length equal to the object bytes, so the size comparison
        // below is meaningful.
        connection.setRequestProperty("Accept-Encoding", "identity");
        RequestCanceller cancel = new RequestCanceller();
        AuthManager manager = AuthManager.getInstance(context);
        // The listener stays registered on the account manager only for the duration of this
        // download and is also run once before the request is sent.
        BackgroundTask2 tokenInvalidator = new BackgroundTask2(token, manager, cancel);
        manager.listeners.add(tokenInvalidator);
        try {
            // Cancellation is checked and the connection attached under one lock, so a cancel
            // cannot slip in between the check and the assignment.
            synchronized (cancel) { cancel.throwIfCancelled(); cancel.connection = connection; }
            tokenInvalidator.run(); cancel.throwIfCancelled();
            PriceFeedVerifier.require("model_download_failed", connection.getResponseCode() == 200);
            long length = connection.getContentLengthLong();
            // -1 means the server sent no length; the expected size and hash still go to
            // downloadVerified with the stream.
            PriceFeedVerifier.require("model_download_size_mismatch", length == -1L || length == expectedSize);
            try (InputStream input = connection.getInputStream()) {
                ApiUtil.downloadVerified(input, target, expectedSize, expectedHash,
                        new DownloadGuard(cancel, token, manager));
            }
        } finally {
            // Cleanup unregisters the listener, detaches the connection from the canceller and
            // disconnects, whether the download succeeded or threw.
            manager.listeners.remove(tokenInvalidator); cancel.clearConnection(connection); connection.disconnect();
        }
    }

    public File getObjectFile(JSONObject current) throws IOException, JSONException {
        String sha256 = current.getString("object_sha256");
        // The name comes only from a checked 64-hex hash, so it cannot hold path separators; hash
        // "ab…" maps to modelDir/ab….zip.
        PriceFeedVerifier.require("model_object_hash_invalid", sha256.matches("[a-f0-9]{64}"));
        return new File(modelDir, sha256 + ".zip");
    }

    /**
     * Every failure maps to false: denial, no saved state (the null state throws and is caught),
     * logged out, missing archive or a rejected license.
     */
    public boolean loadInstalledModel() {
        if (denied) return false;
        try {
            JSONObject state = stateStore.loadEncrypted();
            AuthState info = loadCredentials();
            JSONObject current = state.getJSONObject("current");
            JSONObject license = state.getJSONObject("license");
            if (!getObjectFile(current).isFile()) return false;
            // The license is checked against the saved manifest and the device key hash saved in
            // the license, with time from checkClockRollback.
            ApiUtil.verifyLicense(license, state.getJSONObject("manifest"), new MentionMessage(), info.accountId, info.deviceId,
                    license.getString("device_public_key_sha256"), clientVersion, checkClockRollback(state));
            installedModelVersion = current.getString("model_version");
            licenseExpiresAtMs = ApiUtil.parseTimestampMs(license.getString("expires_at"));
            return true;
        } catch (Exception e) { return false; }
    }

    public JSONObject requestApi(AuthManager manager, AuthState info, String method, String path, JSONObject body)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, JSONException {
        try { return manager.callAuthorized(info.accountId, method, path, body, new RequestCanceller()); }
        catch (ResponseException e) {
            // && binds tighter than ||, so a 404 counts only with the model_package_unavailable
            // message, while any 401 or 403 counts.
            if (e.code == 401 || e.code == 403 || e.code == 404 && "model_package_unavailable".equals(e.message)) {
                denied = true; try { denialStore.saveEncrypted(new JSONObject().put("denied", true)); }
                catch (Exception ignored) { synchronized (stateStore) { ((AtomicFile) stateStore.primary).delete(); } }
            } throw e;
        }
    }

    /**
     * Synchronized so one update at a time runs on the singleton.
     */
    public synchronized String updateModel() throws CryptoException, IOException, URISyntaxException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException, ai.onnxruntime.OrtException {
        if (!hasDownloadHosts()) throw new IOException("model_release_configuration_missing");
        MentionMessage message = new MentionMessage();
        AuthManager manager = AuthManager.getInstance(context);
        AccountCheck.verifyReady();
        // The token is refreshed before credentials are read, so the calls below use the refreshed
        // state.
        manager.refreshToken(manager.state.accountId, null, false);
        AuthState info = loadCredentials();
        JSONObject state = stateStore.loadEncrypted();
        // This trusted time is reused for the ticket expiry check and the new last_wall_ms; the
        // clock is checked again before each license check below.
        long trustedWallMs = checkClockRollback(state);
        JSONObject current = requestApi(manager, info, "GET", "/api/v1/models/current?channel=android-stable&client_version=" + clientVersion, null);
        validateModelMetadata(current, state);
        String packageId = PriceFeedVerifier.requireString("package_id", current);
        // Recorded before the license request, so the status reflects the latest query even if
        // later steps fail.
        latestModelVersion = current.getString("model_version");
        lastModelQueryMs = System.currentTimeMillis();
        JSONObject body = new JSONObject().put("client_version", clientVersion);
        JSONObject license = requestApi(manager, info, "POST", "/api/v1/models/" + packageId + "/license", body);
        File target = getObjectFile(current), candidate = null;
        boolean committed = false;
        try {
            if (!modelDir.isDirectory() && !modelDir.mkdirs()) throw new IOException("model_storage_unavailable");
            File[] children = modelDir.listFiles();
            // Leftover candidate files from earlier interrupted runs are removed before a new one
            // may be created.
            if (children != null) for (File child : children) if (child.getName().matches("candidate-[a-f0-9-]+\\.part")) child.delete();
            // The cached archive is reused only when its length and SHA-256 both match the current
            // metadata.
            boolean cached = target.isFile() && target.length() == current.getLong("object_size_bytes") && ApiUtil.sha256Hex(target).equals(current.getString("object_sha256"));
            if (!cached) {
                JSONObject ticket = requestApi(manager, info, "POST", "/api/v1/models/" + packageId + "/download-ticket", body);
                // The ticket must name the same package, size and hash and expire after the
                // trusted time.
                boolean match = packageId.equals(ticket.getString("package_id"))
                        && ticket.getLong("object_size_bytes") == current.getLong("object_size_bytes")
                        && ticket.getString("object_sha256").equals(current.getString("object_sha256"))
                        && ApiUtil.parseTimestampMs(ticket.getString("expires_at")) > trustedWallMs;
                PriceFeedVerifier.require("download_ticket_binding", match);
                // A random candidate name keeps the download from touching the target until
                // commit.
                candidate = new File(modelDir, "candidate-" + UUID.randomUUID() + ".part");
                downloadObject(ticket.getString("download_url"), candidate, current.getLong("object_size_bytes"),
                        current.getString("object_sha256"), info.accountId);
            }
            JSONObject manifest = verifyAndReadManifest(candidate == null ? target : candidate, current, license, info, message, checkClockRollback(state));
            DeviceKeyManager device = DeviceKeyManager.getInstance(context);
            String wrappedValue = license.getString("wrapped_dek_base64");
            byte[] wrapped = Base64.decode(wrappedValue, Base64.NO_WRAP);
            // Re-encoding must reproduce the exact input, so any base64 text that decodes but is
            // not the canonical NO_WRAP form is rejected.
            if (!Base64.encodeToString(wrapped, Base64.NO_WRAP).equals(wrappedValue)) throw new IOException("wrapped_key_encoding");
            byte[] dek = device.unwrapKey(wrapped);
            try {
                try (FrameLease validated = ApiUtil.openPackage(candidate == null ? target : candidate, current, license, message,
                        info.accountId, info.deviceId, DeviceKeyManager.getInstance(context).getFingerprint(),
                        clientVersion, checkClockRollback(state), dek)) {
                    // Sessions are created and closed at once, only to prove the decrypted
                    // artifacts load with the declared class count.
                    RecognitionEngine.createSessions(validated.getArtifact("detector-model"), validated.getArtifact("classifier-model"),
                            ((JSONObject) validated.owner).getJSONObject("compatibility").getInt("class_count")).close();
                }
            } finally { Arrays.fill(dek, (byte) 0); }
            // Aborts if the logged-in account changed while the update was running.
            PriceFeedVerifier.require("model_identity_changed", info.accountId.equals(loadCredentials().accountId));
            if (candidate != null) {
                // The old target is removed before the rename; candidate is then cleared so the
                // finally block does not delete the committed file.
                if (target.exists() && !target.delete()) throw new IOException("model_cache_replace_failed");
                if (!candidate.renameTo(target)) throw new IOException("model_cache_commit_failed");
                candidate = null;
            }
            // highest_version and highest_hash become the rollback floor for the next
            // validateModelMetadata call.
            JSONObject next = new JSONObject().put("current", current).put("license", license).put("manifest", manifest)
                    .put("highest_version", current.getString("package_version")).put("highest_hash", current.getString("object_sha256"))
                    .put("last_wall_ms", Math.max(trustedWallMs, System.currentTimeMillis()));
            // The update time is kept when the hash is unchanged (license refresh only), otherwise
            // set to now.
            next.put("model_updated_at", state != null && current.getString("object_sha256").equals(state.getJSONObject("current").optString("object_sha256")) ? state.optLong("model_updated_at", target.lastModified()) : System.currentTimeMillis());
            recordClockWall(Math.max(trustedWallMs, System.currentTimeMillis()));
            stateStore.saveEncrypted(next);
            // The denial record is deleted only after the new state is saved.
            synchronized (denialStore) { ((AtomicFile) denialStore.primary).delete(); }
            denied = false; committed = true; installedModelVersion = current.getString("model_version");
            licenseExpiresAtMs = ApiUtil.parseTimestampMs(license.getString("expires_at"));
            statusMessage = state != null && current.getString("object_sha256").equals(state.getJSONObject("current").optString("object_sha256"))
                    ? "安卓当前发布的模型为 " + installedModelVersion + "，本机已安装，授权已刷新。"
                    : "已更新到安卓模型 " + installedModelVersion + "，可用于本机识别。";
            // Every other hash-named archive and leftover candidate is deleted, leaving only the
            // committed target.
            File[] files = modelDir.listFiles(); if (files != null) for (File file : files) if (!file.equals(target) && (file.getName().matches("[a-f0-9]{64}\\.zip") || file.getName().startsWith("candidate-"))) file.delete();
            return statusMessage;
        } catch (Exception e) {
            // The message is set for getStatusText before the exception is rethrown to the caller.
            statusMessage = "模型更新未完成，原已验证模型及许可保持不变";
            throw e;
        } finally {
            // An uncommitted candidate is removed on every exit path.
            if (candidate != null) candidate.delete();
            // Only a failed first install resets the version text, since earlier verified state
            // stays in place otherwise.
            if (!committed && state == null) installedModelVersion = "未安装";
        }
    }
}
