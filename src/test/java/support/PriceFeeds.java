package support;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.UpdateManifest;
import price.feed.PriceFeedVerifier;

/**
 * Test-made price feeds in the v3 shape: a package (gzip of the items), the manifest that names it
 * and the delivery body, signed with a key of the test's own (the app trusts only the maker's key).
 */
public final class PriceFeeds {
    public static final KeyPair TEST_KEY;

    static {
        try {
            TEST_KEY = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public final JSONArray items = new JSONArray();
    public final Instant observed;
    public long revision = 700;
    public String versionId = UUID.randomUUID().toString();

    public PriceFeeds(Instant observed) {
        this.observed = observed;
    }

    public PriceFeeds item(String id, String name, long price) throws Exception {
        items.put(new JSONObject().put("stable_item_id", id).put("standard_name", name).put("sale_price", price)
                .put("observed_at", observed.toString()).put("expires_at", observed.plusSeconds(86_400).toString())
                .put("source_id", "internal-market-screen-v1").put("source_kind", "first_party_collector"));
        return this;
    }

    public JSONObject packageJson() throws Exception {
        return new JSONObject().put("schema_version", 3).put("package_type", "full").put("channel", "internal")
                .put("revision", revision).put("generated_at", observed.toString()).put("items", new JSONArray(items.toString()));
    }

    public static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    public byte[] packageBytes() throws Exception {
        return gzip(packageJson().toString().getBytes(StandardCharsets.UTF_8));
    }

    public JSONObject manifest(byte[] gzip) throws Exception {
        String expires = observed.plusSeconds(86_400).toString();
        return new JSONObject().put("schema_version", 3).put("artifact_type", "price_delivery")
                .put("version_id", versionId).put("channel", "internal").put("revision", revision)
                .put("generated_at", observed.toString()).put("earliest_expires_at", expires)
                .put("latest_expires_at", expires).put("item_count", items.length())
                .put("full", new JSONObject().put("package_type", "full")
                        .put("download_url", "/api/v1/prices/snapshots/" + versionId + "/packages/v3/full")
                        .put("content_type", "application/gzip").put("compression", "gzip")
                        .put("size_bytes", gzip.length).put("sha256", PriceFeedVerifier.sha256Hex(gzip)))
                .put("delta", JSONObject.NULL);
    }

    /** The delivery body for this manifest, signed over its canonical bytes with the test's key. */
    public static byte[] delivery(JSONObject manifest, String keyId) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(TEST_KEY.getPrivate());
        signer.update(PriceFeedVerifier.canonicalJsonBytes(manifest));
        return new JSONObject().put("state", "fresh").put("notice", "").put("manifest", manifest)
                .put("signature", new JSONObject().put("algorithm", "Ed25519").put("key_id", keyId)
                        .put("signature_base64", Base64.getEncoder().encodeToString(signer.sign())))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The manifest as a passed signature check hands it on (parseDeliveryManifest ends in this
     * constructor), with the package it names.
     */
    public UpdateManifest verifiedManifest(byte[] gzip) throws Exception {
        JSONObject manifest = manifest(gzip);
        return new UpdateManifest(delivery(manifest, "price-ed25519-2026-09-03-01"), manifest);
    }
}
