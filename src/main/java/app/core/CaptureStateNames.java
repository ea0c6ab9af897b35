/*
 * Static helpers of several sorts. There are small arithmetic and string-building shortcuts, and
 * builders for internal ML Kit option objects that take an integer mode. There are map-put
 * helpers, an OpenCV Mat-to-list unpacker, and mappings between phase or kind names and integer
 * codes. The largest piece is fetchReference, an HTTPS download that follows redirects by hand and
 * limits origin, size, time and cancellation. The methods share no state, so any of them can be
 * called on its own and in any order.
 */
package app.core;

import builders.DescriptorBuilder;
import descriptors.Descriptor;

import com.google.android.gms.internal.mlkit_common.zzay;
import com.google.android.gms.internal.mlkit_common.zzbc;
import com.google.android.gms.internal.mlkit_vision_common.zzae;
import com.google.android.gms.internal.mlkit_vision_common.zzai;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbtk;
import com.google.android.gms.internal.mlkit_vision_text_common.zzct;
import com.google.android.gms.internal.mlkit_vision_text_common.zzcx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.utils.Converters;

public abstract class CaptureStateNames {
    /**
     * Returns zbtk.zbD(value) plus first and second in int arithmetic, so a large sum wraps
     * instead of failing.
     */
    public static int sumInts(int value, int first, int second) {
        return zbtk.zbD(value) + first + second;
    }

    /**
     * Computes first + factor*multiplier + second in long arithmetic; for example (3, 4, 1, 2)
     * gives 1 + 12 + 2 = 15.
     */
    public static long sumLongs(long factor, long multiplier, long first, long second) {
        return first + (factor * multiplier) + second;
    }

    /**
     * Creates a new zzay builder, sets its mode and returns what it builds.
     */
    public static zzbc buildOptions(int mode) {
        zzay builder = new zzay();
        builder.zza(mode);
        return builder.zzb();
    }

    /**
     * Changes target in place, storing value under key's annotation type. It then returns an
     * object built the same way as in buildOptions.
     */
    public static zzbc putAndBuild(zzbc key, HashMap target, zzbc value, HashMap source, int mode) {
        target.put(key.annotationType(), value);
        Collections.unmodifiableMap(new HashMap(source));
        zzay builder = new zzay();
        builder.zza(mode);
        return builder.zzb();
    }

    /**
     * Same pattern as buildOptions, using the zzae builder.
     */
    public static zzai buildVisionOptions(int mode) {
        zzae builder = new zzae();
        builder.zza(mode);
        return builder.zzb();
    }

    /**
     * Same pattern as buildOptions, using the zzct builder.
     */
    public static zzcx buildTextOptions(int mode) {
        zzct builder = new zzct();
        builder.zza(mode);
        return builder.zzb();
    }

    /**
     * Text variant of putAndBuild: target gains value under key's annotation type, and a
     * zzct-built object is returned.
     */
    public static zzcx putAndBuildText(zzcx key, HashMap target, zzcx value, HashMap source, int mode) {
        target.put(key.annotationType(), value);
        Collections.unmodifiableMap(new HashMap(source));
        zzct builder = new zzct();
        builder.zza(mode);
        return builder.zzb();
    }

