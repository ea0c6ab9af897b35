/*
 * Checks a signed price-delivery manifest and the gzip package it points to before either is used.
 * parseDeliveryManifest decodes the body with strict UTF-8 and the bounded JSON reader, then
 * checks the exact field sets. It verifies an Ed25519 signature over a canonical JSON form of the
 * manifest, then checks contract values and times. validatePackage matches package bytes to the
 * manifest, inflates and parses them, and checks every item against the manifest summary and the
 * previous snapshot. Each failed check becomes an IOException carrying a short code; the class
 * also holds feedback, news, signature-matching, font and text-deletion helpers.
 */
package price.feed;

import app.core.ApiClient2;
import app.core.CachedQuote;
import app.core.MentionMessage;
import app.core.PriceCatalog;
import app.core.Triplet;
import app.core.UpdateManifest;
import app.core.ValueSink;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import androidx.emoji2.text.r_2;

import com.google.android.libraries.vision.visionkit.pipeline.alt.a_2;

import common.BatchEditTarget;
import common.Ed25519PublicKey;
import common.ListenerHost;

import crypto.CryptoConfig;
import crypto.CryptoServices;

import executor.WrappedExecutor;

import inject.Provider;

import menu.MenuCallback;
import menu.MenuModel;

import modules.ModuleVersions;
import modules.VersionSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scheduling.ConfigValue;
import scheduling.Flag;
import scheduling.SchedulerConfig;

import signer.Ed25519Verifier;

import tasks.RegisterTask;

import transport.Priority;

/**
 * Implements four callback interfaces, mostly with fixed results; visibilityPolicy is set once by
 * a constructor and picks branches in get, currentTimeMillis and selectModule.
 */
public final class PriceFeedVerifier implements Provider, a_2, MenuCallback, VersionSource
{
    /**
     * Compared with the signature object's key_id in parseDeliveryManifest; any other id fails
     * with signing_key_untrusted.
     */
    private static final String SIGNING_KEY_ID = "price-ed25519-2026-09-03-01";
    private static final String SIGNING_KEY_PUBLIC_BASE64 = "oyezvC4urryQZtWG6Du63QKZDO7H7WOiOuylwsKzpN0=";
    /**
     * Lowercase hex SHA-256 of the decoded public key; parseDeliveryManifest recomputes it with
     * sha256Hex before verifying, so this and the key constant must change together.
     */
    private static final String SIGNING_KEY_PUBLIC_SHA256 = "29d0cc635b74b25c700c17cdf8ce8c3b3f31d9f2b5c39dd90d594644398714db";
    /**
     * Byte limit for the delivery body handed to parseJsonObject, that is 128 KiB.
     */
    private static final int MAX_DELIVERY_BODY_BYTES = 131072;
    /**
     * The root value is read at depth 0 and each nesting adds one, so up to 33 levels pass and the
     * next fails with json_depth.
     */
    private static final int MAX_JSON_DEPTH = 32;
    /**
     * Checked before each element is added, so an array of exactly 10,000 values passes and the
     * 10,001st fails with json_array_limit.
     */
    private static final int MAX_JSON_ARRAY_ITEMS = 10_000;
    /**
     * This and the next two limits apply only when readJsonValue runs with apiResponse true.
     */
    private static final int MAX_JSON_NUMBER_LENGTH = 128;
    private static final int MAX_JSON_NUMBER_DIGITS = 40;
    private static final int MAX_JSON_NUMBER_EXPONENT = 100;
    /**
     * Upper bound on the manifest item_count; the package must then hold exactly that many items.
     */
    private static final int MAX_ITEMS = 10_000;
    private static final int MAX_NEWS_ITEMS = 100;
    public static PriceFeedVerifier defaultInstance;
    public static PriceFeedVerifier fallbackInstance;
    /**
     * Read by get (8), currentTimeMillis (12) and selectModule (26); every other value takes the
     * default branch of each.
     */
    public final int visibilityPolicy;

    public PriceFeedVerifier(int visibilityPolicy)
    {
        this.visibilityPolicy = visibilityPolicy;
        switch (visibilityPolicy) {
            case 22:
                new ArrayList<>();
                new HashMap<>();
                return;
            case 28:
                new ConcurrentHashMap<>();
                return;
            default:
                new ThreadLocal<>();
                return;
        }
    }

    /**
     * get uses this form to build the scheduler instance with policy 13.
     */
    public PriceFeedVerifier(int visibilityPolicy, boolean marker)
    {
        this.visibilityPolicy = visibilityPolicy;
    }

    public PriceFeedVerifier(Object owner, int visibilityPolicy)
    {
        this.visibilityPolicy = visibilityPolicy;
    }

