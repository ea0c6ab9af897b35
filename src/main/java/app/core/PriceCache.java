/*
 * Keeps the verified price package in two AtomicFiles, active and previous, and in memory as
 * current, along with the highest revision seen and its etag. loadActive() seeds that state from
 * disk, trying active first and then previous. sync() sends the current etag to the server and
 * accepts a 304 only for a matching known entry. Otherwise it downloads and validates the new
 * package, writes the old entry to previous, writes and re-reads the new one, and only then
 * updates memory. Every failed check throws through PriceFeedVerifier.require.
 */
package app.core;

import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

import price.feed.PriceFeedVerifier;

public final class PriceCache {
    /**
     * first holds the UpdateManifest and second the package bytes, as writeManifest reads them.
     */
    public MentionMessage current;
    /**
     * Starts at 0 and is only ever raised; sync() uses it to reject older revisions.
     */
    public long highestRevision;
    public String currentEtag;
    public final ApiClient2 manager;
    public final AtomicFile activeFile;
    public final AtomicFile previousFile;

    public PriceCache(File cacheDir, ApiClient2 manager) {
        this.activeFile = new AtomicFile(new File(cacheDir, "active.json"));
        this.previousFile = new AtomicFile(new File(cacheDir, "previous.json"));
        this.manager = manager;
    }

    /**
     * Returns the first file whose contents verify, or null when both fail.
     */
    public final MentionMessage loadActive(Instant now) {
        AtomicFile[] files = {this.activeFile, this.previousFile};
        int fileCount = 2;
        int fileIndex = 0;
        while (fileIndex < fileCount) {
            AtomicFile file = files[fileIndex];
            try {
                MentionMessage entry = this.readManifest(file, now);
                this.current = entry;
                UpdateManifest manifest = (UpdateManifest) entry.first;
                // Only raises the marker, so loading an older file never lowers the rollback
                // floor.
                if (manifest.revision > this.highestRevision) {
                    this.highestRevision = manifest.revision;
                    this.currentEtag = manifest.etag;
                }
                return entry;
            } catch (Exception e) {
                fileIndex++;
            }
        }
        return null;
    }

    public final MentionMessage readManifest(AtomicFile file, Instant now)
            throws IOException, NoSuchAlgorithmException, JSONException {
        byte[] data;
        try (InputStream stream = file.openRead()) {
            data = PriceFeedVerifier.readBoundedBytes(stream);
        }
        JSONObject envelope = PriceFeedVerifier.parseJsonObject(data, 4194304, false);
        PriceFeedVerifier.requireNoKeys(envelope, "response", "gzip");
        byte[] response =
                Base64.decode(PriceFeedVerifier.requireString("response", envelope), Base64.NO_WRAP);
        byte[] gzip =
                Base64.decode(PriceFeedVerifier.requireString("gzip", envelope), Base64.NO_WRAP);
        // The stored manifest is parsed again and the package is revalidated against now on every
        // load, with no previous entry passed.
        UpdateManifest deliveryManifest = PriceFeedVerifier.parseDeliveryManifest(response, now);
        return PriceFeedVerifier.validatePackage(deliveryManifest, gzip, null, now);
    }

