/*
 * Checks a signed update manifest and returns it only when every check passes. verify first checks
 * an RSA-SHA256 signature over the inner manifest with a built-in public key. It then checks
 * identity, version, size, digests, SDK range, validity window and download URL. Each failed check
 * throws IllegalArgumentException with a reason code through require. The constructor only copies
 * fields, so verify is the path that yields a checked manifest.
 */
package app.core;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManifest2 {
    public final long versionCode;
    public final long sizeBytes;
    public final String version;
    public final String downloadUrl;
    public final String sha256;
    public final String certificateSha256;
    public final String notes;
    /**
     * verify sets this to the whole signed response text, signature included.
     */
    public String manifestJson;

    public UpdateManifest2(JSONObject manifest) throws JSONException {
        this.versionCode = manifest.getLong("version_code");
        this.sizeBytes = manifest.getLong("size_bytes");
        this.version = manifest.getString("version");
        this.downloadUrl = manifest.getString("download_url");
        this.sha256 = manifest.getString("sha256");
        this.certificateSha256 = manifest.getString("certificate_sha256");
        this.notes = manifest.getString("notes");
    }

    public static void require(String reason, boolean ok) {
        // The reason code becomes the exception message.
        if (!ok) throw new IllegalArgumentException(reason);
    }

    public static UpdateManifest2 verify(
        JSONObject manifestResponse,
        long installedVersion,
        int deviceSdk,
        Instant now,
        String packageName
    ) throws InvalidKeyException,
        NoSuchAlgorithmException, SignatureException, InvalidKeySpecException,
        JSONException {
        // The outer object must hold exactly three keys, and the three read are algorithm,
        // manifest and signature_base64.
        require("update_signature_algorithm",
            manifestResponse.length() == 3
                && "RSA-SHA256".equals(manifestResponse.getString("algorithm")));
        JSONObject payload = manifestResponse.getJSONObject("manifest");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(Base64.getDecoder().decode(
                "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAscoe11CbQjCMY7gUtWV5Tag/YOaseVzjPlD/8oec5wIe3hSbVGKQ4AmmKVAjFZpmWmYC2Wd8+n8B2sKb+mo/N8+mmsubXOWx6J2AvzRMNYyRgtVXhT4LJ4FYCm/kK5aTwasrItVBwOuvEQ7JIxd7sHafhj2ixIznuEXsjz73W4ffbqT00OmAkjEqmgY7AT4ZgBDSteWJcoaGa8Ze7hYMLDiF2OR0CWBvbbO4h6vCt32FOoEws2p6xATrF3owWHegaLWzGOITCSJC+EyzZaL75wNi+NEQaN1Y+HhZ2EybJqNNimUEUF8BL9TMiy9Og2/ATi45CTp+pdXLE/8s6bV8ykm3Gs+/YqO3I97Vsrj/edLkcuevscokyJTODJ9roGYByucW9v3yQ5zrOEZjvBDicEBCUQ+yXq3ShWxyXgu2aAbMeVyneXx0dsosvFJOnh0IjWkBGASo+yWQcdGgbtZc8/j8BocGsWX1C+QQWW7YHOXREwzJlFZk+QGnliPlrOc4ojuApIbZNCy1sUMal7nTOEkpxS8cb6i0wcEHY1DquO52QLCESXILNl8Q/+tjqXUguESOi9YMZ5ofXbtbE64rzP/y/thygVG0/G7qkVa4wTiMSslv7m3a7ZyHzpE3lA2dvu1tcwV1x6+GNMoziCmwiHQU3kBSEYjkWuHtv8pY8NkCAwEAAQ=="))
        ));
        // The signature covers the bytes from PriceFeedVerifier.canonicalJsonBytes, so the signer
        // must encode the payload the same way.
        signature.update(price.feed.PriceFeedVerifier.canonicalJsonBytes(payload));
        // The decoder throws IllegalArgumentException on malformed Base64.
        require("update_signature_invalid",
            signature.verify(Base64.getDecoder().decode(
                manifestResponse.getString("signature_base64"))));
        // The thirteen keys are exactly the ones this method reads, so a payload with any extra or
        // missing key fails.
        require("update_identity_invalid",
            payload.length() == 13 && payload.getInt("schema_version") == 1
                && "android".equals(payload.getString("platform"))
                && packageName.equals(payload.getString("application_id")));

        UpdateManifest2 manifest = new UpdateManifest2(payload);
        // The version code must exceed the installed one and still fit in an int.
        require("update_version_not_newer",
            AccountCheck.isValidVersionName(manifest.version) && manifest.versionCode > installedVersion
                && manifest.versionCode <= Integer.MAX_VALUE);
        // Size must be from 1 byte to 300 MiB (314,572,800 bytes). The digest must be 64 lowercase
        // hex digits, and the certificate digest must equal the built-in value.
        require("update_content_invalid",
            manifest.sizeBytes > 0L && manifest.sizeBytes <= 300L * 1024L * 1024L
                && manifest.sha256.matches("[0-9a-f]{64}")
                && "88589c0a4d4d8a831453bdb5094221e0854be07ad468ddabc47dbd984f905c5d"
                .equals(manifest.certificateSha256));
        // min_sdk must be at least 29 and no higher than the device's SDK. Notes are capped at
        // 8,000 characters.
        require("update_device_unsupported",
            payload.getInt("min_sdk") >= 29 && payload.getInt("min_sdk") <= deviceSdk
                && manifest.notes.length() <= 8_000);
        Instant issuedAt = Instant.parse(payload.getString("issued_at"));
        Instant expiresAt = Instant.parse(payload.getString("expires_at"));
        // issued_at may be at most 300 seconds ahead of now. The window must end after now and
        // after issue, and last less than 2 × 24 × 60 × 60 × 16 = 2,764,800 seconds, which is 32
        // days.
        require("update_manifest_expired",
            !issuedAt.isAfter(now.plusSeconds(300))
                && expiresAt.isAfter(now) && expiresAt.isAfter(issuedAt)
                && expiresAt.isBefore(issuedAt.plusSeconds(2L * 24 * 60 * 60 * 16)));

        // URI.create throws IllegalArgumentException for malformed text.
        URI downloadUrl = URI.create(manifest.downloadUrl);
        Set<String> allowedHosts = Set.of("api.updates.example", "www.updates.example",
            "updates.example", "download.updates.example");
        // Only https to one of four fixed hosts passes, on the default port or 443. It must have
        // no user info, query or fragment, and a path ending in .apk.
        require("update_url_rejected", "https".equals(downloadUrl.getScheme())
            && allowedHosts.contains(downloadUrl.getHost())
            && (downloadUrl.getPort() == -1 || downloadUrl.getPort() == 443)
            && downloadUrl.getRawUserInfo() == null && downloadUrl.getFragment() == null
            && downloadUrl.getPath().endsWith(".apk") && downloadUrl.getRawQuery() == null);
        // Storing the full response keeps the signature together with the manifest text.
        manifest.manifestJson = manifestResponse.toString();
        return manifest;
    }
}
