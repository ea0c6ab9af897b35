package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import price.feed.PriceFeedVerifier;

/** The model package's checks: forged signatures, manifests, licences and archives are refused. */
@RunWith(RobolectricTestRunner.class)
public class ApiUtilTest {
    static final String MANIFEST_CONTEXT = "DeltaLoot-Model-Manifest-v1\0";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A key of the test's own: anything it signs is forged as far as the app is concerned. */
    static final KeyPair FORGER;

    static {
        try {
            FORGER = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String rawKey(KeyPair pair) {
        byte[] spki = pair.getPublic().getEncoded();
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(spki, spki.length - 32, spki.length));
    }

    static JSONObject sign(String keyId, String context, byte[] payload) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(FORGER.getPrivate());
        signer.update(context.getBytes(StandardCharsets.UTF_8));
        signer.update(payload);
        return new JSONObject().put("key_id", keyId).put("algorithm", "ed25519")
                .put("signature_base64", Base64.getEncoder().encodeToString(signer.sign()));
    }

    static String refusal(ThrowingRunnable check) {
        return assertThrows(IOException.class, check::run).getMessage();
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    static JSONObject current() throws Exception {
        return new JSONObject().put("package_id", "delta-loot-android-1").put("package_version", "1.2.0")
                .put("model_version", "m-7").put("channel", "android-stable");
    }

    static JSONObject manifest() throws Exception {
        return new JSONObject().put("package_id", "delta-loot-android-1").put("package_version", "1.2.0")
                .put("model_version", "m-7").put("channel", "android-stable").put("min_client_version", "1.3.0")
                .put("compatibility", new JSONObject().put("class_count", 12))
                .put("artifacts", new JSONArray()
                        .put(new JSONObject().put("name", "detector-model").put("path", "detector.bin").put("sha256", "a".repeat(64)).put("size_bytes", 10))
                        .put(new JSONObject().put("name", "classifier-model").put("path", "classifier.bin").put("sha256", "b".repeat(64)).put("size_bytes", 10)));
    }

    @Test
    public void signaturesOnlyPassForTheNamedKeyOverTheExactBytes() throws Exception {
        byte[] payload = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        JSONObject signature = sign("test-key", MANIFEST_CONTEXT, payload);
        ApiUtil.verifySignature(payload, signature, "test-key", rawKey(FORGER), MANIFEST_CONTEXT);
        assertEquals("signature_invalid", refusal(() -> ApiUtil.verifySignature("{\"a\":2}".getBytes(StandardCharsets.UTF_8),
                signature, "test-key", rawKey(FORGER), MANIFEST_CONTEXT)));
        assertEquals("signature_invalid", refusal(() -> ApiUtil.verifySignature(payload, signature, "test-key", rawKey(FORGER),
                ApiUtil.LICENSE_CONTEXT)));
        assertEquals("signature_key_unknown", refusal(() -> ApiUtil.verifySignature(payload, signature, "other-key", rawKey(FORGER),
                MANIFEST_CONTEXT)));
        assertEquals("signature_algorithm", refusal(() -> ApiUtil.verifySignature(payload,
                new JSONObject(signature.toString()).put("algorithm", "rsa"), "test-key", rawKey(FORGER), MANIFEST_CONTEXT)));
        assertEquals("json_fields", refusal(() -> ApiUtil.verifySignature(payload,
                new JSONObject(signature.toString()).put("extra", 1), "test-key", rawKey(FORGER), MANIFEST_CONTEXT)));
        // The maker's embedded manifest key does not accept what another key signed under its id.
        MentionMessage keys = new MentionMessage();
        JSONObject forged = sign((String) keys.first, MANIFEST_CONTEXT, payload);
        assertEquals("signature_invalid", refusal(() -> ApiUtil.verifySignature(payload, forged, (String) keys.first,
                (String) keys.second, MANIFEST_CONTEXT)));
    }

    @Test
    public void theManifestMustDescribeTheOfferedPackage() throws Exception {
        MentionMessage keys = new MentionMessage();
        ApiUtil.validateManifest(manifest(), current(), keys, "1.3.3");
        assertEquals("manifest_package_mismatch", refusal(() -> ApiUtil.validateManifest(manifest().put("model_version", "m-6"), current(), keys, "1.3.3")));
        assertEquals("manifest_package_mismatch", refusal(() -> ApiUtil.validateManifest(manifest().put("channel", "beta"), current(), keys, "1.3.3")));
        assertEquals("manifest_client_unsupported", refusal(() -> ApiUtil.validateManifest(manifest().put("min_client_version", "1.4.0"), current(), keys, "1.3.3")));
        assertEquals("manifest_classes_invalid", refusal(() -> ApiUtil.validateManifest(manifest().put("compatibility", new JSONObject().put("class_count", 0)), current(), keys, "1.3.3")));
        JSONObject escaping = manifest();
        escaping.getJSONArray("artifacts").getJSONObject(0).put("path", "../detector.bin");
        assertEquals("manifest_artifact_invalid", refusal(() -> ApiUtil.validateManifest(escaping, current(), keys, "1.3.3")));
        JSONObject twice = manifest();
        twice.getJSONArray("artifacts").getJSONObject(1).put("name", "detector-model");
        assertEquals("manifest_artifact_invalid", refusal(() -> ApiUtil.validateManifest(twice, current(), keys, "1.3.3")));
        JSONObject oneModel = manifest();
        oneModel.getJSONArray("artifacts").remove(1);
        assertEquals("manifest_artifact_missing", refusal(() -> ApiUtil.validateManifest(oneModel, current(), keys, "1.3.3")));
    }

    @Test
    public void aLicenceNotSignedByTheLicenceKeyIsRefused() throws Exception {
        MentionMessage keys = new MentionMessage();
        long now = System.currentTimeMillis();
        JSONObject license = new JSONObject().put("package_id", "delta-loot-android-1").put("user_id", "u").put("device_id", "d")
                .put("device_public_key_sha256", "f".repeat(64)).put("client_version", "1.3.3").put("feature", "model_use")
                .put("issued_at", "2026-01-01T00:00:00Z").put("expires_at", "2099-01-01T00:00:00Z")
                .put("wrapped_dek_base64", "A".repeat(512));
        assertEquals("license_signature_missing", refusal(() -> ApiUtil.verifyLicense(license, manifest(), keys, "u", "d", "f".repeat(64), "1.3.3", now)));
        JSONObject forged = new JSONObject(license.toString())
                .put("signature", sign((String) keys.third, ApiUtil.LICENSE_CONTEXT, PriceFeedVerifier.canonicalJsonBytes(license)));
        assertEquals("signature_invalid", refusal(() -> ApiUtil.verifyLicense(forged, manifest(), keys, "u", "d", "f".repeat(64), "1.3.3", now)));
        JSONObject otherKey = new JSONObject(license.toString())
                .put("signature", sign("model-license-test", ApiUtil.LICENSE_CONTEXT, PriceFeedVerifier.canonicalJsonBytes(license)));
        assertEquals("signature_key_unknown", refusal(() -> ApiUtil.verifyLicense(otherKey, manifest(), keys, "u", "d", "f".repeat(64), "1.3.3", now)));
    }

    @Test
    public void aForgedPackageIsNotOpened() throws Exception {
        MentionMessage keys = new MentionMessage();
        byte[] manifest = PriceFeedVerifier.canonicalJsonBytes(manifest());
        File archive = folder.newFile("package.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("package-manifest.json"));
            zip.write(manifest);
            zip.putNextEntry(new ZipEntry("package-manifest.sig"));
            zip.write(sign((String) keys.first, MANIFEST_CONTEXT, manifest).toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        JSONObject offered = current().put("object_size_bytes", archive.length()).put("object_sha256", ApiUtil.sha256Hex(archive));
        byte[] dek = new byte[32];
        long now = System.currentTimeMillis();
        assertEquals("signature_invalid", refusal(() -> ApiUtil.openPackage(archive, offered, new JSONObject(), keys,
                "u", "d", "f".repeat(64), "1.3.3", now, dek)));
        assertEquals("archive_hash_mismatch", refusal(() -> ApiUtil.openPackage(archive,
                new JSONObject(offered.toString()).put("object_sha256", "0".repeat(64)), new JSONObject(), keys,
                "u", "d", "f".repeat(64), "1.3.3", now, dek)));
        assertEquals("model_key_size", refusal(() -> ApiUtil.openPackage(archive, offered, new JSONObject(), keys,
                "u", "d", "f".repeat(64), "1.3.3", now, new byte[16])));
    }
}
