package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cymetia.recognition.prototype.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.CryptoException;
import price.feed.PriceFeedVerifier;

/**
 * Checks for the protected model package: versions and ids, the signed manifest, the signed
 * device licence, the verified download and the decryption of the package's artifacts.
 *
 * Package layout: package-manifest.json (canonical JSON, signed), package-manifest.sig
 * {key_id, algorithm "ed25519", signature_base64} over the manifest context followed by the
 * manifest bytes, and one entry per artifact named in manifest.artifacts[] {name, path,
 * size_bytes, sha256}: 12-byte IV followed by AES-256-GCM ciphertext and tag, the AAD being
 * "package_id:name", the key the licence's 32-byte data key.
 * Licence: the licence fields with signature {key_id, algorithm "ed25519", signature_base64}
 * over "DeltaLoot-Model-License-v1\0" followed by the canonical JSON of the other fields.
 */
public final class ApiUtil {
    public static final String LICENSE_CONTEXT = "DeltaLoot-Model-License-v1\0";
    /** DER prefix of an X.509 SubjectPublicKeyInfo holding a raw 32-byte Ed25519 key. */
    private static final byte[] ED25519_SPKI_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    private ApiUtil() {
    }

    /**
     * Package ids appear in request paths, so only lowercase letters, digits and inner hyphens
     * pass, at most 128 characters.
     */
    public static void validatePackageId(String packageId) throws IOException {
        PriceFeedVerifier.require("model_package_id_invalid",
                packageId != null && packageId.matches("[a-z0-9](?:[a-z0-9-]{0,126}[a-z0-9])?"));
    }