    public final void writeManifest(AtomicFile file, MentionMessage entry, Instant now)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // Stored as a JSON object with two base64 fields, the layout that readManifest decodes.
        byte[] data =
                new JSONObject()
                        .put(
                                "response",
                                Base64.encodeToString(((UpdateManifest) entry.first).digest, Base64.NO_WRAP))
                        .put(
                                "gzip",
                                Base64.encodeToString(
                                        (byte[]) entry.second, Base64.NO_WRAP))
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);
        // Creates the cache directory if it is missing and fails the write when that is not
        // possible.
        File parent = file.getBaseFile().getParentFile();
        PriceFeedVerifier.require(
                "cache_directory", parent != null && (parent.isDirectory() || parent.mkdirs()));
        FileOutputStream stream = null;
        // finishWrite commits the new contents. On any error, failWrite discards the partial
        // write, leaving the last committed file in place, and the error is rethrown.
        try {
            stream = file.startWrite();
            stream.write(data);
            file.finishWrite(stream);
        } catch (Throwable e) {
            if (stream != null) {
                file.failWrite(stream);
            }
            throw e;
        }
        // Read the file back to make sure the stored copy verifies and matches the entry.
        UpdateManifest written = (UpdateManifest) this.readManifest(file, now).first;
        String expectedEtag = ((UpdateManifest) entry.first).etag;
        PriceFeedVerifier.require(
                "cache_readback", written.etag.equals(expectedEtag));
    }

    public final MentionMessage sync(Instant now)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // The current etag is sent as the conditional value; it is null when nothing has been
        // loaded.
        MentionMessage cached = this.current;
        String requestEtag = cached == null ? null : ((UpdateManifest) cached.first).etag;
        TintedImageTarget response =
                this.manager.fetchBytes("/api/v1/channels/internal/prices/sync-v3", 131072, requestEtag);
        String responseEtag = (String) response.target;
        int statusCode = response.position;
        boolean isSuccessfulOrNotModified = false;
        // A 304 is accepted only when current exists, is at or above the highest revision, and its
        // etag matches the response etag. Current is then returned unchanged.
        if (statusCode == 304) {
            boolean canRevalidate = false;
            MentionMessage cached2 = this.current;
            if (cached2 != null) {
                UpdateManifest known = (UpdateManifest) cached2.first;
                if (known.revision >= this.highestRevision && known.etag.equals(responseEtag)) {
                    canRevalidate = true;
                }
            }
            PriceFeedVerifier.require("unexpected_304", canRevalidate);
            return this.current;
        }
        // Any status other than 200 or 304 fails here.
        PriceFeedVerifier.require(
                "manifest_http", statusCode == 200);
        UpdateManifest update =
                PriceFeedVerifier.parseDeliveryManifest((byte[]) response.request, now);
        // The manifest's etag must equal the etag returned with the response.
        PriceFeedVerifier.require(
                "etag_mismatch", update.etag.equals(responseEtag));
        // Example with highestRevision 12: revision 11 fails here, 12 passes only with the same
        // etag, and 13 goes on to a download.
        PriceFeedVerifier.require(
                "revision_rollback", update.revision >= this.highestRevision);
        // The same revision must never come back with a different etag.
        PriceFeedVerifier.require(
                "revision_reused",
                update.revision != this.highestRevision
                        || this.currentEtag == null
                        || update.etag.equals(this.currentEtag));
        // If current already has this revision and the same etag, the download is skipped and
        // current is returned.
        MentionMessage cached3 = this.current;
        if (cached3 != null && ((UpdateManifest) cached3.first).revision == update.revision) {
            PriceFeedVerifier.require(
                    "revision_reused",
                    ((UpdateManifest) cached3.first).etag.equals(update.etag));
            return this.current;
        }
        TintedImageTarget packageResponse =
                this.manager.fetchBytes(update.downloadUrl, update.sizeBytes, null);
        if (packageResponse.position == 200) {
            isSuccessfulOrNotModified = true;
        }
        PriceFeedVerifier.require("package_http", isSuccessfulOrNotModified);
        MentionMessage next =
                PriceFeedVerifier.validatePackage(
                        update, (byte[]) packageResponse.request, this.current, now);
        // Previous is written before active, and the in-memory fields change only after both
        // writes and readbacks succeed. A failure leaves current and the revision markers
        // unchanged.
        MentionMessage previous = this.current;
        if (previous != null) {
            this.writeManifest(this.previousFile, previous, now);
        }
        this.writeManifest(this.activeFile, next, now);
        this.current = next;
        this.highestRevision = update.revision;
        this.currentEtag = update.etag;
        return next;
    }
}
