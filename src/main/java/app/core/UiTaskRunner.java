/*
 * Runnable whose target type is chosen by kind, and every case casts target to that type, so a
 * mismatched pair throws ClassCastException. The cases drain a task queue, reset the price
 * settings and refresh the panel, refresh an entitlement session with a 30-second stamp, delegate
 * to a chat or profile object, or load an emoji font and report the outcome to a listener.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.SystemClock;

import java.nio.MappedByteBuffer;

import compat.CompatHelper;
import fonts.FontEntry;
import metadata.MetadataReader;
import price.feed.PriceFeedVerifier;
import tracing.TraceSection;
import typefaces.TypefaceFactory;
import widget.WidgetTask;

// Runs one of several tasks on its target, selected by kind.
public final class UiTaskRunner implements Runnable {
    public final int kind;
    public final Object target;

    public UiTaskRunner(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TaskQueue queue = (TaskQueue) target;
                // Each entry is removed while holding the queue's lock but runs after the lock is
                // released, so a running task does not block others that use the queue. started is
                // cleared under the same lock that found the map empty.
                while (true) {
                    Runnable task;
                    synchronized (queue) {
                        if (queue.entries.isEmpty()) {
                            queue.started = false;
                            return;
                        }
                        String key = (String) queue.entries.keySet().iterator().next();
                        task = (Runnable) queue.entries.remove(key);
                    }
                    // Catching RuntimeException means one failing task does not stop the rest of
                    // the drain.
                    try {
                        task.run();
                    } catch (RuntimeException ignored) {
                    }
                }
            // Case 0 never falls through here, because its loop can exit only through the return.
            case 1:
                PriceSettingsPanel settingsPanel = (PriceSettingsPanel) target;
                // Removing these eight keys and the four colour keys makes the getters fall back
                // to their defaults. apply updates the in-memory preferences before its background
                // write, so the refresh below already reads the defaults.
                SharedPreferences.Editor editor = settingsPanel.settings.prefs.edit()
                        .remove("scope_materials")
                        .remove("scope_medicines")
                        .remove("scope_attachments")
                        .remove("label_prices")
                        .remove("price_single_cell")
                        .remove("price_ammo_group")
                        .remove("price_offset_x")
                        .remove("price_offset_y");
                String[] keys = AssistantPreferences.priceKeys;
                for (int i = 0; i < 4; i++) {
                    editor.remove(keys[i]);
                }
                editor.apply();
                settingsPanel.refresh();
                // The reset callback runs only after the panel shows the cleared values.
                settingsPanel.resetCallback.run();
                return;
            case 2:
                EntitlementManager manager = (EntitlementManager) target;
                manager.getClass();
                // Any failure of the refresh is swallowed. The finally block still sets the
                // next-check time and clears the refreshing flag, so a failure cannot leave
                // refreshing set. For example, a clock reading of 100000 stores 130000.
                try {
                    manager.refreshSession();
                } catch (Exception ignored) {
                } finally {
                    manager.lastCheckMillis = SystemClock.elapsedRealtime() + 30000L;
                    manager.refreshing.set(false);
                }
                return;
            case 3:
                ((SeasonChatManager) target).startPulse();
                return;
            case 4:
                ((ProfileDialogController) target).show();
                return;
            case 5:
                loadEmojiFont();
                return;
            // Any other kind only checks target for null.
            default:
                ((WidgetTask) target).getClass();
        }
    }

    private void loadEmojiFont() {
        androidx.emoji2.text.m_2 loader = (androidx.emoji2.text.m_2) target;
        // Returns early when loader.h is null, checking it under the monitor of loader.d.
        synchronized (loader.d) {
            if (loader.h == null) {
                return;
            }
        }
        try {
            FontEntry result = loader.c();
            int resultCode = result.resultCode;
            if (resultCode == 2) {
                Object lock = loader.d;
                synchronized (lock) {
                }
            }
            if (resultCode != 0) {
                // Any non-zero code, including 2, reaches this throw. For example, code 1 gives
                // "fetchFonts result is not OK. (1)", which the catch below passes to onFailed.
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }
            MentionMessage metadataRepo;
            // The begin and end calls are paired through finally blocks, so the nested trace
            // sections stay balanced even when the typeface or file step throws.
            try {
                TraceSection.begin("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                PriceFeedVerifier verifier = loader.c;
                Context context = loader.a;
                verifier.getClass();
                Typeface typeface = TypefaceFactory.create(context, new FontEntry[]{result}, 0);
                MappedByteBuffer buffer = CompatHelper.mapFile(loader.a, result.uri);
                // Both the mapped file and the typeface are required; if either is missing, the
                // exception goes to onFailed.
                if (buffer != null && typeface != null) {
                    try {
                        TraceSection.begin("EmojiCompat.MetadataRepo.create");
                        metadataRepo = new MentionMessage(typeface, MetadataReader.read(buffer));
                    } finally {
                        TraceSection.end();
                    }
                } else {
                    throw new RuntimeException("Unable to open file.");
                }
            } finally {
                TraceSection.end();
            }
            // loader.h is read again under the lock, so delivery is skipped if it is null at this
            // point.
            synchronized (loader.d) {
                CompatHelper listener = loader.h;
                if (listener != null) {
                    listener.onLoaded(metadataRepo);
                }
            }
            // loader.b() is also called after a failure, so it runs on both exits.
            loader.b();
        } catch (Throwable t) {
            synchronized (loader.d) {
                CompatHelper listener = loader.h;
                if (listener != null) {
                    listener.onFailed(t);
                }
            }
            loader.b();
        }
    }
}
