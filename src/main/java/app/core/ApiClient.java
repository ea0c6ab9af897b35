/*
 * Runs the app's self-update flow and a few signed API calls. fetchLatestRelease reads the release
 * feed and verifies the manifest. It then records the highest version code, its hash and the check
 * time in the "android_updates" preferences, and checkReleaseState compares later manifests
 * against that record. downloadUpdate streams the APK into the cache's "verified-updates"
 * directory and checks its size, SHA-256 and package identity before renaming it and writing the
 * manifest beside it as a receipt. loadVerifiedApk checks both files again before
 * buildInstallIntent hands the APK to the installer. The untyped host is cast per method, so the
 * constructor used decides which methods can run.
 */
package app.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

import app.match.ModelState;

public final class ApiClient {

    /**
     * Static, so it is shared by every ApiClient: each check-and-commit of the update preferences
     * runs under it, so two threads cannot interleave a state check with another thread's write.
     */
    public static final Object LOCK = new Object();
    /**
     * Each method casts this to the type it needs (Context, SignedRequester, SignedRequestHandler
     * or RecognitionEngine), so a method called on a client built with another kind of host fails
     * with ClassCastException.
     */
    public Object host;

    /**
     * Returns normally only when every check passes; any rejection is thrown. The manifest is
     * verified again from its own JSON, with a minimum of 183 when require_newer_than_current is
     * set and 0 otherwise, and the stored record is then compared with the version it returns.
     */
    public void checkReleaseState(UpdateManifest2 release, boolean require_newer_than_current)
            throws java.security.InvalidKeyException, java.security.NoSuchAlgorithmException,
            java.security.SignatureException, java.security.spec.InvalidKeySpecException, org.json.JSONException {

        boolean ok;
        android.content.SharedPreferences sp =
                ((android.content.Context) this.host).getSharedPreferences("android_updates", 0);

        long now_ms = System.currentTimeMillis();

        // Rejects a clock set back by more than five minutes. Example: last_checked = 1,000,000 ms
        // and now = 600,000 gives 600,000 + 300,000 = 900,000 < 1,000,000, so it throws. With no
        // record, last_checked defaults to 0 and this never fires.
        if (now_ms + 5L * 60L * 1000L < sp.getLong("last_checked", 0L)) {
            throw new IllegalStateException("update_clock_rollback");
        }

        UpdateManifest2 retrieved = UpdateManifest2.verify(
                new org.json.JSONObject(release.manifestJson),
                require_newer_than_current ? 183L : 0L,
                android.os.Build.VERSION.SDK_INT,
                java.time.Instant.ofEpochMilli(now_ms),
                ((android.content.Context) this.host).getPackageName()
        );

        // Rollback rule: a version code below the highest one recorded is refused; with nothing
        // stored, highest_seen defaults to 0.
        ok = retrieved.versionCode >= sp.getLong("highest_seen", 0L);
        UpdateManifest2.require("update_rollback_rejected", ok);

        // Reusing the highest recorded version is allowed only when no hash was stored or the
        // hashes are equal. Example: with highest_seen 190, a version 190 manifest with a
        // different sha256 fails, while version 191 passes whatever its hash.
        ok = retrieved.versionCode != sp.getLong("highest_seen", 0L)
                || sp.getString("highest_hash", "").isEmpty()
                || sp.getString("highest_hash", "").equals(retrieved.sha256);
        UpdateManifest2.require("update_version_reused", ok);
    }

