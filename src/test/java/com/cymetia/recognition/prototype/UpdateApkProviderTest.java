package com.cymetia.recognition.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.core.AccountCheck;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

/** The installer's view of a downloaded update: the provider serves only a file that passes verification again. */
@RunWith(RobolectricTestRunner.class)
public class UpdateApkProviderTest {
    private static final String AUTHORITY = "content://com.cymetia.recognition.prototype.updates/";

    @Test
    public void servesOnlyWhatPassesVerification() throws Exception {
        Robolectric.setupContentProvider(UpdateApkProvider.class, "com.cymetia.recognition.prototype.updates");
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        byte[] apk = "PK not really an apk".getBytes(StandardCharsets.UTF_8);
        String sha = AccountCheck.toHex(MessageDigest.getInstance("SHA-256").digest(apk));
        File dir = new File(context.getCacheDir(), "verified-updates");
        dir.mkdirs();
        Files.write(new File(dir, sha + ".apk").toPath(), apk);
        // A receipt that names this file but is not signed with the maker's key.
        JSONObject manifest = new JSONObject().put("schema_version", 1).put("platform", "android")
                .put("application_id", context.getPackageName()).put("version_code", 184).put("version", "m1.3.4")
                .put("size_bytes", apk.length).put("download_url", "https://api.pricefeed.example/u.apk")
                .put("sha256", sha).put("certificate_sha256", AccountCheck.SIGNER_CERTIFICATE_SHA256)
                .put("notes", "").put("min_sdk", 29).put("issued_at", "2026-01-01T00:00:00Z")
                .put("expires_at", "2099-01-01T00:00:00Z");
        Files.write(new File(dir, sha + ".json").toPath(), new JSONObject().put("algorithm", "RSA-SHA256")
                .put("manifest", manifest)
                .put("signature_base64", Base64.getEncoder().encodeToString(new byte[256])).toString()
                .getBytes(StandardCharsets.UTF_8));
        Uri uri = Uri.parse(AUTHORITY + sha + ".apk");

        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(apk.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        FileNotFoundException refused = assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "r"));
        assertEquals("update_verification_failed", refused.getMessage());
        // What the provider turned into that refusal: the receipt's signature is not the maker's.
        assertEquals("update_signature_invalid", assertThrows(IllegalArgumentException.class,
                () -> new app.core.ApiClient(context).loadVerifiedApk(sha)).getMessage());

        // Writing, other names and paths outside the directory are refused before any file is touched.
        assertEquals("read_only", assertThrows(FileNotFoundException.class,
                () -> resolver.openFileDescriptor(uri, "rw")).getMessage());
        assertNull(resolver.query(Uri.parse(AUTHORITY + sha.toUpperCase() + ".apk"), null, null, null, null));
        assertNull(resolver.query(Uri.parse(AUTHORITY + sha + ".json"), null, null, null, null));
        assertNull(resolver.query(Uri.parse(AUTHORITY + "..%2F" + sha + ".apk"), null, null, null, null));
        assertNull(resolver.query(Uri.parse(AUTHORITY + sha + ".apk?x=1"), null, null, null, null));
        assertNull(resolver.query(Uri.parse(AUTHORITY + "0".repeat(64) + ".apk"), null, null, null, null));
    }
}