    /**
     * Fixes the policy at 19, which takes the default branch of get, currentTimeMillis and
     * selectModule.
     */
    public PriceFeedVerifier(ListenerHost host)
    {
        this.visibilityPolicy = 19;
        new CopyOnWriteArrayList<>();
    }

    /**
     * Checks the feedback request locally, posts it through ApiClient2.requestJson with the token,
     * and accepts the reply only if it echoes the submission_id with status "new" and carries a
     * parseable id and created_at.
     */
    public void submitFeedback(final String bearerToken, final JSONObject request) throws IOException, JSONException {
        // a token that is not blank is required
        if (bearerToken != null) for (int i=0,cp;i<bearerToken.length();i+=Character.charCount(cp)) if (!Character.isWhitespace((cp=bearerToken.codePointAt(i)))) {
            // Length is counted in code points after trimming, so five emoji that fill ten chars
            // count as 5 and pass the lower bound.
            final var message = request.getString("message").trim();
            final int length = message.codePointCount(0, message.length());
            if (length < 5 || length > 2_000) throw new IOException("invalid_feedback");
            // A malformed id throws IllegalArgumentException from UUID.fromString, which is
            // unchecked and does not become an IOException code.
            UUID.fromString(request.getString("submission_id"));
            final var response = ApiClient2.requestJson("/api/v1/feedback", bearerToken, request);
            UUID.fromString(response.getString("id"));
            if (!request.getString("submission_id").equals(response.getString("submission_id")) || !"new".equals(response.getString("status"))) {
                throw new IOException("unconfirmed_feedback");
            }
            // Only parsed so a reply with an unreadable created_at fails; the value is not kept.
            Instant.parse(response.getString("created_at"));
            return;
}
 // Reached when the token is null, empty or made only of whitespace code points.
 throw new IOException("login_required");
    }