    /**
     * Returns null both when the feed's release is JSON null and when the verified release is not
     * above 183. In the second case the release is still recorded in the update state.
     */
    public UpdateManifest2 fetchLatestRelease()
            throws java.io.IOException, java.security.InvalidKeyException, java.security.NoSuchAlgorithmException,
            java.security.SignatureException, java.security.spec.InvalidKeySpecException, org.json.JSONException {

        // The integrity check must pass before any network request is made.
        if (AccountCheck.integrityProblem((android.content.Context) this.host) != null) {
            throw new IllegalStateException("app_integrity_failed");
        }

        org.json.JSONObject response = AccountCheck.sendRequest("GET", "/api/v1/client/android/test/cdn/releases/latest", null, null, new RequestCanceller());

        // The feed must be schema 1 for the android platform and must contain a release key;
        // getInt and getString throw JSONException when their key is missing. A release key whose
        // value is null passes here and is handled next.
        if (response.getInt("schema_version") != 1
                || !"android".equals(response.getString("platform"))
                || !response.has("release")) {
            throw new IllegalStateException("invalid_android_feed");
        }
        if (response.isNull("release")) {
            return null;
        }

        // A minimum of 0 lets any valid release through, so the state below is updated even when
        // the release is not newer than 183.
        UpdateManifest2 m = UpdateManifest2.verify(
                response.getJSONObject("release"),
                0L,
                android.os.Build.VERSION.SDK_INT,
                java.time.Instant.now(),
                ((android.content.Context) this.host).getPackageName()
        );

        // The check and the write happen under the same lock, and commit is synchronous, so a
        // failed write is reported instead of being lost. last_checked is taken at commit time.
        synchronized(LOCK) {
            checkReleaseState(m, false);
            if (!((android.content.Context) this.host).getSharedPreferences("android_updates", 0).edit()
                    .putLong("highest_seen", m.versionCode)
                    .putString("highest_hash", m.sha256)
                    .putLong("last_checked", System.currentTimeMillis())
                    .commit()) {
                throw new IllegalStateException("update_state_unavailable");
            }
        }
        // Example: versionCode 183 returns null; 184 returns the manifest.
        return m.versionCode > 183L ? m : null;
    }

    /**
     * Only 64 lowercase hex characters are accepted, so the id can only form file names directly
     * inside verified_dir.
     */
    public java.io.File loadVerifiedApk(String update_id)
            throws java.io.IOException, InterruptedException, java.security.InvalidKeyException,
            java.security.NoSuchAlgorithmException, java.security.SignatureException,
            java.security.spec.InvalidKeySpecException, org.json.JSONException {

        if (!update_id.matches("[0-9a-f]{64}")) {
            throw new IllegalStateException("invalid_update_id");
        }
        java.io.File verified_dir = new java.io.File(((android.content.Context) this.host).getCacheDir(), "verified-updates");
        java.io.File verified_apk = new java.io.File(verified_dir, update_id.concat(".apk"));

        java.io.File verification_receipt = new java.io.File(verified_dir, update_id.concat(".json"));
        byte[] receipt_bytes;
        // A missing receipt makes FileInputStream throw FileNotFoundException, which is an
        // IOException.
        try (java.io.InputStream input = new java.io.FileInputStream(verification_receipt);
             java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream()) {
            byte[] temp = new byte[4096];
            // Reads at most one byte past the 65,536 limit, so an oversized receipt is detected
            // without reading all of it. Example: a 70,000-byte file stops at 65,537 bytes and is
            // rejected; a file of exactly 65,536 bytes is read whole and accepted.
            while (buffer.size() < 65_537) {
                int count = input.read(temp, 0, Math.min(temp.length, 65_537 - buffer.size()));
                if (count == -1) {
                    break;
                }
                buffer.write(temp, 0, count);
            }
            receipt_bytes = buffer.toByteArray();
        }
        if (receipt_bytes.length > 65_536) {
            throw new IllegalStateException("invalid_update_receipt");
        }

        // A minimum of 183 means a cached receipt is accepted only for a newer release.
        UpdateManifest2 m = UpdateManifest2.verify(
                new org.json.JSONObject(new String(receipt_bytes, java.nio.charset.StandardCharsets.UTF_8)),
                183L,
                android.os.Build.VERSION.SDK_INT,
                java.time.Instant.now(),
                ((android.content.Context) this.host).getPackageName()
        );

        // Checks the receipt's version against the recorded highest version before any hashing
        // work.
        synchronized (LOCK) {
            checkReleaseState(m, true);
        }

        // The id must be the receipt's hash, and the APK length must match the receipt before the
        // cost of hashing it. File.length() returns 0 for a missing file.
        if (!update_id.equals(m.sha256) || verified_apk.length() != m.sizeBytes) {
            throw new IllegalStateException("update_content_changed");
        }

        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        // Hashes the whole file in 64 KiB chunks and checks for interruption before each chunk.
        // isInterrupted does not clear the flag, so callers still see it set.
        try (java.io.InputStream input = new java.io.FileInputStream(verified_apk)) {
            byte[] buffer = new byte[65_536];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                digest.update(buffer, 0, count);
            }
        }
        if (!update_id.equals(AccountCheck.toHex(digest.digest()))) {
            throw new IllegalStateException("update_content_changed");
        }

