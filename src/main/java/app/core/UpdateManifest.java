/*
 * Reads a release manifest. The download URL, sha256 and size come from its full object, and the
 * revision comes from the top level. etag is a quoted hex string that PriceFeedVerifier builds
 * from the manifest's canonical JSON bytes. A missing key makes the constructor throw
 * JSONException.
 */
package app.core;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import price.feed.PriceFeedVerifier;

public final class UpdateManifest {
    public final byte[] digest;
    public final JSONObject manifest;
    public final String etag;
    public final String downloadUrl;
    public final String sha256;
    public final int sizeBytes;
    public final long revision;

    public UpdateManifest(byte[] digest, JSONObject manifest)
            throws NoSuchAlgorithmException, JSONException {
        // The digest is cloned, so the caller can change its array without affecting this object.
        this.digest = digest.clone();
        this.manifest = manifest;
        etag = "\"" + PriceFeedVerifier.sha256Hex(
                PriceFeedVerifier.canonicalJsonBytes(manifest)) + "\"";
        JSONObject full = manifest.getJSONObject("full");
        downloadUrl = full.getString("download_url");
        sha256 = full.getString("sha256");
        sizeBytes = full.getInt("size_bytes");
        revision = manifest.getLong("revision");
    }
}