    @Override
    public Object get() { switch (this.visibilityPolicy) {
  case 8: return new WrappedExecutor(Executors.newSingleThreadExecutor(), 0);
  default:
    PriceFeedVerifier persistedScheduler =
        new PriceFeedVerifier(13, false);
    Map<Priority, ConfigValue> periodicConfigs = new HashMap<>();
    Set<Flag> noFlags = Collections.emptySet();
    if (noFlags == null) {
      throw new NullPointerException("Null flags");
    }
    // 1000L * 60L * 60L * 24L is 86,400,000, one day in milliseconds; DEFAULT pairs it with
    // 30,000.
    periodicConfigs.put(Priority.DEFAULT, new ConfigValue(
        30_000L, 1000L * 60L * 60L * 24L, noFlags));
    if (noFlags == null) {
      throw new NullPointerException("Null flags");
    }
    periodicConfigs.put(Priority.HIGHEST, new ConfigValue(
        1000L, 1000L * 60L * 60L * 24L, noFlags));
    if (noFlags == null) {
      throw new NullPointerException("Null flags");
    }
    // Only VERY_LOW carries flags, requiring an unmetered network and an idle device, with one day
    // for both values.
    Set<Flag> idleFlags = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        Flag.NETWORK_UNMETERED, Flag.DEVICE_IDLE)));
    if (idleFlags == null) {
      throw new NullPointerException("Null flags");
    }
    periodicConfigs.put(Priority.VERY_LOW, new ConfigValue(
        1000L * 60L * 60L * 24L,
        1000L * 60L * 60L * 24L,
        idleFlags));

    // Three priorities are put, so this passes only while the Priority enum has at most three
    // values.
    if (periodicConfigs.keySet().size() < Priority.values().length) {
      throw new IllegalStateException("Not all priorities have been configured");
    }

    Map<Priority, Integer> priorityToJobIdMap = new HashMap<>();

    return new SchedulerConfig(persistedScheduler, periodicConfigs); } }

    /**
     * Only Integer or Long pass; decimals read as BigDecimal fail with json_integer, and a missing
     * key throws JSONException from get.
     */
    public static long requireLong(final String name, final JSONObject object) throws IOException, JSONException {
        final var value = object.get(name);
        require("json_integer", value instanceof Integer || value instanceof Long);
        return ((Number) value).longValue();
    }

    /**
     * A missing key throws JSONException; a present non-string value, including JSONObject.NULL,
     * fails with json_string.
     */
    public static String requireString(final String name, final JSONObject object) throws IOException, JSONException {
        final var value = object.get(name);
        require("json_string", value instanceof String);
        return (String) value;
    }

    /**
     * Requires the key set to be exactly expectedKeys: equal counts plus every expected key
     * present rules out extra keys, so {a,c} fails where a,b are expected.
     */
    public static void requireNoKeys(final JSONObject object, final String... expectedKeys) throws IOException {
        require("json_fields", object.length() == expectedKeys.length);

        for (final var expectedKey : expectedKeys) {
            require("json_fields", object.has(expectedKey));
        }
    }

    /**
     * The pattern admits only UTC times ending in Z or +00:00, with whole seconds and at most
     * seven fraction digits, before Instant.parse runs.
     */
    public static Instant requireTime(final String name, final JSONObject object) throws IOException, JSONException {
        final var value = requireString(name, object);
        require("utc_time", value.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,7})?(Z|\\+00:00)"));
        return Instant.parse(value);
    }

    /**
     * Accepts times after the epoch and at most 300 seconds past now; exactly now plus 300 seconds
     * still passes.
     */
    public static Instant requireUsableTime(final JSONObject object, final String name, final Instant now)
            throws IOException, JSONException {
        final var value = requireTime(name, object);
        require("future_observation",
                value.isAfter(Instant.EPOCH) && !value.isAfter(now.plusSeconds(300)));
        return value;
    }

    /**
     * Every check in this class reports through here, so the exception message is the short code
     * naming the failed rule.
     */
    public static void require(final String code, final boolean condition) throws IOException {
        if (!condition) {
            throw new IOException(code);
        }
    }

    /**
     * The Ed25519 signature is checked over these bytes, so any change to the output form would
     * make otherwise valid manifests fail signature_invalid.
     */
    public static byte[] canonicalJsonBytes(final JSONObject object) throws JSONException {
        final var builder = new StringBuilder();
        appendCanonicalJson(builder, object);
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes objects with keys sorted by String order and no whitespace, arrays in order, and
     * strings through appendCanonicalJsonString.
     */
    public static void appendCanonicalJson(final StringBuilder builder, final Object value)
            throws JSONException {
        if (value instanceof JSONObject object) {
            final var keys = new ArrayList<String>();
            object.keys().forEachRemaining(new ValueSink(keys, 0));
            Collections.sort(keys);
            builder.append('{');

            for (var index = 0; index < keys.size(); index++) {
                final var key = keys.get(index);

                if (index > 0) {
                    builder.append(',');
                }

                appendCanonicalJsonString(builder, key);
                builder.append(':');
                appendCanonicalJson(builder, object.get(key));
            }

            builder.append('}');
        } else if (value instanceof JSONArray array) {
            builder.append('[');

            for (var index = 0; index < array.length(); index++) {
                if (index > 0) {
                    builder.append(',');
                }

                appendCanonicalJson(builder, array.get(index));
            }

            builder.append(']');
        } else if (value instanceof String string) {
            appendCanonicalJsonString(builder, string);
        } else {
            // Manifests are parsed with apiResponse false, so numbers arrive as Long and print as
            // plain digits; booleans print as true or false and JSONObject.NULL as null.
            builder.append(value);
        }
    }

    public static void appendCanonicalJsonString(final StringBuilder builder, final String value) {
        builder.append('"');

        for (var index = 0; index < value.length(); index++) {
            final var character = value.charAt(index);

            switch (character) {
                case '"', '\\' -> builder.append('\\').append(character);
                case '\b' -> builder.append("\\b");
                case '\f' -> builder.append("\\f");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                default -> {
                    if (character < 0x20) {
                        builder.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
                    } else {
                        builder.append(character);
                    }
                }
            }
        }

        builder.append('"');
    }

    /**
     * Checks a full or delta package reference: exact key set, gzip type, size from 1 to 2,097,152
     * bytes, 64 lowercase hex digest chars, and a download_url rebuilt from versionId and the
     * kind.
     */
    public static void validatePackageRef(final JSONObject package_, final String versionId, final long revision,
            final boolean delta) throws IOException, JSONException {
        if (delta) requireNoKeys(package_, "package_type", "download_url", "content_type", "compression", "size_bytes", "sha256", "base_revision");
        else requireNoKeys(package_, "package_type", "download_url", "content_type", "compression",
                "size_bytes", "sha256");
        final var kind = delta ? "delta" : "full";
        require("package_reference", kind.equals(requireString("package_type", package_)) && "application/gzip".equals(requireString("content_type", package_)) && "gzip".equals(requireString("compression", package_)) && requireLong("size_bytes", package_) > 0 && requireLong("size_bytes", package_) <= 2_097_152 && requireString("sha256", package_).matches("[0-9a-f]{64}") && ("/api/v1/prices/snapshots/" + versionId + "/packages/v3/" + kind).equals(requireString("download_url", package_)));
        if (delta) {
            final var base = requireLong("base_revision", package_);
            // The delta base must be an earlier revision; with revision 5 only bases 1 to 4 pass.
            require("delta_base", base > 0 && base < revision);
        }
    }

    @Override
    public void onCloseMenu(MenuModel menu, boolean allMenusClosing) {}

    @Override
    public int getLocalVersion(Context context, String moduleId) {
        return ModuleVersions.getLocalVersion(context, moduleId);
    }

    @Override
    public boolean onOpenSubMenu(MenuModel menu) {
        return false;
    }

    @Override
    public int getRemoteVersion(Context context, String moduleId, boolean forceStaging) {
        return ModuleVersions.getRemoteVersion(context, moduleId, forceStaging);
    }

    /**
     * Each initialize hook returns 1 without reading its arguments.
     */
    @Override
    public long initialize(byte[] __, long ___, long ____, long _____, long ______, long _______) { return 1L; }
  @Override
  public long initializeIsolationCallback() { return 1L; }
  @Override
  public long initializeResultsCallback() { return 1L; }
  @Override
  public long initializeFrameBufferReleaseCallback(long _finalizerPtr)  { return 1L; }
  @Override
  public long initializeFrameManager() { return 1L; }
  /**
   * Frame arguments are ignored; process, processYuvFrame and processBitmap all return the same
   * RegisterTask.getDefault() result.
   */
  @Override
  public  byte[] process(long __, long ___, long ____, byte[] _____, int ______, int _______, int ________, int _________) { return RegisterTask.getDefault().zbl(); }
  @Override
  public void close(long ____,long _____,long ______,long _______,long ________) { }
  @Override
  public byte[] processYuvFrame(
   long __,
   long ___,
   ByteBuffer ____,
   ByteBuffer _____,
   ByteBuffer ______,
   int _______,
   int ________,
   int _________,
   int __________,
   int ___________,
   int ____________
  ) { return RegisterTask.getDefault().zbl(); }
  @Override
  public byte[] processBitmap(long ___, long ____, Bitmap _____, int ______, int _______, int ________, int _________) { return RegisterTask.getDefault().zbl(); }
  @Override
  public void zba() {}
  @Override
  public boolean stop(long ____) { return true; }
  @Override
  public void waitUntilIdle(long __) {}
  /**
   * Policy 12 uses elapsedRealtime, milliseconds since boot that do not jump with wall-clock
   * changes; all other policies use the wall clock.
   */
  public long currentTimeMillis() { switch (visibilityPolicy) {
    
  case 12:
    return SystemClock.elapsedRealtime();
  default: return System.currentTimeMillis();
  }}
  @Override
  public void start(long ___) { }

    /**
     * Policy 26 tries the remote version first and the default tries local first; only the first
     * nonzero version is stored, with third set to 1 for remote or -1 for local. With local 3 and
     * remote 5, policy 26 gives second 5 and third 1, and the default gives first 3 and third -1.
     * When both are zero the Triplet keeps its initial values.
     */
    public Triplet selectModule(final Context context, final String moduleId, final VersionSource versions) {
        switch (visibilityPolicy) {
            case 26: {
                final var result = new Triplet();
                if ((result.second = versions.getRemoteVersion(context, moduleId, true)) != 0) {
                    result.third = 1;
                } else if ((result.first = versions.getLocalVersion(context, moduleId)) != 0) {
                    result.third = -1;
                }
                return result;
            }
            default: {
                final var result = new Triplet();
                if ((result.first = versions.getLocalVersion(context, moduleId)) != 0) {
                    result.third = -1;
                } else if ((result.second = versions.getRemoteVersion(context, moduleId, true)) != 0) {
                    result.third = 1;
                }
                return result;
            }
        }
    }

    /**
     * Accepts schema 1 with at most 100 items; ids and published_at that fail to parse throw
     * unchecked exceptions, not invalid_news.
     */
    public static void validateNews(final JSONObject news) throws IOException, JSONException {
        if (news.getInt("schema_version") != 1) throw new IOException("unsupported_news");
        final JSONArray items = news.getJSONArray("items");
        if (items.length() > MAX_NEWS_ITEMS) throw new IOException("too_many_news");
        for (int index = 0; index < items.length(); index++) {
            final JSONObject item = items.getJSONObject(index);
            UUID.fromString(item.getString("id"));
            // Title and content limits count UTF-16 chars, not code points.
            if (item.getInt("revision") < 1 || item.getString("title").length() > 500 || item.getString("content").length() > 100_000) throw new IOException("invalid_news");
            Instant.parse(item.getString("published_at"));
        }
    }

    /**
     * Returns the first approved entry, in array order, equal to the ChatCallback built from the
     * only signing certificate; null or multiple signatures give null.
     */
    public static final UpdateRelease matchSignature(final PackageInfo packageInfo, final UpdateRelease... approvedSignatures) {
        if (packageInfo.signatures != null) // Checking if the package is signed by more than one certificate.
        {
            if (packageInfo.signatures.length != 1) {
                Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
                return null;
            } else {
                final var certificateHash = new ChatCallback(packageInfo.signatures[0].toByteArray());

                for (var index = 0; index < approvedSignatures.length; index++) {
                    final var approved = approvedSignatures[index];
                    if (approved.equals(certificateHash)) return approved;
                }
            }
        }

        return null;
    }

    /**
     * Null packageInfo or missing signatures yield false before any matching is tried.
     */
    public static final boolean isTrustedPackage(final PackageInfo packageInfo) {
        final boolean isVendingOrGoogleSigned = packageInfo != null && ("com.android.vending".equals(packageInfo.packageName) || "com.google.android.gms".equals(packageInfo.packageName));
        final var applicationInfo = packageInfo != null ? packageInfo.applicationInfo : null;
        // the store and services packages may match every known signature only when installed as system apps
        final boolean mustBeSigned = !isVendingOrGoogleSigned || (applicationInfo != null && (applicationInfo.flags & 129) != 0);
        return packageInfo != null && packageInfo.signatures != null && (mustBeSigned ? matchSignature(packageInfo, KnownSignatures.trusted) : matchSignature(packageInfo, KnownSignatures.trusted[0])) != null;
    }

    /**
     * Masking with 0xff keeps negative bytes positive, so byte -1 prints as ff; the result is
     * always 64 lowercase hex chars.
     */
    public static String sha256Hex(final byte[] bytes) throws NoSuchAlgorithmException {
        final var builder = new StringBuilder();
        for (final var value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Needs at least one font in the family; ties keep the earlier font because only a strictly
     * smaller distance replaces it.
     */
    public static Font findClosestFont(final FontFamily family, final int style) {
        // bit 0 selects bold, bit 1 italic
        final var requested = new FontStyle((style & 1) != 0 ? 700 : 400, (style & 2) != 0 ? 1 : 0);
        var closest = family.getFont(0);
        var closestDistance = styleDistance(requested, closest.getStyle());
        for (var index = 1; index < family.getSize(); index++) {
            final var candidate = family.getFont(index);
            final var distance = styleDistance(requested, candidate.getStyle());
            if (distance < closestDistance) {
                closest = candidate;
                closestDistance = distance;
            }
        }
        return closest;
    }

    /**
     * Weight gap counts in whole hundreds plus 2 for a slant mismatch: requesting 700 upright
     * scores 400 italic as 3 + 2 = 5 and 600 upright as 1, while 650 gives 0 through integer
     * division.
     */
    public static int styleDistance(final FontStyle requested, final FontStyle candidate) {
        return Math.abs(requested.getWeight() - candidate.getWeight()) / 100 + (requested.getSlant() == candidate.getSlant() ? 0 : 2);
    }

    /**
     * Deletes only when at least one r_2 span intersects the computed range, and then widens the
     * deletion to whole spans; otherwise it returns false and leaves the text untouched.
     */
    public static boolean deleteSurroundingText(final BatchEditTarget inputConnection, final Editable editable,
            final int beforeLength, final int afterLength, final boolean inCodePoints) {
        if (editable == null || beforeLength < 0 || afterLength < 0) {
            return false;
        }
        final int selectionStart = Selection.getSelectionStart(editable);
        final int selectionEnd = Selection.getSelectionEnd(editable);
        // only a collapsed cursor is handled
        if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
            return false;
        }
        int start;
        int end;
        if (inCodePoints) {
            // walk back over beforeLength code points, failing on a broken surrogate pair
            start = -1;
            int remainingBefore = Math.max(beforeLength, 0);
            if (selectionStart >= 0 && selectionStart <= editable.length()) {
                int index = selectionStart;
                boolean waitingForHigh = false;
                while (true) {
                    // Trace: cursor at 3 in "a" followed by a surrogate pair at 1 and 2,
                    // beforeLength 1; the low surrogate at 2 sets waitingForHigh, the high at 1
                    // counts one, and start becomes 1.
                    if (remainingBefore == 0) {
                        start = index;
                        break;
                    }
                    index--;
                    if (index < 0) {
                        // Fewer code points than requested clamp to 0, but hitting the start
                        // midway through a pair fails.
                        start = waitingForHigh ? -1 : 0;
                        break;
                    }
                    final char character = editable.charAt(index);
                    if (waitingForHigh) {
                        if (!Character.isHighSurrogate(character)) {
                            // A low surrogate without its high partner leaves start at -1, so the
                            // call returns false.
                            break;
                        }
                        remainingBefore--;
                        waitingForHigh = false;
                    } else if (!Character.isSurrogate(character)) {
                        remainingBefore--;
                    } else if (Character.isHighSurrogate(character)) {
                        // A high surrogate met first means it was cut off from its low partner, so
                        // start stays -1.
                        break;
                    } else {
                        waitingForHigh = true;
                    }
                }
            }
            // walk forward over afterLength code points, failing on a broken surrogate pair
            end = -1;
            int remainingAfter = Math.max(afterLength, 0);
            final int length = editable.length();
            if (selectionEnd >= 0 && selectionEnd <= length) {
                int index = selectionEnd;
                boolean waitingForLow = false;
                while (true) {
                    if (remainingAfter == 0) {
                        end = index;
                        break;
                    }
                    if (index >= length) {
                        // Running past the end clamps to the length unless a pair is cut off,
                        // which leaves end at -1.
                        end = waitingForLow ? -1 : length;
                        break;
                    }
                    final char character = editable.charAt(index);
                    if (waitingForLow) {
                        if (!Character.isLowSurrogate(character)) {
                            break;
                        }
                        remainingAfter--;
                        index++;
                        waitingForLow = false;
                    } else if (!Character.isSurrogate(character)) {
                        remainingAfter--;
                        index++;
                    } else if (Character.isLowSurrogate(character)) {
                        break;
                    } else {
                        index++;
                        waitingForLow = true;
                    }
                }
            }
            if (start == -1 || end == -1) {
                return false;
            }
        } else {
            // Char mode clamps without looking at surrogates: selection 2 with beforeLength 5
            // gives start 0.
            start = Math.max(selectionStart - beforeLength, 0);
            end = Math.min(selectionEnd + afterLength, editable.length());
        }
        final r_2[] spans = editable.getSpans(start, end, r_2.class);
        if (spans != null && spans.length > 0) {
            // widen the range so that every touched span is removed whole
            for (final r_2 span : spans) {
                start = Math.min(editable.getSpanStart(span), start);
                end = Math.max(editable.getSpanEnd(span), end);
            }
            // Clamps the widened span bounds back into the text before deleting.
            final int deleteStart = Math.max(start, 0);
            final int deleteEnd = Math.min(end, editable.length());
            inputConnection.beginBatchEdit();
            editable.delete(deleteStart, deleteEnd);
            inputConnection.endBatchEdit();
            return true;
        }
        return false;
    }

    /**
     * Keeps at most 4,194,304 bytes; the check runs before each write, so exactly 4 MiB passes and
     * one byte more fails with body_too_large. The caller closes the input.
     */
    public static byte[] readBoundedBytes(final InputStream input) throws IOException {
        try (var output = new ByteArrayOutputStream()) {
            var buffer = new byte[8192];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) return output.toByteArray();
                require("body_too_large", output.size() + read <= 4_194_304);
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * Builds org.json values by recursion, one depth level per object or array, rejecting
     * duplicate field names that put would otherwise overwrite.
     */
    public static Object readJsonValue(final JsonReader reader, int depth, final boolean apiResponse) throws IOException, JSONException {
        require("json_depth", depth <= MAX_JSON_DEPTH);
        switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                final var object = new JSONObject();
                final var fields = new HashSet<String>();
                reader.beginObject();
                while (reader.hasNext()) {
                    final String name = reader.nextName();
                    require("json_duplicate_field", fields.add(name));
                    object.put(name, readJsonValue(reader, depth + 1, apiResponse));
                }
                reader.endObject();
                return object;
            }
            case BEGIN_ARRAY -> {
                final var array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    require("json_array_limit", array.length() < MAX_JSON_ARRAY_ITEMS);
                    array.put(readJsonValue(reader, depth + 1, apiResponse));
                }
                reader.endArray();
                return array;
            }
            case STRING -> {
                return reader.nextString();
            }
            case NUMBER -> {
                final var token = reader.nextString();
                if (apiResponse) {
                    // Only plain JSON number syntax up to 128 chars; forms such as a leading plus,
                    // a leading zero like 01, or a bare dot fail.
                    require("api_json_number", token.length() <= MAX_JSON_NUMBER_LENGTH
                            && token.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"));
                    // Whole numbers stay Long even in API mode, so requireLong still accepts them;
                    // a value beyond long range throws NumberFormatException.
                    if (token.matches("-?(0|[1-9][0-9]*)")) return Long.parseLong(token);
                    final var value = new BigDecimal(token);
                    require("api_json_number_limit", value.precision() <= MAX_JSON_NUMBER_DIGITS
                            && Math.abs((long) value.scale()) <= MAX_JSON_NUMBER_EXPONENT);
                    return value;
                } else {
                    // Outside API mode only integer literals pass, so "1.0" fails with
                    // json_integer.
                    require("json_integer", token.matches("-?(0|[1-9][0-9]*)"));
                    return Long.parseLong(token);
                }
            }
            case BOOLEAN -> {
                return reader.nextBoolean();
            }
            case NULL -> {
                reader.nextNull();
                // Returning JSONObject.NULL lets isNull tell an explicit null, such as a missing
                // delta package, apart from a value.
                return JSONObject.NULL;
            }
            default -> throw new IOException("json_token");
        }
    }

    /**
     * Empty or oversized input is refused first; malformed UTF-8 throws CharacterCodingException,
     * an IOException, before parsing starts.
     */
    public static JSONObject parseJsonObject(final byte[] bytes, final int maxBytes, final boolean apiResponse) throws IOException, JSONException {
        require("json_size", bytes.length > 0 && bytes.length <= maxBytes);
        final var body = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
        try (var reader = new JsonReader(new StringReader(body))) {
            reader.setLenient(false);
            final var value = readJsonValue(reader, 0, apiResponse);
            // The root must be an object with nothing after it, so trailing values are refused.
            require("json_root", value instanceof JSONObject && reader.peek() == JsonToken.END_DOCUMENT);
            return (JSONObject) value;
        }
    }

    /**
     * Checks run in order: delivery shape, key identity, public-key digest, signature over the
     * canonical manifest, then the contract and times; the signature covers the canonical
     * manifest, not the raw body.
     */
    public static UpdateManifest parseDeliveryManifest(final byte[] body, final Instant now)
            throws IOException, NoSuchAlgorithmException, JSONException {
        final var delivery = parseJsonObject(body, MAX_DELIVERY_BODY_BYTES, false);
        requireNoKeys(delivery, "state", "notice", "manifest", "signature");
        require("delivery_state", Arrays.asList("fresh", "partial", "stale").contains(requireString("state", delivery)));
        require("delivery_notice", requireString("notice", delivery).length() <= 2_000);
        final var manifest = delivery.getJSONObject("manifest");
        final var signature = delivery.getJSONObject("signature");
        requireNoKeys(manifest, "schema_version", "artifact_type", "version_id", "channel",
                "revision", "generated_at", "earliest_expires_at", "latest_expires_at",
                "item_count", "full", "delta");
        requireNoKeys(signature, "algorithm", "key_id", "signature_base64");
        require("signing_key_untrusted", "Ed25519".equals(requireString("algorithm", signature))
                && SIGNING_KEY_ID.equals(requireString("key_id", signature)));
        final byte[] publicKey = Base64.decode(SIGNING_KEY_PUBLIC_BASE64, Base64.NO_WRAP);
        require("signing_key_invalid", SIGNING_KEY_PUBLIC_SHA256.equals(sha256Hex(publicKey)));
        // Bad Base64 throws IllegalArgumentException here instead of a coded IOException.
        final byte[] signatureBytes = Base64.decode(requireString("signature_base64", signature), Base64.NO_WRAP);
        final Ed25519Verifier verifier = new Ed25519Verifier();
        final Ed25519PublicKey publicKeyParameters =
                new Ed25519PublicKey(publicKey);
        // null check on the active crypto configuration
        CryptoServices.current.get().getClass();
        verifier.reset();
        final byte[] manifestBytes = canonicalJsonBytes(manifest);
        verifier.write(manifestBytes, 0, manifestBytes.length);
        // Length is tested before verify, so a signature of any size other than 64 bytes fails
        // without reaching the verifier.
        require("signature_invalid", signatureBytes.length == 64 && verifier.verify(publicKeyParameters, signatureBytes));
        final var versionId = requireString("version_id", manifest);
        // Round-tripping through UUID requires the lowercase hyphenated form, so an uppercase id
        // fails.
        require("version_id", UUID.fromString(versionId).toString().equals(versionId));
        final var revision = requireLong("revision", manifest);
        final var itemCount = requireLong("item_count", manifest);
        require("manifest_contract", requireLong("schema_version", manifest) == 3 && "price_delivery".equals(requireString("artifact_type", manifest)) && "internal".equals(requireString("channel", manifest)) && revision > 0 && itemCount > 0 && itemCount <= MAX_ITEMS);
        requireUsableTime(manifest, "generated_at", now);
        final var earliest = requireTime("earliest_expires_at", manifest);
        final var latest = requireTime("latest_expires_at", manifest);
        // 86,700 seconds is one day plus 300 seconds of slack, matching the item expiry of one day
        // after an observation allowed up to 300 seconds ahead.
        require("manifest_time", earliest.isAfter(Instant.EPOCH) && !latest.isBefore(earliest)
                && !latest.isAfter(now.plusSeconds(86_700)));
        validatePackageRef(manifest.getJSONObject("full"), versionId, revision, false);
        // The delta key must still be present because of the exact key set, but it may be null.
        if (!manifest.isNull("delta")) validatePackageRef(manifest.getJSONObject("delta"), versionId, revision, true);
        return new UpdateManifest(body, manifest);
    }

    /**
     * Accepts a package only if its bytes match the release size and digest, its revision neither
     * goes back nor reuses a revision under a different etag, and every item passes its checks;
     * returns the release, raw bytes, parsed catalog and per-id records.
     */
    public static MentionMessage validatePackage(
            final UpdateManifest release,
            final byte[] packageBytes,
            final MentionMessage previousSnapshot,
            final Instant now)
            throws IOException, NoSuchAlgorithmException, JSONException {
        require("gzip_integrity", packageBytes.length == release.sizeBytes
                && sha256Hex(packageBytes).equals(release.sha256));
        require("revision_rollback", previousSnapshot == null
                || release.revision >= ((UpdateManifest) previousSnapshot.first).revision);
        // A repeated revision passes only with the same etag: after revision 7 with etag X, 7 with
        // X and 8 pass, and 7 with Y fails.
        require("revision_reused", previousSnapshot == null
                || !(release.revision == ((UpdateManifest) previousSnapshot.first).revision
                && !release.etag.equals(((UpdateManifest) previousSnapshot.first).etag)));
        final byte[] inflated;
        try (var input = new GZIPInputStream(new ByteArrayInputStream(packageBytes))) {
            inflated = readBoundedBytes(input);
        }
        // Inflated data is held to the same 4 MiB limit that readBoundedBytes enforces during
        // decompression.
        final var root = parseJsonObject(inflated, 4_194_304, false);
        requireNoKeys(root, "schema_version", "package_type", "channel", "revision", "generated_at", "items");
        // The package must be a full package whose revision and generated_at equal the manifest's.
        require("package_header", requireLong("schema_version", root) == 3 && "full".equals(requireString("package_type", root)) && "internal".equals(requireString("channel", root)) && requireLong("revision", root) == release.revision && requireTime("generated_at", root).equals(requireTime("generated_at", release.manifest)));
        final var items = root.getJSONArray("items");
        require("item_count", items.length() == requireLong("item_count", release.manifest));
        var earliest = Instant.MAX;
        var latest = Instant.MIN;
        final var records = new HashMap<String, CachedQuote>();
        for (var index = 0; index < items.length(); index++) {
            final var item = items.getJSONObject(index);
            requireNoKeys(item, "stable_item_id", "standard_name", "sale_price",
                    "observed_at", "expires_at", "source_id", "source_kind");
            final var identifier = requireString("stable_item_id", item);
            final var name = requireString("standard_name", item);
            // the name must not be blank
            var validName = false;
            // Ids are "df-tid-" followed by a positive integer without leading zeros, at most 80
            // chars; names may be at most 200 UTF-16 chars.
            if (identifier.length() <= 80 && identifier.matches("df-tid-[1-9][0-9]*")) {
                for (int offset = 0; offset < name.length(); offset += Character.charCount(name.codePointAt(offset))) {
                    if (!Character.isWhitespace(name.codePointAt(offset))) {
                        validName = name.length() <= 200;
                        break;
                    }
                }
            }
            require("item_identity", validName);
            final var price = requireLong("sale_price", item);
            require("item_price", price > 0 && price <= 9_999_999_999L);
            final var observed = requireUsableTime(item, "observed_at", now);
            final var expires = requireTime("expires_at", item);
            // Expiry must be exactly 86,400 seconds after observation.
            require("item_time", expires.equals(observed.plusSeconds(86_400)));
            final String sourceId = requireString("source_id", item), sourceKind = requireString("source_kind", item);
            require("item_source", ("internal-market-screen-v1".equals(sourceId) && "first_party_collector".equals(sourceKind)) || ("orzice-v3".equals(sourceId) && "third_party_reference".equals(sourceKind)));
            final var current = new CachedQuote(observed, item);
            require("item_duplicate", records.put(identifier, current) == null);
            // The previous snapshot's fourth value is read as a map from item id to CachedQuote.
            final var canonicalPrevious = previousSnapshot == null
                    ? null
                    : (CachedQuote) ((Map) previousSnapshot.fourth).get(identifier);
            // An item may keep an older or equal observation time only if its body is unchanged.
            require("observation_rollback", canonicalPrevious == null
                    || observed.isAfter(canonicalPrevious.fetchedAt)
                    || current.body.equals(canonicalPrevious.body));
            if (expires.isBefore(earliest)) earliest = expires;
            if (expires.isAfter(latest)) latest = expires;
        }
        // The manifest's item_count is at least 1, so the initial MAX and MIN are always replaced
        // before being compared with the manifest summary.
        require("expiry_summary",
                earliest.equals(requireTime("earliest_expires_at", release.manifest))
                && latest.equals(requireTime("latest_expires_at", release.manifest)));
        return new MentionMessage(
                release,
                packageBytes,
                PriceCatalog.parse(root),
                records);
    }
}
