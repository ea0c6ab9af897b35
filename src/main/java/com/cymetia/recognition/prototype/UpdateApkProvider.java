/*
 * Serves cached, pre-verified update APKs as read-only content. Both query and openFile first call
 * resolveVerifiedFile. It accepts only a path of 64 lowercase hex characters plus ".apk", and the
 * file must already exist under the cache's verified-updates directory. query reports a fixed
 * display name and the file's size. openFile opens the file that ApiClient.loadVerifiedApk returns
 * for the hash. All writes are unsupported.
 */
package com.cymetia.recognition.prototype;

import app.core.ApiClient;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            // Any resolution failure yields a null cursor instead of an exception.
            File file = resolveVerifiedFile(uri);
            MatrixCursor cursor = new MatrixCursor(new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            });
            cursor.addRow(new Object[] { "ExampleApp-Android-update.apk",
                    file.length() });
            return cursor;
        } catch (FileNotFoundException error) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes; "w", "rw" and similar are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("read_only");
        try {
            // Called only for its checks; the descriptor is opened on the file ApiClient returns,
            // not this one.
            resolveVerifiedFile(uri);
            return ParcelFileDescriptor.open(
                    new ApiClient(getContext()).loadVerifiedApk(uri.getLastPathSegment().substring(0, 64)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception error) {
            // Every failure, including those from ApiClient, becomes this one
            // FileNotFoundException.
            throw new FileNotFoundException("update_verification_failed");
        }
    }

    @Override
    public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    public final File resolveVerifiedFile(Uri uri) throws FileNotFoundException {
        // matches() needs the whole path to fit, so an uppercase digit, a subdirectory or a
        // shorter name fails.
        if (getContext() == null || uri.getPath() == null
                || !uri.getPath().matches("/[0-9a-f]{64}\\.apk")
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new FileNotFoundException("not_found");
        }
        // The checked segment holds no slash or dots beyond ".apk", so the file stays inside
        // verified-updates.
        File file = new File(getContext().getCacheDir(),
                "verified-updates/" + uri.getLastPathSegment());
        if (!file.isFile()) throw new FileNotFoundException("not_found");
        return file;
    }
}
