/*
 * Holds four untyped slots whose meaning depends on the constructor used: provider wiring, two key
 * identifiers with their keys, a message with id, room, text and mentions, a manifest with bytes,
 * catalog and map, or an emoji metadata index. get casts the slots as the provider form and builds
 * a new TaskRunner on each call. toJson casts them as the message form, and fromJson builds that
 * form, so the two round-trip.
 */
package app.core;

import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import guard.TaskGuard;
import inject.CachingProvider;
import metadata.MetadataItem;
import metadata.MetadataList;
import provider.Provider;
import store.TaskStore;
import work.TaskRunner;
import work.TaskScheduler;

public final class MentionMessage implements Provider {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public MentionMessage(CachingProvider executorProvider, CachingProvider storeProvider, SchedulerProvider schedulerProvider, CachingProvider guardProvider) {
        this.first = executorProvider;
        this.second = storeProvider;
        this.third = schedulerProvider;
        this.fourth = guardProvider;
    }

    public MentionMessage() throws IOException {
        // Each identifier and each key, with an expected size of 32, goes through KeyChecks before
        // any field is set, so a failed check leaves no object; the slots then hold id, key, id,
        // key in that order.
        KeyChecks.checkKeyId("model-package-prod-ed25519-20260915-01");
        KeyChecks.checkKeyId("model-license-prod-ed25519-20260915-01");
        KeyChecks.checkKey(32, "nNQ8O8eMI81kopvBcKDGEZXVR5xGsPrjfTdkKw5MwP4=");
        KeyChecks.checkKey(32, "qiTe8CBKrCInB1HWOdYxllMRGBS5eIepr97LpVgb/qA=");
        this.first = "model-package-prod-ed25519-20260915-01";
        this.second = "nNQ8O8eMI81kopvBcKDGEZXVR5xGsPrjfTdkKw5MwP4=";
        this.third = "model-license-prod-ed25519-20260915-01";
        this.fourth = "qiTe8CBKrCInB1HWOdYxllMRGBS5eIepr97LpVgb/qA=";
    }

    public MentionMessage(String id, String room, String text, ArrayList<String> mentions) {
        // The result is discarded; the call only makes a malformed id throw
        // IllegalArgumentException.
        UUID.fromString(id);
        this.first = id;
        this.second = room;
        this.third = text;
        // Mentions are copied and wrapped, so the stored list is read-only and independent of the
        // caller's list.
        this.fourth = Collections.unmodifiableList(new ArrayList<>(mentions));
    }

    public MentionMessage(UpdateManifest updateManifest, byte[] bytes, PriceCatalog priceCatalog, HashMap map) {
        this.first = updateManifest;
        // bytes is cloned, but map is only wrapped as a read-only view, not copied.
        this.second = bytes.clone();
        this.third = priceCatalog;
        this.fourth = Collections.unmodifiableMap(map);
    }

    // Builds the emoji lookup tree and the codepoint table from the metadata list.
    public MentionMessage(Typeface typeface, MetadataList list) {
        this.fourth = typeface;
        this.first = list;
        this.third = new androidx.emoji2.text.o(1024);
        // An offset of 0 means field 6 is absent and gives a count of 0; otherwise the int at the
        // field is a relative offset to the vector, and the vector's first int is its length.
        int listOffset = list.fieldOffset(6);
        int count;
        if (listOffset != 0) {
            int vectorOffset = listOffset + list.position;
            int vectorStart = list.buffer.getInt(vectorOffset) + vectorOffset;
            count = list.buffer.getInt(vectorStart);
        } else {
            count = 0;
        }
        // Two chars per entry fit any codepoint as a surrogate pair; entry i starts at char index
        // 2i.
        this.second = new char[count * 2];
        // Reads the field 6 vector length again with the same steps, so loopCount equals count.
        int loopOffset = list.fieldOffset(6);
        int loopCount;
        if (loopOffset != 0) {
            int vectorOffset = loopOffset + list.position;
            int vectorStart = list.buffer.getInt(vectorOffset) + vectorOffset;
            loopCount = list.buffer.getInt(vectorStart);
        } else {
            loopCount = 0;
        }
        for (int index = 0; index < loopCount; index++) {
            androidx.emoji2.text.k_2 emoji = new androidx.emoji2.text.k_2(this, index);
            MetadataItem item = emoji.b();
            int idOffset = item.fieldOffset(4);
            // A missing field 4 gives codepoint 0.
            int codepoint = idOffset != 0 ? item.buffer.getInt(idOffset + item.position) : 0;
            int charIndex = index * 2;
            // A codepoint in the basic plane fills one char, leaving the second slot of the pair
            // unwritten.
            Character.toChars(codepoint, (char[]) second, charIndex);
            MetadataItem lengthItem = emoji.b();
            int lengthOffset = lengthItem.fieldOffset(16);
            int length;
            if (lengthOffset != 0) {
                int vectorOffset = lengthOffset + lengthItem.position;
                int vectorStart = lengthItem.buffer.getInt(vectorOffset) + vectorOffset;
                length = lengthItem.buffer.getInt(vectorStart);
            } else {
                length = 0;
            }
            // Every entry must have a non-empty field 16 vector; otherwise construction stops with
            // this exception.
            if (length <= 0) {
                throw new IllegalArgumentException("invalid metadata codepoint length");
            }
            MetadataItem endItem = emoji.b();
            int endOffset = endItem.fieldOffset(16);
            int endLength;
            if (endOffset != 0) {
                int vectorOffset = endOffset + endItem.position;
                int vectorStart = endItem.buffer.getInt(vectorOffset) + vectorOffset;
                endLength = endItem.buffer.getInt(vectorStart);
            } else {
                endLength = 0;
            }
            // endLength re-reads the same field 16 length already checked positive, so the range
            // runs from 0 to length-1, e.g. 0 to 2 for a length of 3.
            int lastIndex = endLength - 1;
            ((androidx.emoji2.text.o) third).a(emoji, 0, lastIndex);
        }
    }

    /**
     * The mentions array and the id, room and text keys must all be present or JSONException is
     * thrown; an id that is not a UUID throws from the constructor.
     */
    public static MentionMessage fromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        ArrayList<String> mentions = new ArrayList<>();
        JSONArray array = root.getJSONArray("mentions");
        for (int i = 0; i < array.length(); i++) {
            mentions.add(array.getString(i));
        }
        return new MentionMessage(root.getString("id"), root.getString("room"), root.getString("text"), mentions);
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", (String) this.first).put("room", (String) this.second).put("text", (String) this.third).put("mentions", new JSONArray((List) this.fourth));
    }

    @Override
    public Object get() {
        Executor executor = (Executor) ((CachingProvider) first).get();
        TaskStore store = (TaskStore) ((CachingProvider) second).get();
        TaskScheduler scheduler = (TaskScheduler) ((SchedulerProvider) third).get();
        TaskGuard guard = (TaskGuard) ((CachingProvider) fourth).get();
        return new TaskRunner(executor, store, scheduler, guard);
    }
}