    /**
     * Appends the decimal form of value to prefix; for example (7, "v") gives "v7". A null prefix
     * makes the StringBuilder constructor throw NullPointerException.
     */
    public static String concatIntSuffix(int value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    /**
     * For example ("a", 3, "b") gives "a3b".
     */
    public static String concatIntBetween(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    public static String concatClassName(String prefix, Class cls, String suffix) {
        // The Class is appended through its toString, so the middle reads as "class" or
        // "interface" followed by the name.
        return new StringBuilder(prefix).append(cls).append(suffix).toString();
    }

    /**
     * A null first throws NullPointerException in the StringBuilder constructor. A null second or
     * third is appended as the text "null".
     */
    public static String concatStrings(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    /**
     * Mutates sb and returns its whole contents, not only the added part. The number appended
     * after separator is the channel count taken from the OpenCV type, for example 3 for CV_8UC3.
     */
    public static String appendChannels(StringBuilder sb, int value, String separator, int type, String suffix) {
        sb.append(value);
        sb.append(separator);
        sb.append(CvType.channels(type));
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * The copy is taken first, so later changes to map do not show through the returned view.
     */
    public static Map unmodifiableCopy(HashMap map) {
        return Collections.unmodifiableMap(new HashMap(map));
    }

    /**
     * Attaches the mode-set object to result as a property before building, so the built
     * descriptor contains it.
     */
    public static Descriptor buildResult(int mode, DescriptorBuilder result) {
        zzay builder = new zzay();
        builder.zza(mode);
        result.withProperty(builder.zzb());
        return result.build();
    }

    /**
     * Only target is changed; value is stored under key's annotation type.
     */
    public static void putAnnotation(zzbc key, HashMap target, zzbc value, HashMap source) {
        target.put(key.annotationType(), value);
        Collections.unmodifiableMap(new HashMap(source));
    }

    public static void putTextAnnotation(zzcx key, HashMap target, zzcx value, HashMap source) {
        target.put(key.annotationType(), value);
        Collections.unmodifiableMap(new HashMap(source));
    }

    /**
     * Each Mat is released right after its contents go into its list, so neither Mat may be used
     * by the caller afterwards.
     */
    public static void releaseMats(Mat mat, List list, Mat mat2, List list2) {
        Converters.Mat_to_vector_Mat(mat, list);
        mat.release();
        Converters.Mat_to_vector_Mat(mat2, list2);
        mat2.release();
    }

    public static Descriptor buildTextResult(int mode, DescriptorBuilder result) {
        zzct builder = new zzct();
        builder.zza(mode);
        result.withProperty(builder.zzb());
        return result.build();
    }

    /**
     * Maps phase codes 1, 2 and 3 to WAIT, RUN and HOLD. Any other code throws.
     */
    public static String phaseName(int phase) {
        if (phase != 1) {
            if (phase != 2) {
                if (phase == 3) {
                    return "HOLD";
                }
                throw null;
            }
            return "RUN";
        }
        return "WAIT";
    }

    /**
     * Returns the body of an HTTPS page as bytes, or throws IOException with a short reason code.
     * Each hop must pass ApiUtil.isAllowedOrigin. One 20-second deadline covers all hops and the
     * body read. The body may not exceed 524288 bytes (512 KiB). requestCanceller is checked
     * before and after each blocking step.
     */
    public static byte[] fetchReference(String address, RequestCanceller requestCanceller) throws IOException, URISyntaxException {
        // Runs before any URI parsing or network access.
        AccountCheck.verifyReady();
        URI uri = new URI(address);
        // The deadline is 20,000,000,000 ns, which is 20 s, from now. It is shared by every hop
        // rather than reset for each one.
        long nanoTime = System.nanoTime() + 20000000000L;
        // Follows at most a few redirects by hand so each hop is checked against the allowed origins.
        for (int i = 0; i < 3; i++) {
            // Three iterations allow at most two followed redirects. A third redirect response in
            // a row ends the loop and reaches the redirect error below.
            requestCanceller.throwIfCancelled();
            // A URI outside the allowed origins throws the origin error, including one reached by
            // redirect.
            if (ApiUtil.isAllowedOrigin(uri)) {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) uri.toURL().openConnection();
                // Automatic redirects are off, so the loop sees each 3xx response and can vet its
                // Location before connecting.
                httpsURLConnection.setInstanceFollowRedirects(false);
                httpsURLConnection.setConnectTimeout(8000);
                httpsURLConnection.setReadTimeout(8000);
                httpsURLConnection.setUseCaches(false);
                httpsURLConnection.setRequestProperty("Accept", "text/html");
                // Asking for identity encoding matches the later check, which rejects any
                // compressed body.
                httpsURLConnection.setRequestProperty("Accept-Encoding", "identity");
                httpsURLConnection.setRequestProperty("User-Agent", "GameRecognitionAssistant/m1.3.3");
                // The cancellation check and the connection registration happen under the
                // canceller's monitor. Other synchronized code on the same object cannot run
                // between them.
                synchronized (requestCanceller) {
                    requestCanceller.throwIfCancelled();
                    requestCanceller.connection = httpsURLConnection;
                }
                try {
                    int responseCode = httpsURLConnection.getResponseCode();
                    requestCanceller.throwIfCancelled();
                    // The deadline is only compared once the response code has arrived. Before
                    // that, each connect or read is bounded only by its own 8-second timeout.
                    if (System.nanoTime() > nanoTime) {
                        throw new IOException("manufacture_reference_timeout");
                    }
                    if (responseCode >= 300 && responseCode < 400) {
                        String headerField = httpsURLConnection.getHeaderField("Location");
                        if (headerField == null) {
                            throw new IOException("manufacture_reference_redirect");
                        }
                        uri = uri.resolve(headerField);
                    } else if (responseCode != 200 || httpsURLConnection.getContentLengthLong() > 524288) {
                        throw new IOException("manufacture_reference_unavailable");
                    } else {
                        String contentEncoding = httpsURLConnection.getContentEncoding();
                        if (contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity")) {
                            throw new IOException("manufacture_reference_encoding");
                        }
                        InputStream inputStream = httpsURLConnection.getInputStream();
                        try {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            try {
                                byte[] buffer = new byte[8192];
                                while (true) {
                                    int read = inputStream.read(buffer);
                                    if (read != -1) {
                                        requestCanceller.throwIfCancelled();
                                        // Breaks when the next chunk would push the total past
                                        // 524288 bytes or the deadline has passed. The break leads
                                        // to the limit error, so a partial body is never returned.
                                        if (byteArrayOutputStream.size() + read > 524288 || System.nanoTime() > nanoTime) {
                                            break;
                                        }
                                        byteArrayOutputStream.write(buffer, 0, read);
                                    } else {
                                        // End of stream is the only path that returns data, after
                                        // both streams are closed.
                                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                                        byteArrayOutputStream.close();
                                        if (inputStream != null) {
                                            inputStream.close();
                                        }
                                        return byteArray;
                                    }
                                }
                                throw new IOException("manufacture_reference_limit");
                            } catch (Throwable error) {
                                try {
                                    byteArrayOutputStream.close();
                                } catch (Throwable closeError) {
                                    // A failure while closing is attached to the original error as
                                    // suppressed, so the first cause is what propagates.
                                    error.addSuppressed(closeError);
                                }
                                throw error;
                            }
                        } catch (Throwable error) {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Throwable closeError) {
                                    error.addSuppressed(closeError);
                                }
                            }
                            throw error;
                        }
                    }
                } finally {
                    // Runs on every exit from the hop, including redirects and errors. The
                    // connection is unregistered and disconnected before the next hop opens a new
                    // one.
                    requestCanceller.clearConnection(httpsURLConnection);
                    httpsURLConnection.disconnect();
                }
            } else {
                throw new IOException("manufacture_reference_origin");
            }
        }
        // Reached only when all three attempts were redirects.
        throw new IOException("manufacture_reference_redirect");
    }

    /**
     * Maps a phase name to its 1-based position in the order checked here; for example "BINDING"
     * gives 10. Matching is exact and case-sensitive. Unknown names throw
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static int parsePhase(String name) {
        if (name != null) {
            if (name.equals("IDLE")) {
                return 1;
            }
            if (name.equals("READY")) {
                return 2;
            }
            if (name.equals("EXPLAIN_COMPONENT")) {
                return 3;
            }
            if (name.equals("COMPONENT_SOURCE")) {
                return 4;
            }
            if (name.equals("COMPONENT_PREPARING")) {
                return 5;
            }
            if (name.equals("COMPONENT_INSTALL")) {
                return 6;
            }
            if (name.equals("EXPLAIN_ACCESSIBILITY")) {
                return 7;
            }
            if (name.equals("RECONNECT_ACCESSIBILITY")) {
                return 8;
            }
            if (name.equals("ACCESSIBILITY_SETTINGS")) {
                return 9;
            }
            if (name.equals("BINDING")) {
                return 10;
            }
            if (name.equals("OVERLAY_SETTINGS")) {
                return 11;
            }
            if (name.equals("NOTIFICATIONS")) {
                return 12;
            }
            if (name.equals("PROJECTION")) {
                return 13;
            }
            if (name.equals("STARTING")) {
                return 14;
            }
            throw new IllegalArgumentException("No enum constant com.cymetia.recognition.prototype.StartRequest.Phase.".concat(name));
        }
        throw new NullPointerException("Name is null");
    }

    /**
     * Maps Item, Weapon, Attachment and Ammunition to 1 to 4; for example "Weapon" gives 2.
     * Unknown names throw IllegalArgumentException, and null throws NullPointerException.
     */
    public static int parseKind(String name) {
        if (name != null) {
            if (name.equals("Item")) {
                return 1;
            }
            if (name.equals("Weapon")) {
                return 2;
            }
            if (name.equals("Attachment")) {
                return 3;
            }
            if (name.equals("Ammunition")) {
                return 4;
            }
            throw new IllegalArgumentException("No enum constant com.cymetia.recognition.prototype.WindowsItemDecisionPolicy.Kind.".concat(name));
        }
        throw new NullPointerException("Name is null");
    }
}