    /**
     * Compares two x.y.z versions part by part; a malformed version throws version_invalid.
     */
    public static int compareVersions(String left, String right) throws IOException {
        PriceFeedVerifier.require("version_invalid",
                AccountCheck.isValidVersionName(left) && AccountCheck.isValidVersionName(right));
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int i = 0; i < 3; i++) {
            int compare = Long.compare(Long.parseLong(a[i]), Long.parseLong(b[i]));
            if (compare != 0) return compare;
        }
        return 0;
    }

    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return AccountCheck.toHex(digest.digest());
    }

    /**
     * The entry must exist and hold at most maxBytes; the limit is enforced while reading, not
     * taken from the declared size.
     */
    public static byte[] readZipEntry(ZipFile zip, String name, int maxBytes) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        PriceFeedVerifier.require("model_entry_missing", entry != null && !entry.isDirectory());
        PriceFeedVerifier.require("model_entry_too_large", entry.getSize() <= maxBytes);
        try (InputStream input = zip.getInputStream(entry); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                PriceFeedVerifier.require("model_entry_too_large", output.size() + read <= maxBytes);
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * ISO-8601 UTC only (trailing Z or +00:00).
     */
    public static long parseTimestampMs(String value) throws IOException {
        PriceFeedVerifier.require("utc_time", value != null && value.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,9})?(Z|\\+00:00)"));
        try {
            return Instant.parse(value.replace("+00:00", "Z")).toEpochMilli();
        } catch (RuntimeException e) {
            throw new IOException("utc_time");
        }
    }

    /**
     * Ed25519 over context followed by payload, with the key named keyId (raw 32 bytes, Base64).
     * The signature object must name that key and algorithm.
     */
    public static void verifySignature(byte[] payload, JSONObject signature, String keyId, String publicKeyBase64,
            String context) throws IOException, JSONException {
        PriceFeedVerifier.requireNoKeys(signature, "key_id", "algorithm", "signature_base64");
        PriceFeedVerifier.require("signature_key_unknown", keyId.equals(PriceFeedVerifier.requireString("key_id", signature)));
        PriceFeedVerifier.require("signature_algorithm", "ed25519".equals(PriceFeedVerifier.requireString("algorithm", signature)));
        boolean valid;
        try {
            byte[] raw = Base64.getDecoder().decode(publicKeyBase64);
            byte[] encoded = Arrays.copyOf(ED25519_SPKI_PREFIX, ED25519_SPKI_PREFIX.length + raw.length);
            System.arraycopy(raw, 0, encoded, ED25519_SPKI_PREFIX.length, raw.length);
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(context.getBytes(StandardCharsets.UTF_8));
            verifier.update(payload);
            byte[] value = Base64.getDecoder().decode(PriceFeedVerifier.requireString("signature_base64", signature));
            valid = value.length == 64 && verifier.verify(value);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            valid = false;
        }
        PriceFeedVerifier.require("signature_invalid", valid);
    }

    /**
     * The signed manifest must describe the package the server offered (id, package and model
     * version), accept this client version, and list the two model artifacts.
     */
    public static void validateManifest(JSONObject manifest, JSONObject current, MentionMessage message, String clientVersion)
            throws IOException, JSONException {
        PriceFeedVerifier.require("manifest_package_mismatch",
                PriceFeedVerifier.requireString("package_id", manifest).equals(current.getString("package_id"))
                        && PriceFeedVerifier.requireString("package_version", manifest).equals(current.getString("package_version"))
                        && PriceFeedVerifier.requireString("model_version", manifest).equals(current.getString("model_version"))
                        && "android-stable".equals(PriceFeedVerifier.requireString("channel", manifest)));
        PriceFeedVerifier.require("manifest_client_unsupported",
                compareVersions(PriceFeedVerifier.requireString("min_client_version", manifest), clientVersion) <= 0);
        PriceFeedVerifier.require("manifest_classes_invalid",
                manifest.getJSONObject("compatibility").getInt("class_count") > 0);
        JSONArray artifacts = manifest.getJSONArray("artifacts");
        LinkedHashMap<String, String> names = new LinkedHashMap<>();
        for (int i = 0; i < artifacts.length(); i++) {
            JSONObject artifact = artifacts.getJSONObject(i);
            String name = PriceFeedVerifier.requireString("name", artifact);
            String path = PriceFeedVerifier.requireString("path", artifact);
            PriceFeedVerifier.require("manifest_artifact_invalid", path.matches("[A-Za-z0-9._-]{1,128}")
                    && !path.startsWith("package-manifest")
                    && PriceFeedVerifier.requireString("sha256", artifact).matches("[a-f0-9]{64}")
                    && PriceFeedVerifier.requireLong("size_bytes", artifact) > 0
                    && PriceFeedVerifier.requireLong("size_bytes", artifact) <= 100663296L
                    && names.put(name, path) == null);
        }
        PriceFeedVerifier.require("manifest_artifact_missing",
                names.containsKey("detector-model") && names.containsKey("classifier-model"));
    }

    /**
     * The licence must be signed with the licence key and bind this package, this user, this
     * device and its live key, this client version, and be valid at trusted time nowMs.
     */
    public static void verifyLicense(JSONObject license, JSONObject manifest, MentionMessage message, String userId,
            String deviceId, String deviceKeySha256, String clientVersion, long nowMs) throws IOException, JSONException {
        JSONObject signed = new JSONObject(license.toString());
        JSONObject signature = (JSONObject) signed.remove("signature");
        PriceFeedVerifier.require("license_signature_missing", signature != null);
        verifySignature(PriceFeedVerifier.canonicalJsonBytes(signed), signature, (String) message.third,
                (String) message.fourth, LICENSE_CONTEXT);
        PriceFeedVerifier.require("license_binding_mismatch",
                PriceFeedVerifier.requireString("package_id", license).equals(manifest.getString("package_id"))
                        && PriceFeedVerifier.requireString("user_id", license).equals(userId)
                        && PriceFeedVerifier.requireString("device_id", license).equals(deviceId)
                        && PriceFeedVerifier.requireString("device_public_key_sha256", license).equals(deviceKeySha256)
                        && PriceFeedVerifier.requireString("client_version", license).equals(clientVersion)
                        && "model_use".equals(PriceFeedVerifier.requireString("feature", license)));
        long issuedAt = parseTimestampMs(PriceFeedVerifier.requireString("issued_at", license));
        long expiresAt = parseTimestampMs(PriceFeedVerifier.requireString("expires_at", license));
        PriceFeedVerifier.require("license_expired", issuedAt <= nowMs + 300_000L && nowMs < expiresAt && issuedAt < expiresAt);
        PriceFeedVerifier.require("wrapped_key_encoding",
                PriceFeedVerifier.requireString("wrapped_dek_base64", license).length() == 512);
    }

    /**
     * Streams the download into target, checking the guard before every chunk, never writing
     * more than expectedSize bytes, and requiring the exact size and SHA-256 at the end. A failed
     * download leaves no file behind.
     */
    public static void downloadVerified(InputStream input, File target, long expectedSize, String expectedHash,
            DownloadGuard guard) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        boolean complete = false;
        try (FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            long total = 0;
            int read;
            while (true) {
                guard.check();
                if ((read = input.read(buffer)) == -1) break;
                total += read;
                PriceFeedVerifier.require("model_download_size_mismatch", total <= expectedSize);
                digest.update(buffer, 0, read);
                output.write(buffer, 0, read);
            }
            guard.check();
            PriceFeedVerifier.require("model_download_size_mismatch", total == expectedSize);
            PriceFeedVerifier.require("model_download_hash_mismatch", AccountCheck.toHex(digest.digest()).equals(expectedHash));
            output.getFD().sync();
            complete = true;
        } finally {
            if (!complete) target.delete();
        }
    }

    /**
     * Verifies the archive again (hash, manifest signature, manifest, licence) and decrypts each
     * artifact with the data key. The result is a kind-1 FrameLease holding the artifacts by name,
     * with the manifest as owner; closing it wipes them.
     */
    public static FrameLease openPackage(File archive, JSONObject current, JSONObject license, MentionMessage message,
            String userId, String deviceId, String deviceKeySha256, String clientVersion, long nowMs, byte[] dek)
            throws IOException, JSONException, NoSuchAlgorithmException, CryptoException {
        PriceFeedVerifier.require("model_key_size", dek != null && dek.length == 32);
        PriceFeedVerifier.require("archive_hash_mismatch", archive.isFile()
                && archive.length() == current.getLong("object_size_bytes") && archive.length() <= 100663296L
                && sha256Hex(archive).equals(current.getString("object_sha256")));
        LinkedHashMap<String, byte[]> artifacts = new LinkedHashMap<>();
        FrameLease lease = null;
        try (ZipFile zip = new ZipFile(archive)) {
            byte[] payload = readZipEntry(zip, "package-manifest.json", 524288);
            verifySignature(payload, PriceFeedVerifier.parseJsonObject(readZipEntry(zip, "package-manifest.sig", 4096), 4096, true),
                    (String) message.first, (String) message.second, "DeltaLoot-Model-Manifest-v1\0");
            JSONObject manifest = PriceFeedVerifier.parseJsonObject(payload, 524288, true);
            validateManifest(manifest, current, message, clientVersion);
            verifyLicense(license, manifest, message, userId, deviceId, deviceKeySha256, clientVersion, nowMs);
            lease = new FrameLease(manifest, artifacts, nowMs);
            String packageId = manifest.getString("package_id");
            JSONArray list = manifest.getJSONArray("artifacts");
            for (int i = 0; i < list.length(); i++) {
                JSONObject artifact = list.getJSONObject(i);
                long size = artifact.getLong("size_bytes");
                byte[] sealed = readZipEntry(zip, artifact.getString("path"), (int) Math.min(Integer.MAX_VALUE, size + 28));
                PriceFeedVerifier.require("model_artifact_size", sealed.length == size + 28);
                byte[] plain;
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(dek, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
                    cipher.updateAAD((packageId + ":" + artifact.getString("name")).getBytes(StandardCharsets.UTF_8));
                    plain = cipher.doFinal(sealed, 12, sealed.length - 12);
                } catch (AEADBadTagException e) {
                    throw new CryptoException("model_artifact_authentication");
                } catch (GeneralSecurityException e) {
                    throw new CryptoException("model_artifact_decrypt");
                }
                artifacts.put(artifact.getString("name"), plain);
                PriceFeedVerifier.require("model_artifact_hash",
                        AccountCheck.toHex(MessageDigest.getInstance("SHA-256").digest(plain)).equals(artifact.getString("sha256")));
            }
            FrameLease result = lease;
            lease = null;
            return result;
        } finally {
            if (lease != null) lease.close();
        }
    }

    /**
     * The two warehouse scenes (screen title "warehouse", PC layout "pc_warehouse").
     */
    public static boolean isWarehousePage(String mode) {
        return "warehouse".equals(mode) || "pc_warehouse".equals(mode);
    }

    /**
     * Hardware inference is kept only when the profile shows accelerated kernels, its outputs
     * stay within maxDifference of the CPU's, and it is faster.
     */
    public static String chooseBackendReason(int kernelEvents, double cpuMs, double hardwareMs, double difference,
            double maxDifference) {
        if (kernelEvents <= 0) return "hardware_not_accelerated";
        if (!(difference <= maxDifference)) return "hardware_output_mismatch";
        return hardwareMs < cpuMs ? "hardware_faster" : "cpu_faster";
    }

    /**
     * The crafting reference site only: https on the default port, host www.yunmaku.com, no user
     * info.
     */
    public static boolean isAllowedOrigin(URI uri) {
        return "https".equals(uri.getScheme()) && "www.yunmaku.com".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }

    /**
     * Share chooser: QQ or 微信 (ShareDialogListener 0).
     */
    public static void open(MainActivity activity) {
        new AlertDialogBuilder(activity)
                .setTitle("分享官网")
                .setItems(new String[]{"QQ", "微信"}, new ShareDialogListener(activity, 0))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * A plain-text share of the site link, sent straight to QQ or WeChat.
     */
    public static Intent buildShareIntent(String target) {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .setPackage("QQ".equals(target) ? "com.tencent.mobileqq" : "com.tencent.mm")
                .putExtra(Intent.EXTRA_TEXT, "游戏识别助手官网：https://www.helper-site.example");
    }

    /**
     * Checks the file with SettingsCodec and writes the accepted keys into capture_preferences; a
     * rejected file changes nothing.
     */
    public static void importPreferences(Context context, String raw) throws JSONException, IOException {
        JSONObject accepted = SettingsCodec.importSettings(new JSONObject(raw));
        SharedPreferences.Editor editor = context.getSharedPreferences("capture_preferences", Context.MODE_PRIVATE).edit();
        for (Iterator<String> keys = accepted.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = accepted.get(key);
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else editor.putInt(key, ((Number) value).intValue());
        }
        if (!editor.commit()) throw new IOException("settings_write_failed");
    }
}