        // The state is checked again after the slow hashing and identity steps, so a higher
        // version recorded meanwhile by another thread is still honoured before the file is
        // returned.
        verifyApkIdentity(verified_apk, m);
        synchronized (LOCK) {
            checkReleaseState(m, true);
        }
        return verified_apk;
    }

    /**
     * On success, the APK and its receipt exist under the manifest's sha256 name in
     * verified-updates; nothing is returned.
     */
    public void downloadUpdate(UpdateManifest2 m)
            throws java.io.IOException, InterruptedException, java.security.InvalidKeyException,
            java.security.NoSuchAlgorithmException, java.security.SignatureException,
            java.security.spec.InvalidKeySpecException, org.json.JSONException {

        if (AccountCheck.integrityProblem((android.content.Context) this.host) != null) {
            throw new IllegalStateException("app_integrity_failed");
        }
        checkReleaseState(m, true);
        // An already verified download is reused; any failure falls back to a fresh download.
        boolean cached;
        try {
            checkReleaseState(m, true);
            loadVerifiedApk(m.sha256);
            cached = true;
        } catch (Exception ignored) {
            cached = false;
        }
        if (cached) {
            // The cached file is verified once more before returning, and any failure here is
            // thrown to the caller instead of starting a download.
            loadVerifiedApk(m.sha256);
            return;
        }

        java.io.File verified_dir = new java.io.File(((android.content.Context) this.host).getCacheDir(), "verified-updates");
        // isDirectory is tested first because mkdirs returns false for a directory that already
        // exists.
        if (!verified_dir.isDirectory() && !verified_dir.mkdirs()) {
            throw new IllegalStateException("update_storage_unavailable");
        }
        // The temporary file sits in the target directory, so renameTo stays within one directory,
        // and its unique name keeps concurrent downloads from sharing a part file.
        java.io.File temp_apk = java.io.File.createTempFile("update-", ".part", verified_dir);
        java.io.File verified_apk = new java.io.File(verified_dir, m.sha256.concat(".apk"));
        javax.net.ssl.HttpsURLConnection connection =
                (javax.net.ssl.HttpsURLConnection) new java.net.URL(m.downloadUrl).openConnection();
        // With redirects disabled, any 3xx response fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        // A total limit of 300,000,000,000 ns, which is five minutes, on top of the 15-second
        // per-read timeout. nanoTime is used because it does not follow wall-clock changes.
        long deadline = System.nanoTime() + 300_000_000_000L;
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("update_download_failed");
            }
            // getContentLengthLong returns -1 when the length is unknown; then only the running
            // total limits the size.
            long length = connection.getContentLengthLong();
            if (length != -1L && length != m.sizeBytes) {
                throw new IllegalStateException("update_size_mismatch");
            }
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            long total = 0L;
            try (java.io.InputStream input = connection.getInputStream();
                 java.io.FileOutputStream output = new java.io.FileOutputStream(temp_apk)) {
                byte[] buffer = new byte[65_536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before a chunk is written. Example: with sizeBytes 10,000,000, a
                    // chunk that brings the total to 10,000,001 aborts before any of it reaches
                    // the file.
                    total += count;
                    if (total > m.sizeBytes
                            || System.nanoTime() > deadline
                            || Thread.currentThread().isInterrupted()) {
                        throw new IllegalStateException("update_download_limit");
                    }
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
                // Forces the bytes to storage before the file is renamed into place.
                output.getFD().sync();
            }
            // The loop only caps the size, so a stream that ends early is caught here.
            if (total != m.sizeBytes || !m.sha256.equals(AccountCheck.toHex(digest.digest()))) {
                throw new IllegalStateException("update_hash_mismatch");
            }
            verifyApkIdentity(temp_apk, m);
            // The APK is renamed before the receipt exists. If the process stops in between,
            // loadVerifiedApk fails on the missing receipt and the next call downloads again.
            synchronized (LOCK) {
                checkReleaseState(m, true);
                if (!temp_apk.renameTo(verified_apk)) {
                    throw new IllegalStateException("update_commit_failed");
                }
                // The receipt is the manifest JSON itself, the same text that loadVerifiedApk and
                // checkReleaseState verify again.
                java.io.File temp_receipt = java.io.File.createTempFile("descriptor-", ".part", verified_dir);
                try {
                    try (java.io.FileOutputStream output = new java.io.FileOutputStream(temp_receipt)) {
                        output.write(m.manifestJson.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        output.getFD().sync();
                    }
                    java.io.File verified_receipt = new java.io.File(verified_dir, m.sha256.concat(".json"));
                    if (!temp_receipt.renameTo(verified_receipt)) {
                        throw new IllegalStateException("update_commit_failed");
                    }
                } finally {
                    // After a successful rename the temporary name no longer exists, so this only
                    // removes a leftover from a failed write.
                    temp_receipt.delete();
                }
            }
        } finally {
            connection.disconnect();
            // Likewise, only a part file that was never renamed is still present here.
            if (temp_apk.exists()) {
                temp_apk.delete();
            }
        }
    }

    /**
     * Returns the system screen for allowing installs from this app when that permission is
     * missing. The caller has to call again after the user grants it to get the install intent.
     */
    public android.content.Intent buildInstallIntent(UpdateManifest2 m)
            throws java.io.IOException, InterruptedException, java.security.InvalidKeyException,
            java.security.NoSuchAlgorithmException, java.security.SignatureException,
            java.security.spec.InvalidKeySpecException, org.json.JSONException {

        android.content.Context context = (android.content.Context) host;
        if (AccountCheck.integrityProblem(context) != null) {
            throw new IllegalStateException("app_integrity_failed");
        }
        checkReleaseState(m, true);
        String update_id = m.sha256;
        // The return value is not used; only a failed verification, thrown as an exception, stops
        // the intent.
        loadVerifiedApk(update_id);
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            return new android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.parse("package:".concat(context.getPackageName()))
            );
        }
        // The content URI uses the authority "<package>.updates" and the file name
        // <update_id>.apk, and the read-grant flag lets the installer open it.
        return new android.content.Intent(android.content.Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(android.net.Uri.parse(
                        "content://" + context.getPackageName() + ".updates/" + update_id + ".apk"),
                        "application/vnd.android.package-archive")
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Parses the APK without installing it. The package name must match, the version code and name
     * must match the manifest, the version code must be above 183, the app must not be debuggable
     * and must fit this device's SDK, and it must have exactly one signer. The SHA-256 of that
     * signer's certificate must equal the manifest's. GET_SIGNING_CERTIFICATES is needed for
     * signingInfo to be filled in.
     */
    public void verifyApkIdentity(java.io.File apk, UpdateManifest2 manifest)
            throws java.security.NoSuchAlgorithmException {

        android.content.pm.PackageInfo package_info = ((android.content.Context) host).getPackageManager().getPackageArchiveInfo(
                apk.getPath(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
        if (package_info == null
                || !((android.content.Context) host).getPackageName().equals(package_info.packageName)
                || package_info.getLongVersionCode() != manifest.versionCode
                || !manifest.version.equals(package_info.versionName)
                || package_info.getLongVersionCode() <= 183L
                || package_info.applicationInfo == null
                || (package_info.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || package_info.applicationInfo.minSdkVersion > android.os.Build.VERSION.SDK_INT
                || package_info.signingInfo == null
                || package_info.signingInfo.hasMultipleSigners()
                || package_info.signingInfo.getApkContentsSigners().length != 1) {
            throw new IllegalStateException("apk_identity_rejected");
        }
        byte[] certificate_hash = java.security.MessageDigest.getInstance("SHA-256")
                .digest(package_info.signingInfo.getApkContentsSigners()[0].toByteArray());
        if (!manifest.certificateSha256.equals(AccountCheck.toHex(certificate_hash))) {
            throw new IllegalStateException("apk_identity_rejected");
        }
    }

    /**
     * The catalog id is limited to letters, digits, '_' and '-', so it can be placed in the query
     * string without encoding. Progress is parsed for every item key in the catalog.
     */
    public LinkedHashMap fetchSeasonProgress(GameCatalog catalog, String account_id, RequestCanceller canceller)
            throws java.io.IOException, java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException, java.security.KeyStoreException,
            java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
            java.security.UnrecoverableKeyException, java.security.cert.CertificateException,
            javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException,
            javax.crypto.NoSuchPaddingException, org.json.JSONException {
        String catalog_id = catalog.catalogId;
        if (!catalog_id.matches("[a-zA-Z0-9_-]+")) {
            throw new IllegalArgumentException("invalid_catalog_id");
        }

        String path = "/api/v1/me/season-progress?catalog_id=".concat(catalog_id);
        org.json.JSONObject profile = (((SignedRequester) host).request("GET", path, null, canceller));
        LinkedHashMap progress_map = catalog.parseProgress(profile, account_id, catalog.goalsById.keySet());
        return progress_map;
    }

    public LinkedHashMap submitSeasonProgress(GameCatalog catalog, String account_id, ArrayList operations, RequestCanceller canceller)
            throws java.io.IOException, java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException, java.security.KeyStoreException,
            java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
            java.security.UnrecoverableKeyException, java.security.cert.CertificateException,
            javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException,
            javax.crypto.NoSuchPaddingException, org.json.JSONException {
        // A batch holds from 1 to 64 operations. All must share the first operation's id and the
        // catalog revision, and each must target a distinct catalog item with expectedRevision
        // from 0 to 9,007,199,254,740,990.
        if (operations.isEmpty() || operations.size() > 64) {
            throw new IllegalArgumentException("invalid_progress_operation");
        }
        String operation_id = ((ProgressOperation) operations.get(0)).operationId;
        org.json.JSONArray changes = new org.json.JSONArray();
        // add returns false for a key already present, so two operations on the same item are
        // rejected.
        java.util.HashSet targets = new java.util.HashSet();
        for (ProgressOperation update : (java.util.ArrayList<ProgressOperation>) operations) {
            if (!catalog.catalogRevision.equals(update.catalogRevision)) {
                throw new IllegalStateException("catalog_revision_mismatch");
            }
            if (catalog.goalsById.get(update.key) == null
                    || !operation_id.equals(update.operationId)
                    || !targets.add(update.key)
                    || update.expectedRevision < 0L
                    || update.expectedRevision > 9_007_199_254_740_990L) {
                throw new IllegalArgumentException("invalid_progress_operation");
            }
            TaskRef task = catalog.goalsById.get(update.key).source;
            org.json.JSONObject change = new org.json.JSONObject();
            change.put("task_id", task.taskRun);
            change.put("goal_id", task.taskNonce);
            change.put("completed", update.completed);
            change.put("expected_revision", update.expectedRevision);
            changes.put(change);
        }
        org.json.JSONObject body = new org.json.JSONObject()
                .put("catalog_id", catalog.catalogId)
                .put("catalog_revision", catalog.catalogRevision)
                .put("operation_id", operation_id)
                .put("changes", changes);
        // The limit of 32,768 is counted in UTF-8 bytes of the serialized body, not in characters.
        if (body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 32_768) {
            throw new IllegalArgumentException("operation_too_large");
        }
        org.json.JSONObject response = ((SignedRequester) host).request("POST", "/api/v1/me/season-progress/operations", body, canceller);
        LinkedHashMap progress_map = parseProgressResponse(catalog, account_id, operations, response);
        return progress_map;
    }

    /**
     * Takes the expected operation id from the first operation, so operations must not be empty.
     * Only the items the batch targeted are parsed from the response.
     */
    public static LinkedHashMap parseProgressResponse(GameCatalog catalog, String account_id, ArrayList operations, org.json.JSONObject response)
            throws org.json.JSONException {
        if (!((ProgressOperation) operations.get(0)).operationId.equals(response.getString("operation_id"))) {
            throw new IllegalArgumentException("operation_response_mismatch");
        }
        java.util.HashSet targets = new java.util.HashSet();
        for (ProgressOperation update : (java.util.ArrayList<ProgressOperation>) operations) {
            targets.add(update.key);
        }
        LinkedHashMap progress_map = catalog.parseProgress(response, account_id, targets);
        return progress_map;
    }

    public void sendChatMessage(ChatRoomState room, String client_message_id, String text, List mention_ids, RequestCanceller canceller)
            throws java.io.IOException, java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException, java.security.KeyStoreException,
            java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
            java.security.UnrecoverableKeyException, java.security.cert.CertificateException,
            javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException,
            javax.crypto.NoSuchPaddingException, org.json.JSONException {
        // Used only as a check: fromString throws IllegalArgumentException for a malformed id, and
        // its result is discarded.
        java.util.UUID.fromString(client_message_id);
        if (room.closed || room.roomId == null) {
            throw new IllegalArgumentException("chat_room_required");
        }
        // Counts code points, so characters outside the BMP count once. Example: 500 emoji are
        // 1,000 chars but 500 code points, so the text is accepted.
        int text_length = text.codePointCount(0, text.length());
        if (text.trim().isEmpty()
                || text_length > 500
                || mention_ids.size() > 8) {
            throw new IllegalArgumentException("invalid_chat_message");
        }

        org.json.JSONArray mentions = new org.json.JSONArray();
        for (Object mention : mention_ids) {
            String mention_id = (String) mention;
            // Each mention must be a well-formed UUID string and is sent as given.
            java.util.UUID.fromString(mention_id);
            mentions.put(mention_id);
        }
        ((SignedRequestHandler) host).request("POST", "/api/v1/season-chat/messages",
                chatRoomJson(room).put("client_message_id", client_message_id)
                        .put("text", text).put("mention_ids", mentions),
                canceller);
    }

    /**
     * Maps a null room id to JSONObject.NULL, so the key is sent as JSON null instead of being
     * left out, which is what org.json does when put is given null.
     */
    public static org.json.JSONObject chatRoomJson(ChatRoomState room) throws org.json.JSONException {
        return new org.json.JSONObject()
                .put("connection_id", room.connectionId)
                .put("sequence", room.sequence)
                .put("room_id", room.roomId == null ? org.json.JSONObject.NULL : room.roomId);
    }

    /**
     * handler_type 9 builds a SignedRequestHandler with 1, 10 builds one with 2, and any other
     * value builds one with 0.
     */
    public ApiClient(AuthManager auth_manager, String alias, int handler_type) {
        switch (handler_type) {
            case 9:
                SignedRequestHandler requestHandler = new SignedRequestHandler(auth_manager, alias, 1);
                this.host = requestHandler;
                break;
            case 10:
                initHost(new SignedRequestHandler(auth_manager, alias, 2));
                break;
            default:
                requestHandler = new SignedRequestHandler(auth_manager, alias, 0);
                this.host = requestHandler;
                break;
        }
    }

    public ApiClient(Object host) {
        initHost(host);
    }

    /**
     * Keeps the application context instead of the passed one, so the client does not hold a
     * shorter-lived context.
     */
    public ApiClient(android.content.Context context) {
        this.host = context.getApplicationContext();
    }

    /**
     * holder_type 4 stores a StringBuilder and any other value an AtomicReference.
     */
    public ApiClient(int holder_type) {
        switch (holder_type) {
            case 4:
                this.host = new StringBuilder();
                break;
            default:
                this.host = new java.util.concurrent.atomic.AtomicReference<>();
                break;
        }
    }

    private void initHost(Object host) {
        this.host = host;
    }

    /**
     * Leaves host null, so every method that casts or locks on host throws NullPointerException.
     */
    public ApiClient() {
    }

    public SeasonHistory fetchPriceHistory(
            String item_id,
            String range,
            String end_at,
            String cursor,
            app.core.RequestCanceller canceller
    ) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // item_id and range pass strict patterns, so they are added to the path unencoded. end_at
        // must parse as an ISO-8601 instant (Instant.parse throws otherwise), and the limit is
        // fixed at 500.
        if (!item_id.matches("df-tid-[1-9][0-9]*")
                || !Arrays.asList("24h", "72h", "7d", "30d").contains(range)) {
            throw new IllegalArgumentException("invalid_history_query");
        }
        String path = "/api/v1/channels/internal/prices/history?stable_item_id="
                + item_id
                + "&range="
                + range
                + "&limit=500";
        if (end_at != null) {
            Instant.parse(end_at);
            path = path + "&end_at=" + URLEncoder.encode(end_at, "UTF-8");
        }
        if (cursor != null) {
            // Walks the cursor by code point with Character.isWhitespace; an empty cursor stays
            // blank and is rejected. The 4096 limit is in UTF-16 chars.
            boolean blank = true;
            for (int i = 0, n = cursor.length(); i < n;) {
                int cp = cursor.codePointAt(i);
                if (!Character.isWhitespace(cp)) {
                    blank = false;
                    break;
                }
                i += Character.charCount(cp);
            }
            if (blank || cursor.length() > 4096) {
                throw new IllegalArgumentException("invalid_history_cursor");
            }
            path = path + "&cursor=" + URLEncoder.encode(cursor, "UTF-8");
        }
        // Sends the request through the host's delegate under the host's alias and pairs the
        // response with item_id.
        return new SeasonHistory(item_id, ((SignedRequestHandler) host).delegate.callAuthorized(((SignedRequestHandler) host).alias, "GET", path, null, canceller));
    }

    /**
     * Locks on the engine host, so other code that synchronizes on the same engine waits until
     * teardown ends. The detector's three Mats are released, and the matcher, frame cache, scan
     * cursor and ammo group are reset.
     */
    public void shutdownSession() {
        synchronized (host) {
            RecognitionEngine ctx = (RecognitionEngine) host;
            ModelState det = ctx.cardDetector;
            ((org.opencv.core.Mat) det.buffers.primary).release();
            ((org.opencv.core.Mat) det.buffers.secondary).release();
            ((org.opencv.core.Mat) det.buffers.tertiary).release();
            // Clearing the cached result means no stale detection survives after the Mats are
            // released.
            det.lastResult = null;
            LatticeState m = ctx.latticeState;
            m.entries.clear();
            m.lookup.clear();
            // The matcher's maps are emptied in place and its active keys replaced with the shared
            // immutable empty set.
            m.activeKeys = java.util.Collections.EMPTY_SET;
            java.util.Map emptyMap = java.util.Collections.EMPTY_MAP;
            ctx.frameCache.close();
            PollState ps = ctx.scanCursor;
            // The scan cursor is reset to inactive at position zero.
            ps.complete = false;
            ps.total = 0;
            ps.index = 0;
            // The group is closed only when both fields are set, and it is nulled so a second
            // shutdown skips it.
            if (ctx.scopeId != null && ctx.ammoGroup != null) {
                ctx.ammoGroup.close();
                ctx.ammoGroup = null;
            }
        }
    }
}
