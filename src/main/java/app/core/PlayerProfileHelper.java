/*
 * Serves three separate jobs, chosen by the constructor used. It samples a bitmap into a coarse
 * pixel grid, builds avatar views and a player profile dialog, and loads or saves one account's
 * season progress as JSON in SharedPreferences. The fields source and cache change type with the
 * constructor: a Bitmap and pixel array, a MainActivity and avatar bitmap map, or an account
 * string and preferences file. Each method casts them to the type its job expects, so calling it
 * on an instance built by another constructor throws ClassCastException. saveProgress writes the
 * same JSON layout that loadProgress reads.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetia.recognition.prototype.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerProfileHelper {
    public final Object source;
    /**
     * Null in the bitmap constructor when no pixel copy is passed. readPixels then fills it, and
     * sampleFrame reads rows straight from the bitmap instead.
     */
    public Object cache;

    public PlayerProfileHelper(Bitmap source, int[] pixels) {
        this.source = source;
        this.cache = pixels;
    }

    public PlayerProfileHelper(MainActivity activity) {
        this.cache = new HashMap<String, Bitmap>();
        this.source = activity;
    }

    public PlayerProfileHelper(Context context, String account) {
        // UUID.fromString rejects text that is not a UUID with IllegalArgumentException. toString
        // gives the canonical lowercase form, so differently cased forms of one UUID share one
        // preferences file.
        this.source = UUID.fromString(account).toString();
        // Mode 0 is Context.MODE_PRIVATE, and each account gets its own file name.
        this.cache = context.getSharedPreferences(
            "season_progress_" + (String)this.source, 0);
    }

    /**
     * avatarIds and avatarNames have six entries each and match by index.
     */
    public static final String[] avatarIds = new String[]{
        "op_stinger", "op_vyron", "op_luna", "op_hackclaw", "op_dwolf", "op_shepherd"
    };

    public static final String[] avatarNames = new String[]{
        "蜂医", "威龙", "露娜", "骇爪", "红狼", "牧羊人"
    };

    public int[] readPixels() {
        // Copies the whole bitmap once, on first call, into a row-major array of width × height
        // ints, and later calls return the same array. For example, 1080 × 2400 gives 2,592,000
        // ints, about 10 MB.
        if (this.cache == null) {
            int sourceWidth = ((Bitmap)this.source).getWidth();
            int sourceHeight = ((Bitmap)this.source).getHeight();
            this.cache = new int[sourceWidth * sourceHeight];
            ((Bitmap)this.source).getPixels((int[])this.cache, 0, sourceWidth, 0, 0, sourceWidth,
                sourceHeight);
        }
        return (int[])this.cache;
    }

    public ImageView createAvatarView(int dp, String avatarId) {
        MainActivity activity = (MainActivity)this.source;
        ImageView view = new ImageView(activity);
        view.setContentDescription("角色头像");
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0xFF32302A);
        view.setBackground(bg);
        view.setClipToOutline(true);
        // Known ids load from assets at season/avatars/<id>.png. Any other id, including the empty
        // string, gets a system placeholder icon tinted gold.
        if (Arrays.asList(avatarIds).contains(avatarId)) {
            HashMap<String, Bitmap> cache = (HashMap<String, Bitmap>)this.cache;
            Bitmap bmp = cache.get(avatarId);
            // Decoded bitmaps are cached per id, so each asset is decoded once per helper. A
            // failed decode is not stored and is tried again on the next call.
            if (bmp == null) {
                try (InputStream is = activity.getAssets().open("season/avatars/" + avatarId + ".png")) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // A sample size of 4 decodes at a quarter of the width and height, so a 512 ×
                    // 512 asset becomes 128 × 128.
                    opts.inSampleSize = 4;
                    bmp = BitmapFactory.decodeStream(is, null, opts);
                    if (bmp != null) cache.put(avatarId, bmp);
                } catch (IOException ignored) {}
            }
            // If opening or decoding failed, bmp is null here and the view shows only its dark
            // oval background.
            view.setImageBitmap(bmp);
        } else {
            view.setImageResource(android.R.drawable.ic_menu_myplaces);
            view.setColorFilter(MainScreen.COLOR_GOLD);
        }
        view.setLayoutParams(new LinearLayout.LayoutParams(toPx(dp), toPx(dp)));
        return view;
    }

    public int toPx(int dp) {
        // Rounds dp times the display density. For example, 64 dp at density 2.75 gives 176 px.
        return Math.round(dp * ((MainActivity)this.source).getResources().getDisplayMetrics().density);
    }

    public LocalSyncState loadProgress() throws JSONException {
        AccountCheck.checkStorageAccess();
        String encoded = ((SharedPreferences)this.cache).getString(
            "checkpoint", null);
        String accountId = (String)this.source;
        // With no saved checkpoint, the result is an empty state for this account.
        if (encoded == null) return new LocalSyncState(accountId);
        JSONObject json = new JSONObject(encoded);
        LocalSyncState progress = new LocalSyncState(accountId);
        // A stored schema other than 1, or a checkpoint saved for another account, is rejected.
        // Missing or mistyped fields raise JSONException from the getters.
        if (json.getInt("schema") != 1 || !accountId.equals(json.getString("account"))) {
            throw new IllegalArgumentException("progress_account_mismatch");
        }
        JSONArray confirmed = json.getJSONArray("confirmed");
        JSONArray queued = json.getJSONArray("pending");
        // Confirmed entries fill acknowledged, mapping each key to Revision(revision, completed).
        // A repeated key keeps its last entry.
        for (int i = 0; i < confirmed.length(); i++) {
            JSONObject value = confirmed.getJSONObject(i);
            ((HashMap<String, Revision>)progress.acknowledged).put(value.getString("key"),
                new Revision(value.getLong("revision"),
                value.getBoolean("completed")));
        }
        // Pending operations go into a LinkedHashMap in stored order. If a key repeats, the later
        // operation replaces the earlier one but keeps the earlier position.
        for (int i = 0; i < queued.length(); i++) {
            JSONObject value = queued.getJSONObject(i);
            ProgressOperation operation = new ProgressOperation(
                value.getLong("expected_revision"), value.getString("id"),
                value.getString("key"), value.getString("catalog_revision"),
                value.getBoolean("completed"));
            ((LinkedHashMap<String, ProgressOperation>)progress.pending).put(operation.key, operation);
            // A set conflict flag puts the key into progress.host, which saveProgress reads to
            // write the flag back.
            if (value.getBoolean("conflict")) {
                ((HashSet<String>)progress.host).add(operation.key);
            }
        }
        return progress;
    }

    public FrameInfo sampleFrame(long stamp, ProcessingParams frame) {
        int sourceWidth = frame.width;
        int sourceHeight = frame.height;
        // The grid has ceil(width / step) columns and ceil(height / step) rows, with the step
        // taken from DownsampleSelector.
        int sampleStep = DownsampleSelector.sampleStride(sourceWidth, sourceHeight);
        int sampleWidth = DownsampleSelector.ceilDiv(sourceWidth, sampleStep);
        int sampleHeight = DownsampleSelector.ceilDiv(sourceHeight, sampleStep);
        int[] sampledPixels = new int[sampleWidth * sampleHeight];
        // Without a cached pixel copy, read the source one row at a time.
        int[] rowBuffer = this.cache == null ? new int[sourceWidth] : null;
        for (int sampleY = 0; sampleY < sampleHeight; ++sampleY) {
            // The cell offset is clamped to the last row or column. For example, width 1081 and
            // step 4 give 271 columns, and column 270 starts at 270·4 + 2 = 1082, clamped to 1080.
            // Long arithmetic keeps the product from overflowing int.
            long rowStart = sampleY * (long)sampleStep + sampleStep / 2;
            // 每个样本取格子中央的像素。
            int sourceY = (int)Math.min((long)sourceHeight - 1L, rowStart);
            // frame.width and frame.height must not exceed the bitmap's size, or getPixels reads
            // out of range.
            if (rowBuffer != null) {
                ((Bitmap)this.source).getPixels(rowBuffer, 0, sourceWidth, 0, sourceY, sourceWidth, 1);
            }
            for (int sampleX = 0; sampleX < sampleWidth; ++sampleX) {
                long colStart = sampleX * (long)sampleStep + sampleStep / 2;
                int sourceX = (int)Math.min((long)sourceWidth - 1L, colStart);
                // The cached array is indexed row-major with row length frame.width, so it must
                // have been filled at that width.
                sampledPixels[sampleY * sampleWidth + sampleX] = rowBuffer == null
                    ? ((int[])this.cache)[sourceY * sourceWidth + sourceX]
                    : rowBuffer[sourceX];
            }
        }
        // The FrameInfo carries the timestamp, the frame params, a PixelReader over this helper at
        // the source width, and the sampled grid in extra.
        PixelReader reader = new PixelReader(this, sourceWidth);
        FrameInfo matcher = new FrameInfo();
        matcher.stamp = stamp;
        matcher.params = frame;
        matcher.detector = reader;
        matcher.extra = sampledPixels;
        int frameWidth = frame.width;
        int frameHeight = frame.height;
        int frameStep = DownsampleSelector.sampleStride(frameWidth, frameHeight);
        int gridWidth = DownsampleSelector.ceilDiv(frameWidth, frameStep);
        int expectedSamples = DownsampleSelector.ceilDiv(frameHeight, frameStep) * gridWidth;
        // The grid must be empty or hold exactly columns × rows samples for the frame's size.
        if (sampledPixels.length != 0 && sampledPixels.length != expectedSamples) {
            throw new IllegalArgumentException("sample grid does not match frame dimensions");
        }
        return matcher;
    }

    public void saveProgress(LocalSyncState progress) throws IOException, JSONException {
        AccountCheck.checkStorageAccess();
        // State for another account is refused before anything is written.
        if (!progress.isAccount((String)this.source)) throw new IllegalArgumentException("progress_account_mismatch");
        SharedPreferences.Editor editor = ((SharedPreferences)this.cache).edit();
        JSONObject json;
        // The maps and the conflict set are read under the progress object's monitor, so code
        // locking the same object cannot change them in the middle of the snapshot.
        synchronized (progress) {
            json = new JSONObject().put("schema", 1).put("account", progress.account);
            JSONArray confirmed = new JSONArray();
            JSONArray pending = new JSONArray();
            for (Map.Entry<String, Revision> entry
                : ((HashMap<String, Revision>)progress.acknowledged).entrySet()) {
                confirmed.put(new JSONObject().put("key", entry.getKey())
                    .put("completed", entry.getValue().accepted)
                    .put("revision", entry.getValue().revision));
            }
            for (ProgressOperation operation
                : ((LinkedHashMap<String, ProgressOperation>)progress.pending).values()) {
                // conflict is true when the key is in progress.host, matching the flag
                // loadProgress reads back.
                pending.put(new JSONObject().put("id", operation.operationId)
                    .put("key", operation.key)
                    .put("completed", operation.completed)
                    .put("expected_revision", operation.expectedRevision)
                    .put("catalog_revision", operation.catalogRevision)
                    .put("conflict", ((HashSet<String>)progress.host).contains(operation.key)));
            }
            json.put("confirmed", confirmed).put("pending", pending);
        }
        // commit writes synchronously and returns false on failure, which surfaces here as
        // IOException.
        if (!editor.putString("checkpoint", json.toString()).commit()) {
            throw new IOException("progress_queue_not_saved");
        }
    }

    public void showPlayerProfile(JSONObject profile) {
        MainActivity activity = (MainActivity)this.source;
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(toPx(20), toPx(12), toPx(20), toPx(12));
        // A missing avatar_id gives the empty string, which is not a known id, so the placeholder
        // icon shows.
        view.addView(createAvatarView(64, profile.optString("avatar_id")));
        String nickname = profile.optString("nickname", "未设置昵称");
        int nicknameColor = MainScreen.COLOR_TEXT;
        TextView nicknameView = new TextView(activity);
        nicknameView.setText(nickname);
        nicknameView.setTextSize(20);
        nicknameView.setTextColor(nicknameColor);
        nicknameView.setIncludeFontPadding(false);
        nicknameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.addView(nicknameView);
        JSONArray tags = profile.optJSONArray("identity_tags");
        // Tags show only when the array exists and is not empty, joined by " · ".
        if (tags != null && tags.length() > 0) {
            ArrayList<String> labels = new ArrayList<String>();
            for (int i = 0; i < tags.length(); i++) labels.add(tags.optString(i));
            TextView tagsView = new TextView(activity);
            tagsView.setText(TextUtils.join(" · ", labels));
            view.addView(tagsView);
        }
        String gameId = profile.optString("game_id", "");
        int identityColor = MainScreen.COLOR_TEXT_DIM;
        TextView identity = new TextView(activity);
        identity.setText("");
        identity.setTextSize(14);
        identity.setTextColor(identityColor);
        identity.setIncludeFontPadding(false);
        identity.setPadding(0, toPx(12), 0, toPx(12));
        // An empty or missing game_id shows a fixed notice in place of the id.
        identity.setText(gameId.isEmpty() ? "对方未公开游戏 ID" : "游戏 ID：" + gameId);
        view.addView(identity);
        AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
        dialog.setTitle("玩家资料").setView(view)
            .setPositiveButton("关闭", null);
        // The neutral button is added only when there is a game id. Its listener gets mode 2, this
        // helper and the id.
        if (!gameId.isEmpty()) dialog.setNeutralButton(
            "复制游戏 ID", new DialogClickListener(2, this, gameId));
        dialog.show();
    }
}
