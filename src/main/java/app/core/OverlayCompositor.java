/*
 * Restores clean pixels under overlay cards in captured frames, using a clean source frame that
 * setSource registers for the same capture time and size. compose validates the cards and reuses a
 * cached layer when the screen still matches it. New cards are verified against the clean source.
 * If all pass, clean pixels are drawn over each card's item areas; if any card fails, no pixels
 * are returned and that card is marked uncertain. Failed cards wait in pendingLayers until a later
 * frame confirms them, and frames must arrive with increasing generation numbers.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class OverlayCompositor {
    /**
     * Confirmed layers by card label. Each holds the inpaint rectangle, its crops of the clean
     * source and of the screen, and the generation it was made in.
     */
    public final HashMap<String, OverlayCacheEntry> layers = new HashMap<>();
    public final HashMap<String, OverlayCacheEntry> pendingLayers = new HashMap<>();
    public int width;
    public int height;
    public int[] pixels;
    public long sourceTime = -1L;
    public long lastGeneration = -1L;

    /**
     * Copies a rectangle into a row-major array cropWidth wide. For a 10 pixel wide screen and
     * bounds left 2, right 5, top 1, bottom 3, the result has 6 entries and its first row is read
     * from index 12.
     */
    public static int[] crop(int[] screen, int width, PixelRect bounds) {
        int cropWidth = bounds.right - bounds.left;
        int[] result = new int[(bounds.bottom - bounds.top) * cropWidth];
        int offset = 0;
        for (int y = bounds.top; y < bounds.bottom; y++) {
            System.arraycopy(screen, y * width + bounds.left, result, offset, cropWidth);
            offset += cropWidth;
        }
        return result;
    }

    /**
     * region must lie inside bounds, because cleanCrop is indexed relative to bounds.
     */
    public static boolean matchesRegion(int[] screen, int width, PixelRect bounds,
                                        PixelRect region, int[] cleanCrop) {
        int cropWidth = bounds.right - bounds.left;
        for (int y = region.top; y < region.bottom; y++) {
            int offset = (y - bounds.top) * cropWidth + (region.left - bounds.left);
            for (int x = region.left; x < region.right; x++, offset++) {
                if (screen[y * width + x] != cleanCrop[offset]) return false;
            }
        }
        return true;
    }

    public static boolean isValidRect(PixelRect rect, int width, int height) {
        return rect.left >= 0 && rect.top >= 0 && rect.right <= width
            && rect.bottom <= height && rect.left < rect.right && rect.top < rect.bottom;
    }

    public final void reset() {
        sourceTime = -1L;
        lastGeneration = -1L;
        pixels = null;
        width = 0;
        height = 0;
        layers.clear();
        pendingLayers.clear();
    }

    public final void setSource(long captureTimeUs, int width, int height, int[] cleanPixels) {
        if (cleanPixels == null || width <= 0 || height <= 0
            || (long) width * (long) height != (long) cleanPixels.length) {
            throw new IllegalArgumentException("invalid clean publication source");
        }
        // A size change gives every stored crop a different index layout, so all layers are
        // dropped before the pixel check.
        if (this.width != width || this.height != height) layers.clear();
        this.pixels = cleanPixels;
        this.width = width;
        this.height = height;
        this.sourceTime = captureTimeUs;
        pendingLayers.clear();
        // Drop cached layers whose clean crop no longer matches the new source.
        layers.entrySet().removeIf(entry -> {
            PixelRect bounds = entry.getValue().rect;
            int offset = 0;
            for (int y = bounds.top; y < bounds.bottom; y++) {
                int row = y * width;
                for (int x = bounds.left; x < bounds.right; x++, offset++) {
                    if (cleanPixels[row + x] != entry.getValue().cleanCrop[offset]) return true;
                }
            }
            return false;
        });
    }

    public final FrameSample compose(int[] screen, int screenWidth, int screenHeight,
                                     long captureTimeUs, long frameGeneration,
                                     List<TaggedList> cards, Set<String> uncertainLabels,
                                     boolean allowInPlace) {
        // A frame that is not newer than the last one changes no state and returns no pixels, with
        // the caller's uncertain set unchanged.
        if (frameGeneration <= lastGeneration) return new FrameSample(null, uncertainLabels,
            0, true, 0);
        // The generation is recorded before validation, so even a rejected frame uses up its
        // number.
        lastGeneration = frameGeneration;
        if (screenWidth <= 0 || screenHeight <= 0
            || (long) screenWidth * (long) screenHeight != (long) screen.length) {
            throw new IllegalArgumentException("invalid screen pixels");
        }
        HashSet<String> labels = new HashSet<>();
        for (TaggedList card : cards) {
            // Each card's second rectangle must be non-empty, inside the screen and inside its
            // first rectangle, and labels must be unique.
            if (card == null || card.label == null || !isValidRect(card.first, screenWidth, screenHeight)
                || !isValidRect(card.second, screenWidth, screenHeight)
                || card.second.left < card.first.left || card.second.top < card.first.top
                || card.second.right > card.first.right
                || card.second.bottom > card.first.bottom || !labels.add(card.label)) {
                throw new IllegalArgumentException("invalid or duplicate overlay card");
            }
        }
        layers.keySet().retainAll(labels);
        pendingLayers.keySet().retainAll(labels);
        // With no cards, the screen is returned as it is, without the source check, and with an
        // empty uncertain set.
        if (cards.isEmpty()) {
            return new FrameSample(screen, Collections.emptySet(), 0, false, 0);
        }
        if (pixels == null || sourceTime != captureTimeUs
            || width != screenWidth || height != screenHeight) {
            throw new IllegalStateException("overlay source does not belong to capture");
        }

        HashSet<String> nextUncertain = new HashSet<>(uncertainLabels);
        nextUncertain.retainAll(labels);
        ArrayList<TaggedList> patch = new ArrayList<>();
        boolean publishClean = false;
        int reused = 0;
        for (TaggedList card : cards) {
            // Uncertain cards are not verified here; only the promotion loop after rendering
            // handles them.
            if (uncertainLabels.contains(card.label)) continue;

            OverlayCacheEntry cached = layers.get(card.label);
            PixelRect bounds = card.second;
            PixelRect inpaintBounds = card.first;
            // Reuse needs the same inpaint rectangle and a screen identical to the stored screen
            // crop inside the card bounds. The reused count includes only newly verified cards,
            // not these.
            if (cached != null && cached.rect.left == inpaintBounds.left
                && cached.rect.top == inpaintBounds.top
                && cached.rect.right == inpaintBounds.right
                && cached.rect.bottom == inpaintBounds.bottom
                && matchesRegion(screen, screenWidth, inpaintBounds, bounds,
                cached.screenCrop)
            ) {
                patch.add(card);
                continue;
            }

            int[] layerClean = pixels;
            // A card without items is never recoverable here, so it always takes the pending path.
            boolean recoverable = !card.items.isEmpty();
            if (recoverable) {
                ArrayList<PixelRect> cardItems = new ArrayList<>();
                // Items of every certain card that overlap these bounds are collected, so
                // neighbouring cards' items are also left out of the comparison.
                for (TaggedList other : cards) {
                    if (uncertainLabels.contains(other.label)) continue;
                    for (PixelRect item : other.items) {
                        if (item.left < bounds.right && item.right > bounds.left
                            && item.top < bounds.bottom && item.bottom > bounds.top) {
                            cardItems.add(item);
                        }
                    }
                }
                // Pixels outside every item must match the clean source, and at least half of the area must be checked.
                int matches = 0;
                int total = (bounds.right - bounds.left) * (bounds.bottom - bounds.top);
                verificationLoop:
                for (int y = bounds.top; y < bounds.bottom; y++) {
                    int row = y * screenWidth;
                    for (int x = bounds.left; x < bounds.right; x++) {
                        boolean covered = false;
                        for (PixelRect item : cardItems) {
                            if (x >= item.left && x < item.right
                                && y >= item.top && y < item.bottom) {
                                covered = true;
                                break;
                            }
                        }
                        if (covered) continue;
                        if (screen[row + x] != layerClean[row + x]) {
                            recoverable = false;
                            break verificationLoop;
                        }
                        matches++;
                    }
                }
                // Example: 10 by 10 bounds give total 100. If items cover 60 pixels, at most 40
                // can match, so the card fails even with no mismatch.
                if (matches < total / 2) recoverable = false;
            }
            if (recoverable) {
                layers.put(card.label, new OverlayCacheEntry(
                    inpaintBounds, crop(layerClean, screenWidth, inpaintBounds),
                    crop(screen, screenWidth, inpaintBounds), frameGeneration));
                pendingLayers.remove(card.label);
                patch.add(card);
                reused++;
            } else {
                pendingLayers.put(card.label, new OverlayCacheEntry(
                    inpaintBounds, crop(layerClean, screenWidth, inpaintBounds),
                    crop(screen, screenWidth, inpaintBounds), frameGeneration));
                layers.remove(card.label);
                nextUncertain.add(card.label);
                // One failed card makes the whole frame return no rendered pixels, but the cache
                // changes for the other cards are kept.
                publishClean = true;
            }
        }
        if (publishClean) return new FrameSample(null, nextUncertain, patch.size(), false, reused);
        // The caller's array is written only when allowInPlace is set or nothing is patched;
        // otherwise a clone is patched.
        int[] rendered = patch.isEmpty() || allowInPlace ? screen : screen.clone();
        for (TaggedList card : patch) {
            OverlayCacheEntry layer = layers.get(card.label);
            int clean[] = layer.cleanCrop;
            // Clean pixels are copied only inside each item clipped to the inpaint rectangle, or
            // over the whole rectangle when the card has no items.
            List<PixelRect> cleanRegions = card.items.isEmpty()
                ? Collections.singletonList(card.first) : card.items;
            for (PixelRect item : cleanRegions) {
                int left = Math.max(card.first.left, item.left);
                int right = Math.min(card.first.right, item.right);
                int top = Math.max(card.first.top, item.top);
                int bottom = Math.min(card.first.bottom, item.bottom);
                // An item with no horizontal overlap is skipped; one with no vertical overlap
                // copies zero rows.
                if (left >= right) continue;
                int cropWidth = card.first.right - card.first.left;
                for (int dstY = top; dstY < bottom; dstY++) {
                    int srcOffset = (dstY - card.first.top) * cropWidth + (left - card.first.left);
                    System.arraycopy(clean, srcOffset, rendered, dstY * screenWidth + left, right - left);
                }
            }
        }
        // Promote pending layers of uncertain cards once a newer frame confirms them.
        for (TaggedList card : cards) {
            if (!uncertainLabels.contains(card.label)) continue;
            OverlayCacheEntry pending = pendingLayers.get(card.label);
            if (pending != null && frameGeneration > pending.generation
                && matchesRegion(rendered, screenWidth, card.first, card.second,
                pending.cleanCrop)) {
                layers.put(card.label, pending);
                pendingLayers.remove(card.label);
                nextUncertain.remove(card.label);
            } else {
                // An unconfirmed card loses both its pending and confirmed entries and stays in
                // the returned uncertain set.
                pendingLayers.remove(card.label);
                layers.remove(card.label);
            }
        }
        return new FrameSample(rendered, nextUncertain, patch.size(), false, reused);
    }
}
