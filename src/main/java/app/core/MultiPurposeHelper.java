/*
 * Holds three untyped slots and a kind tag, and the constructor used decides what the slots
 * contain and which methods may be called. Depending on that, it acts as an AES-GCM store that
 * writes a JSON object to a no-backup file using a key in the Android Keystore. It can also read
 * colors, drawables and fonts from a styled-attribute array, or track display and captured-content
 * sizes to choose the size to request. Other roles are comparing integer masks with OpenCV, and
 * writing events into SQLite tables or reading them back, with large payloads split across rows.
 * Methods cast the slots without checks, so calling one that does not match the construction
 * throws ClassCastException.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.xmlpull.v1.XmlPullParserException;

public final class MultiPurposeHelper implements J.f_2, O.b, T.b, S.e_2 {
    /**
     * The types of the three slots depend on the constructor. For the size tracker, primary is the
     * captured-content size, secondary the current requested size and tertiary the display size.
     */
    public Object primary;
    public Object secondary;
    public Object tertiary;
    /**
     * Selects the branch taken in apply and get. The secure-store constructor sets 1 and the
     * attribute constructor sets 12.
     */
    public final int kind;

    /**
     * The flag is ignored and all slots start null, which the size methods accept as no recorded
     * size yet.
     */
    public MultiPurposeHelper(final int kind, final boolean flag) {
        this.kind = kind;
    }

    public MultiPurposeHelper(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.primary = first;
        this.secondary = second;
        this.tertiary = third;
    }

    public MultiPurposeHelper(final int kind) {
        this.kind = kind;
        // Kind 10 leaves the switch and gets three int arrays of length 10. Every other kind
        // returns early with three empty Mats, which isSameMask uses as previous, current and
        // difference.
        switch (kind) {
            default:
                this.primary = new Mat();
                this.secondary = new Mat();
                this.tertiary = new Mat();
                return;
            case 10:
        }
        this.primary = new int[10];
        this.secondary = new int[10];
        this.tertiary = new int[10];
    }

    // Secure store: key alias in secondary, encrypted file in primary, additional authenticated data in tertiary.
    public MultiPurposeHelper(final Context context, final String namespace) {
        this.kind = 1;
        // Only 1 to 60 lowercase letters, digits or hyphens are accepted, so the namespace cannot
        // add path separators to the file name. For example "prefs-2" passes and "Prefs" throws.
        if (!namespace.matches("[a-z0-9-]{1,60}")) {
            throw new IllegalArgumentException("secure_namespace");
        }
        // For a package "p" and namespace "prefs", this gives the key alias "p.secure.prefs".
        final String str = context.getPackageName() + ".secure." + namespace;
        this.secondary = str;
        // The no-backup files directory is excluded from automatic backup, so the ciphertext is
        // not copied off the device without its keystore key.
        this.primary = new AtomicFile(new File(context.getNoBackupFilesDir(), CaptureStateNames.concatStrings("secure-", namespace, ".bin")));
        // Authenticating this data binds each file to its alias and format tag. A file moved to
        // another namespace fails GCM verification on load.
        this.tertiary = (str + ":v1").getBytes(StandardCharsets.UTF_8);
    }

    public MultiPurposeHelper(final Context context, final TypedArray attributes) {
        this.kind = 12;
        this.primary = context;
        this.secondary = attributes;
    }

    /**
     * The TypedArray is obtained with no default style resource. The caller must call
     * recycleAttributes once it has finished reading.
     */
    public static MultiPurposeHelper obtain(final Context context, final AttributeSet attributeSet, final int[] attrs, final int defStyleAttr) {
        return new MultiPurposeHelper(context, context.obtainStyledAttributes(attributeSet, attrs, defStyleAttr, 0));
    }

    /**
     * A null size gives a fixed placeholder label. Otherwise the size is printed as width x height
     * /r rotation, so (1080, 2400, 1) gives "1080x2400/r1".
     */
    public static String describeSize(final Triplet size) {
        if (size == null) {
            return "\u65e0\u8bb0\u5f55";
        }
        return size.first + "x" + size.second + "/r" + size.third;
    }

    public synchronized String describeState() {
        // The labels are followed by the display size, the captured size and the requested size.
        final StringBuilder builder = new StringBuilder("\u663e\u793a\u5668=").append(MultiPurposeHelper.describeSize((Triplet)this.tertiary)).append("\uff1b\u91c7\u96c6\u5185\u5bb9=").append(MultiPurposeHelper.describeSize((Triplet)this.primary)).append("\uff1b\u5f53\u524d\u8bf7\u6c42=").append(MultiPurposeHelper.describeSize((Triplet)this.secondary)).append("\uff1b\u5c3a\u5bf8\u6765\u6e90=");
        final Triplet captured = (Triplet)this.primary;
        // The final part names the source of the request: captured content when the captured size
        // equals the requested one, and the display otherwise.
        return builder.append(captured != null && captured.equalsValues((Triplet)this.secondary) ? "\u91c7\u96c6\u5185\u5bb9\u56de\u8c03" : "\u663e\u793a\u5668").toString();
    }

    public static boolean isValidSize(final int width, final int height, final int rotation) {
        // Each side must be between 1 and 16384, and rotation between 0 and 3. For example, (0,
        // 720, 0) and (1080, 2400, 4) are both rejected.
        return width > 0 && height > 0 && width <= 16384 && height <= 16384 && rotation >= 0 && rotation <= 3;
    }

    // Records the display size and returns the new requested size, or null when it is invalid or unchanged.
    // The captured content size wins over the display size while its rotation matches.
    public synchronized Triplet updateDisplaySize(final int width, final int height, final int rotation) {
        final boolean valid = MultiPurposeHelper.isValidSize(width, height, rotation);
        Triplet changed = null;
        // Invalid input returns before any slot is written, so the display size stays as it was.
        if (!valid) {
            return null;
        }
        Triplet size = new Triplet(width, height, rotation);
        this.tertiary = size;
        final Triplet captured = (Triplet)this.primary;
        // Suppose the captured size is 1920x1080 with rotation 0. A display of 1080x2400 with
        // rotation 0 then requests 1920x1080, while a display with rotation 1 requests 1080x2400
        // itself.
        if (captured != null && captured.third == rotation) {
            size = captured;
        }
        // A value is returned only when the request changes, so repeated identical display sizes
        // return null.
        if (!size.equalsValues((Triplet)this.secondary)) {
            this.secondary = size;
            changed = size;
        }
        return changed;
    }

    @Override
    public Object apply(Object argument) {
        // Kind 8 reads events out of a cursor. Every other kind inserts the event held in tertiary
        // into the store held in primary; d builds these with kind 9.
        switch (this.kind) {
            default: {
                final SQLiteDatabase database = (SQLiteDatabase)argument;
                final J.b defaultEncoding = S.g_2.e;
                final S.g_2 store = (S.g_2)this.primary;
                final long pageCount = store.a().compileStatement("PRAGMA page_count").simpleQueryForLong();
                // The database size is page_size times page_count, for example 4096 × 2500 =
                // 10,240,000 bytes. At or above the limit in config.a, -1 is returned and nothing
                // is written.
                final long databaseSize = store.a().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount;
                final S.a_2 config = store.d;
                if (databaseSize >= config.a) {
                    return -1L;
                }
                final M.c_2 transportContext = (M.c_2)this.secondary;
                // An existing context row is reused. Otherwise a new row is inserted with
                // next_request_ms 0, and with extras Base64-encoded using default flags when
                // present.
                final Long existingId = S.g_2.b(database, transportContext);
                final long contextId;
                if (existingId != null) {
                    contextId = existingId;
                }
                else {
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("backend_name", transportContext.a);
                    contentValues.put("priority", Integer.valueOf(V.a_2.a(transportContext.c)));
                    contentValues.put("next_request_ms", Integer.valueOf(0));
                    final byte[] extras = transportContext.b;
                    if (extras != null) {
                        contentValues.put("extras", Base64.encodeToString(extras, 0));
                    }
                    contextId = database.insert("transport_contexts", (String)null, contentValues);
                }
                final M.b event = (M.b)this.tertiary;
                final M.f_2 encodedPayload = event.c;
                final byte[] payload = encodedPayload.b;
                final int length = payload.length;
                final int maxBlobSize = config.e;
                boolean inline;
                // The payload is inline when its length is at most config.e. Otherwise the events
                // row gets an empty payload and the bytes go to event_payloads.
                if (length <= maxBlobSize) {
                    inline = true;
                }
                else {
                    inline = false;
                }
                final ContentValues contentValues2 = new ContentValues();
                contentValues2.put("context_id", Long.valueOf(contextId));
                contentValues2.put("transport_name", event.a);
                contentValues2.put("timestamp_ms", Long.valueOf(event.d));
                contentValues2.put("uptime_ms", Long.valueOf(event.e));
                contentValues2.put("payload_encoding", encodedPayload.a.a);
                contentValues2.put("code", event.b);
                contentValues2.put("num_attempts", Integer.valueOf(0));
                contentValues2.put("inline", Boolean.valueOf(inline));
                contentValues2.put("payload", inline ? payload : new byte[0]);
                final long insert2 = database.insert("events", (String)null, contentValues2);
                if (!inline) {
                    // Payloads over the blob limit are stored in numbered chunks.
                    final int chunkCount = (int)Math.ceil((double)payload.length / maxBlobSize);
                    for (int i = 1; i <= chunkCount; ++i) {
                        final byte[] copy = Arrays.copyOfRange(payload, (i - 1) * maxBlobSize, Math.min(i * maxBlobSize, payload.length));
                        final ContentValues chunkValues = new ContentValues();
                        chunkValues.put("event_id", Long.valueOf(insert2));
                        chunkValues.put("sequence_num", Integer.valueOf(i));
                        chunkValues.put("bytes", copy);
                        database.insert("event_payloads", (String)null, chunkValues);
                    }
                }
                // Each metadata entry becomes its own row keyed by the new event id.
                for (final Object item : Collections.unmodifiableMap(event.f).entrySet()) {
                    final Map.Entry entry = (Map.Entry)item;
                    final ContentValues metadataValues = new ContentValues();
                    metadataValues.put("event_id", Long.valueOf(insert2));
                    metadataValues.put("name", (String)entry.getKey());
                    metadataValues.put("value", (String)entry.getValue());
                    database.insert("event_metadata", (String)null, metadataValues);
                }
                // Returns the new events row id.
                return insert2;
            }
            case 8: {
                final Cursor cursor = (Cursor)argument;
                final J.b defaultEncoding = S.g_2.e;
                // The columns are read by position: 0 id, 1 transport_name, 2 timestamp, 3 uptime,
                // 4 encoding, 5 inline payload, 6 code and 7 inline flag. The caller's query must
                // select them in this order.
                while (cursor.moveToNext()) {
                    final long eventId = cursor.getLong(0);
                    final boolean inline = cursor.getInt(7) != 0;
                    final M.a_2 builder = new M.a_2();
                    builder.f = new HashMap<>();
                    final String transportName = cursor.getString(1);
                    if (transportName == null) {
                        throw new NullPointerException("Null transportName");
                    }
                    builder.a = transportName;
                    builder.d = cursor.getLong(2);
                    builder.e_3 = cursor.getLong(3);
                    if (inline) {
                        final String encodingName = cursor.getString(4);
                        // A null encoding column falls back to the default encoding S.g_2.e.
                        final J.b encoding = encodingName == null ? S.g_2.e : new J.b(encodingName);
                        final byte[] blob = cursor.getBlob(5);
                        builder.c = new M.f_2(encoding, blob);
                    }
                    else {
                        final String encodingName = cursor.getString(4);
                        final J.b encoding = encodingName == null ? S.g_2.e : new J.b(encodingName);
                        // Ordering by sequence_num restores the original order. The first pass
                        // sums the chunk lengths and the second copies the chunks into one array,
                        // so chunks of 1000, 1000 and 500 bytes rebuild 2500 bytes.
                        final Cursor payloadCursor = ((S.g_2)this.primary).a().query("event_payloads", new String[] { "bytes" }, "event_id = ?", new String[] { String.valueOf(eventId) }, null, null, "sequence_num");
                        final byte[] payload;
                        try {
                            final ArrayList<byte[]> chunks = new ArrayList<>();
                            int total = 0;
                            while (payloadCursor.moveToNext()) {
                                final byte[] chunk = payloadCursor.getBlob(0);
                                chunks.add(chunk);
                                total += chunk.length;
                            }
                            payload = new byte[total];
                            int offset = 0;
                            for (int i = 0; i < chunks.size(); i++) {
                                final byte[] chunk = chunks.get(i);
                                System.arraycopy(chunk, 0, payload, offset, chunk.length);
                                offset += chunk.length;
                            }
                        }
                        finally {
                            // The payload cursor is closed even if reading fails. The outer cursor
                            // is left to the caller.
                            payloadCursor.close();
                        }
                        builder.c = new M.f_2(encoding, payload);
                    }
                    // The code column may be null, and in that case the builder's code stays
                    // unset.
                    if (!cursor.isNull(6)) {
                        builder.b = cursor.getInt(6);
                    }
                    final M.b event = builder.c();
                    final M.c_2 transportContext = (M.c_2)this.tertiary;
                    ((ArrayList)this.secondary).add(new S.b(eventId, transportContext, event));
                }
                return null;
            }
        }
    }

    public ColorStateList getColorStateList(final int n) {
        // A resource id that k0.e_2.p resolves to a list wins. An id of 0 or a null lookup falls
        // back to the TypedArray, which also handles literal color values.
        if (((TypedArray)this.secondary).hasValue(n)) {
            final int resourceId = ((TypedArray)this.secondary).getResourceId(n, 0);
            if (resourceId != 0) {
                final ColorStateList list = k0.e_2.p((Context)this.primary, resourceId);
                if (list != null) {
                    return list;
                }
            }
        }
        return ((TypedArray)this.secondary).getColorStateList(n);
    }

    public Drawable getDrawable(final int n) {
        if (((TypedArray)this.secondary).hasValue(n)) {
            final int resourceId = ((TypedArray)this.secondary).getResourceId(n, 0);
            // Unlike getColorStateList, a nonzero id returns whatever k0.e_2.r gives, with no
            // fallback when that result is null.
            if (resourceId != 0) {
                return k0.e_2.r((Context)this.primary, resourceId);
            }
        }
        return ((TypedArray)this.secondary).getDrawable(n);
    }

    @Override
    public Object d() {
        final Q.b runtime = (Q.b)this.primary;
        final S.g_2 store = (S.g_2)runtime.d;
        // The getClass calls here and on the stored Long only force a NullPointerException when
        // the value is null.
        store.getClass();
        final M.c_2 transportContext = (M.c_2)this.secondary;
        final M.b event = (M.b)this.tertiary;
        Log.d("TransportRuntime.".concat("SQLiteEventStore"), "Storing event with priority=" + transportContext.c + ", name=" + event.a + " for destination " + transportContext.a);
        ((Long)store.c(new MultiPurposeHelper(store, transportContext, event, 9))).getClass();
        // This runs only after the store call has returned normally.
        runtime.a.a(transportContext, 1, false);
        return null;
    }

    public Typeface getFont(final int n, final int style, final e.t_2 callback) {
        // Returns null when the attribute has no resource id or the context is restricted.
        final int resourceId = ((TypedArray)this.secondary).getResourceId(n, 0);
        Typeface typeface = null;
        if (resourceId != 0) {
            // tertiary is created once and then reused as scratch space for resource lookups.
            if (this.tertiary == null) {
                this.tertiary = new TypedValue();
            }
            final TypedValue value = (TypedValue)this.tertiary;
            final ThreadLocal cache = l.l_2.a;
            final Context context = (Context)this.primary;
            if (!context.isRestricted()) {
                final Resources resources = context.getResources();
                resources.getValue(resourceId, value, true);
                final CharSequence path = value.string;
                if (path == null) {
                    throw new Resources.NotFoundException("Resource \"" + resources.getResourceName(resourceId) + "\" ("
                            + Integer.toHexString(resourceId) + ") is not a Font: " + value);
                }
                final String file = path.toString();
                // Paths outside res/ are not loaded: the callback's a() is called and null is
                // returned.
                if (!file.startsWith("res/")) {
                    callback.a();
                }
                else {
                    final int assetCookie = value.assetCookie;
                    // A cached typeface is returned at once, and it is also posted with the
                    // callback to the main looper.
                    final Typeface cached = (Typeface)m.f_2.b.a(m.f_2.d(resources, resourceId, file, assetCookie, style));
                    if (cached != null) {
                        new Handler(Looper.getMainLooper()).post(new TaskRunner(12, callback, cached));
                        typeface = cached;
                    }
                    else {
                        try {
                            // An XML resource is parsed as a font family and loaded through
                            // m.f_2.b. A missing font-family tag reports failure through
                            // callback.a() and returns null.
                            if (file.toLowerCase().endsWith(".xml")) {
                                final l.e_2 family = l.b.c(resources.getXml(resourceId), resources);
                                if (family == null) {
                                    Log.e("ResourcesCompat", "Failed to find font-family tag");
                                    callback.a();
                                    return typeface;
                                }
                                return m.f_2.b(context, family, resources, resourceId, file, value.assetCookie, style, callback);
                            }
                            // Any other file is created directly, and success is posted to the
                            // main thread the same way as a cache hit.
                            final Typeface created = m.f_2.c(resources, resourceId, file, value.assetCookie, style);
                            if (created != null) {
                                new Handler(Looper.getMainLooper()).post(new TaskRunner(12, callback, created));
                            }
                            else {
                                callback.a();
                            }
                            return created;
                        }
                        catch (XmlPullParserException ex) {
                            Log.e("ResourcesCompat", "Failed to parse xml resource ".concat(file), ex);
                        }
                        catch (IOException ex) {
                            Log.e("ResourcesCompat", "Failed to read xml resource ".concat(file), ex);
                        }
                        // Parse and read errors are logged, then reported through callback.a(),
                        // and null is returned.
                        callback.a();
                    }
                }
                return typeface;
            }
        }
        return null;
    }

    public M.j_2 createEncoder(final J.b encoding, final J.e_2 transformer) {
        // Only encodings in the set held in primary are accepted. Any other encoding throws
        // IllegalArgumentException, which lists the supported ones.
        if (((Set)this.primary).contains(encoding)) {
            return new M.j_2((M.c_2)this.secondary, encoding, transformer, (M.k_2)this.tertiary);
        }
        throw new IllegalArgumentException(String.format("%s is not supported byt this factory. Supported encodings are: %s.", encoding, this.primary));
    }

    public SecretKey getSecretKey(final boolean create) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load((KeyStore.LoadStoreParameter)null);
        final String alias = (String)this.secondary;
        // With create false, a missing alias throws instead of generating a key. A new key could
        // not decrypt a file written under the old one.
        if (!keyStore.containsAlias(alias)) {
            if (!create) {
                throw new IOException("secure_key_missing");
            }
            final KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Randomized encryption is required, so the cipher must pick its own IV.
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(256).setBlockModes(new String[] { "GCM" }).setEncryptionPaddings(new String[] { "NoPadding" }).setRandomizedEncryptionRequired(true).build());
            generator.generateKey();
        }
        // A null password is passed because keystore-backed keys take none.
        return (SecretKey)keyStore.getKey(alias, (char[])null);
    }

    @Override
    public Object get() {
        // Each call builds a new object. Kind 5 builds M.k_2 from two new clocks and three
        // provided parts, and any other kind builds R.d_2 from a context, an event store and a
        // config.
        switch (this.kind) {
            default: {
                final Context context = (Context)((O.c_2)this.primary).a;
                final S.c_2 eventStore = (S.c_2)((A0.a_2)this.secondary).get();
                final R.b config = (R.b)((Y.g_2)this.tertiary).get();
                return new R.d_2(context, eventStore, config);
            }
            case 5: {
                final Y.g_2 wallClock = new Y.g_2(13, false);
                final Y.g_2 uptimeClock = new Y.g_2(12, false);
                final Q.c_2 scheduler = (Q.c_2)((ManufactureCatalog)this.primary).get();
                final R.i_2 uploader = (R.i_2)((M.a_2)this.secondary).get();
                final R.j_2 workInitializer = (R.j_2)((MentionMessage)this.tertiary).get();
                return new M.k_2(wallClock, uptimeClock, scheduler, uploader, workInitializer);
            }
        }
    }

    public boolean isSameMask(final int width, final int height, final int[] mask) {
        ((Mat)this.secondary).create(height, width, CvType.CV_32SC1);
        ((Mat)this.secondary).put(0, 0, mask);
        // This method never writes primary, so the previous mask is whatever the caller last
        // stored there. An empty previous mask or a different size returns false.
        if (!((Mat)this.primary).empty()) {
            if (((Mat)this.primary).cols() != width || ((Mat)this.primary).rows() != height) {
                return false;
            }
            final Mat previous = (Mat)this.primary;
            final Mat current = (Mat)this.secondary;
            final Mat difference = (Mat)this.tertiary;
            // A zero count of unequal elements means every element matches.
            Core.compare(previous, current, difference, Core.CMP_NE);
            if (Core.countNonZero(difference) == 0) {
                return true;
            }
        }
        return false;
    }

    public JSONObject loadEncrypted() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (this) {
            // Returns null only when neither the file nor the backup copy that AtomicFile keeps
            // with a .bak suffix exists.
            if (!((AtomicFile) this.primary).getBaseFile().exists() && !new File(((AtomicFile) this.primary).getBaseFile().getPath() + ".bak").exists()) {
                return null;
            }
            final InputStream input = ((AtomicFile) this.primary).openRead();
            final byte[] data;
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[4096];
                    while (true) {
                        final int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        // The cap is 1,048,640 bytes, which is 64 bytes above the 1 MiB plaintext
                        // limit. It covers the 29 bytes of version, IV and tag that saveEncrypted
                        // adds, so larger files are rejected before decryption.
                        if (byteArrayOutputStream.size() + read > 1048640) {
                            throw new IOException("secure_size");
                        }
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                    data = byteArrayOutputStream.toByteArray();
                }
                catch (Throwable t) {
                    try {
                        byteArrayOutputStream.close();
                    }
                    catch (Throwable t2) {
                        t.addSuppressed(t2);
                    }
                    // These handlers close the streams and rethrow the first error, attaching any
                    // failure from close as a suppressed exception.
                    throw t;
                }
                byteArrayOutputStream.close();
            }
            catch (Throwable t) {
                if (input != null) {
                    try {
                        input.close();
                    }
                    catch (Throwable t2) {
                        t.addSuppressed(t2);
                    }
                }
                throw t;
            }
            input.close();
            // Layout: version byte 1, 12-byte IV, then the GCM ciphertext.
            if (data.length < 30 || data[0] != 1) {
                throw new IOException("secure_format");
            }
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is bytes 1 to 12 and the tag is 128 bits. A
            // wrong key, wrong AAD or changed byte makes doFinal throw.
            cipher.init(2, this.getSecretKey(false), new GCMParameterSpec(128, data, 1, 12));
            cipher.updateAAD((byte[]) this.tertiary);
            final byte[] plain = cipher.doFinal(data, 13, data.length - 13);
            try {
                return new JSONObject(new String(plain, StandardCharsets.UTF_8));
            }
            finally {
                // The decrypted bytes are zeroed even if JSON parsing throws.
                Arrays.fill(plain, (byte)0);
            }
        }
    }

    /**
     * The TypedArray must not be read after this call, so it should be called only once.
     */
    public void recycleAttributes() {
        ((TypedArray)this.secondary).recycle();
    }

    public synchronized void saveEncrypted(final JSONObject jsonObject) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final byte[] bytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream stream = null;
        try {
            // Plaintext over 1 MiB is rejected before encryption, which keeps the file within the
            // limit loadEncrypted reads.
            if (bytes.length > 1048576) {
                throw new IOException("secure_size");
            }
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is Cipher.ENCRYPT_MODE. No IV is supplied because the key requires randomized
            // encryption, and the cipher's IV is checked to be 12 bytes to match the fixed layout
            // the loader expects.
            cipher.init(1, this.getSecretKey(true));
            cipher.updateAAD((byte[]) this.tertiary);
            final byte[] iv = cipher.getIV();
            if (iv.length != 12) {
                throw new IOException("secure_iv");
            }
            final byte[] encrypted = cipher.doFinal(bytes);
            // The write order of version, IV and ciphertext matches the offsets loadEncrypted
            // reads. finishWrite replaces the file only after every byte is written.
            stream = ((AtomicFile) this.primary).startWrite();
            stream.write(1);
            stream.write(iv);
            stream.write(encrypted);
            ((AtomicFile) this.primary).finishWrite(stream);
        }
        catch (Throwable t) {
            // On any failure the plaintext copy is zeroed and failWrite discards the partial
            // write, so the previous file stays intact.
            Arrays.fill(bytes, (byte)0);
            if (stream != null) {
                ((AtomicFile) this.primary).failWrite(stream);
            }
            throw t;
        }
        Arrays.fill(bytes, (byte)0);
    }
}
