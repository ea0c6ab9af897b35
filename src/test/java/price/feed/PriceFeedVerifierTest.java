package price.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import app.core.ApiClient2;
import app.core.MentionMessage;
import app.core.PriceCatalog;
import app.core.TintedImageTarget;
import app.core.UpdateManifest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Host;
import support.PriceFeeds;

/** The price feed's checks: signature and key, ETag, strict JSON, sizes, revisions, package consistency. */
@RunWith(RobolectricTestRunner.class)
public class PriceFeedVerifierTest {
    private static final String MAKER_KEY_ID = "price-ed25519-2026-09-03-01";
    private static final Instant OBSERVED = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(600);

    private static void fails(String code, ThrowingRunnable action) {
        assertEquals(code, assertThrows(IOException.class, action).getMessage());
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static PriceFeeds feed() throws Exception {
        return new PriceFeeds(OBSERVED).item("df-tid-9142", "战地医疗箱", 16000).item("df-tid-9141", "CAT止血带", 3500);
    }

    @Test
    public void theServersFeedIsRefusedByKeyAndItsEtagIsTheManifestHash() throws Exception {
        Host.backend();
        TintedImageTarget response = ApiClient2.fetchBytes("/api/v1/channels/internal/prices/sync-v3", 131072, null);
        assertEquals(200, response.position);
        byte[] body = (byte[]) response.request;
        fails("signing_key_untrusted", () -> PriceFeedVerifier.parseDeliveryManifest(body, Instant.now()));
        // The etag the app computes from the canonical manifest is the one the server sends, and
        // any change to the manifest changes it (etag_mismatch in PriceCache.sync).
        JSONObject manifest = PriceFeedVerifier.parseJsonObject(body, 131072, false).getJSONObject("manifest");
        UpdateManifest parsed = new UpdateManifest(body, manifest);
        assertEquals(response.target, parsed.etag);
        assertNotEquals(response.target, new UpdateManifest(body, manifest.put("revision", parsed.revision + 1)).etag);
        // Conditional request: 304 with the etag and an empty body.
        TintedImageTarget again = ApiClient2.fetchBytes("/api/v1/channels/internal/prices/sync-v3", 131072, (String) response.target);
        assertEquals(304, again.position);
        assertEquals(0, ((byte[]) again.request).length);
        // Size cap and the two fetchable paths.
        fails("body_too_large", () -> ApiClient2.fetchBytes("/api/v1/channels/internal/prices/sync-v3", 100, null));
        fails("https_path", () -> ApiClient2.fetchBytes("/api/v1/me", 131072, null));
    }

    @Test
    public void signatureAndKeyChecks() throws Exception {
        PriceFeeds feed = feed();
        JSONObject manifest = feed.manifest(feed.packageBytes());
        Instant now = Instant.now();
        // Another key under the maker's key id: the signature does not verify.
        fails("signature_invalid", () -> PriceFeedVerifier.parseDeliveryManifest(PriceFeeds.delivery(manifest, MAKER_KEY_ID), now));
        fails("signing_key_untrusted", () -> PriceFeedVerifier.parseDeliveryManifest(PriceFeeds.delivery(manifest, "price-ed25519-2026-09-03-02"), now));
        JSONObject rsa = new JSONObject(new String(PriceFeeds.delivery(manifest, MAKER_KEY_ID), StandardCharsets.UTF_8));
        rsa.getJSONObject("signature").put("algorithm", "RSA");
        fails("signing_key_untrusted", () -> PriceFeedVerifier.parseDeliveryManifest(utf8(rsa.toString()), now));
        JSONObject shortSignature = new JSONObject(new String(PriceFeeds.delivery(manifest, MAKER_KEY_ID), StandardCharsets.UTF_8));
        shortSignature.getJSONObject("signature").put("signature_base64", "AAAA");
        fails("signature_invalid", () -> PriceFeedVerifier.parseDeliveryManifest(utf8(shortSignature.toString()), now));
        // Shape comes before the key: an extra field, an unknown state, a long notice.
        JSONObject extra = new JSONObject(new String(PriceFeeds.delivery(manifest, MAKER_KEY_ID), StandardCharsets.UTF_8));
        extra.getJSONObject("manifest").put("note", "x");
        fails("json_fields", () -> PriceFeedVerifier.parseDeliveryManifest(utf8(extra.toString()), now));
        JSONObject state = new JSONObject(new String(PriceFeeds.delivery(manifest, MAKER_KEY_ID), StandardCharsets.UTF_8)).put("state", "old");
        fails("delivery_state", () -> PriceFeedVerifier.parseDeliveryManifest(utf8(state.toString()), now));
        char[] notice = new char[2001];
        Arrays.fill(notice, 'n');
        JSONObject noticed = new JSONObject(new String(PriceFeeds.delivery(manifest, MAKER_KEY_ID), StandardCharsets.UTF_8)).put("notice", new String(notice));
        fails("delivery_notice", () -> PriceFeedVerifier.parseDeliveryManifest(utf8(noticed.toString()), now));
        // The signed bytes: keys sorted, no spaces, the listed escapes, '/' and non-ASCII literal.
        assertEquals("{\"a\":[1,true,null],\"b\":\"/é\\\"\\n\\u0001\"}", new String(PriceFeedVerifier.canonicalJsonBytes(
                new JSONObject().put("b", "/é\"\n\u0001").put("a", new JSONArray().put(1).put(true).put(JSONObject.NULL))),
                StandardCharsets.UTF_8));
    }

    @Test
    public void strictJsonRulesAndSizeLimits() throws Exception {
        assertEquals(7L, PriceFeedVerifier.parseJsonObject(utf8("{\"a\":7}"), 100, false).get("a"));
        fails("json_duplicate_field", () -> PriceFeedVerifier.parseJsonObject(utf8("{\"a\":1,\"a\":1}"), 100, false));
        fails("json_integer", () -> PriceFeedVerifier.parseJsonObject(utf8("{\"a\":1.0}"), 100, false));
        assertThrows(IOException.class, () -> PriceFeedVerifier.parseJsonObject(utf8("{\"a\":01}"), 100, false));
        fails("json_root", () -> PriceFeedVerifier.parseJsonObject(utf8("[1]"), 100, false));
        assertThrows(IOException.class, () -> PriceFeedVerifier.parseJsonObject(utf8("{\"a\":1} {}"), 100, false));
        fails("json_size", () -> PriceFeedVerifier.parseJsonObject(new byte[0], 100, false));
        fails("json_size", () -> PriceFeedVerifier.parseJsonObject(utf8("{\"a\":\"" + "x".repeat(100) + "\"}"), 100, false));
        assertThrows(IOException.class, () -> PriceFeedVerifier.parseJsonObject(new byte[] {'{', '"', (byte) 0xC3, '"', ':', '1', '}'}, 100, false));
        String deep = "{\"a\":".repeat(32) + "1" + "}".repeat(32);
        PriceFeedVerifier.parseJsonObject(utf8(deep), 1000, false);
        fails("json_depth", () -> PriceFeedVerifier.parseJsonObject(utf8("{\"a\":" + deep + "}"), 1000, false));
        String many = "{\"a\":[" + "0,".repeat(10_000) + "0]}";
        fails("json_array_limit", () -> PriceFeedVerifier.parseJsonObject(utf8(many), 100_000, false));
        // API replies take decimals within limits.
        assertEquals(new java.math.BigDecimal("1.5"), PriceFeedVerifier.parseJsonObject(utf8("{\"a\":1.5}"), 100, true).get("a"));
        fails("api_json_number_limit", () -> PriceFeedVerifier.parseJsonObject(utf8("{\"a\":1e-101}"), 100, true));
        // The delivery body is capped at 128 KiB before anything else.
        byte[] big = utf8("{\"state\":\"" + "x".repeat(131_072) + "\"}");
        fails("json_size", () -> PriceFeedVerifier.parseDeliveryManifest(big, Instant.now()));
        // Package references behind the signature: sizes 1..2 MiB, the version's own URL, delta base.
        PriceFeeds feed = feed();
        JSONObject full = feed.manifest(feed.packageBytes()).getJSONObject("full");
        PriceFeedVerifier.validatePackageRef(full, feed.versionId, 700, false);
        fails("package_reference", () -> PriceFeedVerifier.validatePackageRef(new JSONObject(full.toString()).put("size_bytes", 2_097_153), feed.versionId, 700, false));
        fails("package_reference", () -> PriceFeedVerifier.validatePackageRef(full, "00000000-0000-0000-0000-000000000000", 700, false));
        JSONObject delta = new JSONObject(full.toString()).put("package_type", "delta").put("base_revision", 700)
                .put("download_url", "/api/v1/prices/snapshots/" + feed.versionId + "/packages/v3/delta");
        fails("delta_base", () -> PriceFeedVerifier.validatePackageRef(delta, feed.versionId, 700, true));
    }

    @Test
    public void packageConsistencyAndRevisions() throws Exception {
        Instant now = Instant.now();
        PriceFeeds feed = feed();
        byte[] gzip = feed.packageBytes();
        UpdateManifest release = feed.verifiedManifest(gzip);
        MentionMessage first = PriceFeedVerifier.validatePackage(release, gzip, null, now);
        assertEquals(2, ((PriceCatalog) first.third).itemsByName.size());
        // Size and hash against the manifest.
        fails("gzip_integrity", () -> PriceFeedVerifier.validatePackage(release, Arrays.copyOf(gzip, gzip.length + 1), null, now));
        byte[] flipped = gzip.clone();
        flipped[flipped.length - 5] ^= 1;
        fails("gzip_integrity", () -> PriceFeedVerifier.validatePackage(release, flipped, null, now));
        // Revisions: never lower than the held one; the same revision only with the same etag.
        PriceFeeds older = feed();
        older.revision = 699;
        byte[] olderGzip = older.packageBytes();
        fails("revision_rollback", () -> PriceFeedVerifier.validatePackage(older.verifiedManifest(olderGzip), olderGzip, first, now));
        PriceFeeds reused = feed();
        byte[] reusedGzip = reused.packageBytes();
        fails("revision_reused", () -> PriceFeedVerifier.validatePackage(reused.verifiedManifest(reusedGzip), reusedGzip, first, now));
        // A newer revision repeating an item's observation with another body.
        PriceFeeds changed = new PriceFeeds(OBSERVED).item("df-tid-9142", "战地医疗箱", 17000).item("df-tid-9141", "CAT止血带", 3500);
        changed.revision = 701;
        byte[] changedGzip = changed.packageBytes();
        fails("observation_rollback", () -> PriceFeedVerifier.validatePackage(changed.verifiedManifest(changedGzip), changedGzip, first, now));
        // The package must repeat the manifest's revision, item count and expiry summary.
        PriceFeeds header = feed();
        JSONObject headerJson = header.packageJson().put("revision", 701);
        assertPackageFails("package_header", header, headerJson, now);
        PriceFeeds count = feed();
        JSONObject countJson = count.packageJson();
        countJson.getJSONArray("items").remove(1);
        assertPackageFails("item_count", count, countJson, now);
        PriceFeeds summary = feed();
        JSONObject summaryJson = summary.packageJson();
        summaryJson.getJSONArray("items").getJSONObject(1).put("observed_at", OBSERVED.minusSeconds(60).toString())
                .put("expires_at", OBSERVED.plusSeconds(86_340).toString());
        assertPackageFails("expiry_summary", summary, summaryJson, now);
        PriceFeeds expiry = feed();
        JSONObject expiryJson = expiry.packageJson();
        expiryJson.getJSONArray("items").getJSONObject(0).put("expires_at", OBSERVED.plusSeconds(86_401).toString());
        assertPackageFails("item_time", expiry, expiryJson, now);
        PriceFeeds source = feed();
        JSONObject sourceJson = source.packageJson();
        sourceJson.getJSONArray("items").getJSONObject(0).put("source_kind", "third_party_reference");
        assertPackageFails("item_source", source, sourceJson, now);
        PriceFeeds twice = new PriceFeeds(OBSERVED).item("df-tid-9142", "战地医疗箱", 16000).item("df-tid-9142", "战地医疗箱2", 1);
        assertPackageFails("item_duplicate", twice, twice.packageJson(), now);
        PriceFeeds zero = new PriceFeeds(OBSERVED).item("df-tid-042", "战地医疗箱", 16000);
        assertPackageFails("item_identity", zero, zero.packageJson(), now);
        // A package that inflates past 4 MiB.
        PriceFeeds bomb = feed();
        byte[] bombGzip = PriceFeeds.gzip(new byte[4_194_305]);
        fails("body_too_large", () -> PriceFeedVerifier.validatePackage(bomb.verifiedManifest(bombGzip), bombGzip, null, now));
    }

    private static void assertPackageFails(String code, PriceFeeds feed, JSONObject packageJson, Instant now) throws Exception {
        byte[] gzip = PriceFeeds.gzip(utf8(packageJson.toString()));
        UpdateManifest manifest = feed.verifiedManifest(gzip);
        fails(code, () -> PriceFeedVerifier.validatePackage(manifest, gzip, null, now));
    }
}
