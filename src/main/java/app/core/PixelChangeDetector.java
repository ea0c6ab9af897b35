/*
 * Keeps a sampled reference frame and decides whether a region of a later frame still matches it.
 * The constructor copies the source samples and works out a block grid from the frame size.
 * blockBounds maps a region to grid cells, and isStable counts the cells whose colour changed,
 * stopping as soon as too many have.
 */
package app.core;

import java.util.ArrayList;

public final class PixelChangeDetector {
    public final long sourceId;
    public final ProcessingParams frameInfo;
    public final int blockSize;
    public final int gridWidth;
    public final int gridHeight;
    public final int[] referencePixels;
    public final ArrayList<long[]> regions = new ArrayList<>();
    public long lastTimestamp;
    public boolean changed;

    public PixelChangeDetector(FrameInfo snapshot) {
        int[] sample = (int[]) snapshot.extra;
        if (sample.length == 0) throw new IllegalArgumentException("source pixels unavailable");
        sourceId = lastTimestamp = snapshot.stamp;
        frameInfo = (ProcessingParams) snapshot.params;
        blockSize = DownsampleSelector.sampleStride(frameInfo.width, frameInfo.height);
        gridWidth = DownsampleSelector.ceilDiv(frameInfo.width, blockSize);
        gridHeight = DownsampleSelector.ceilDiv(frameInfo.height, blockSize);
        // The samples are cloned, so later changes to the caller's array cannot alter the
        // reference.
        referencePixels = sample.clone();
    }

    /**
     * Compares the low three bytes of two packed pixels one at a time and ignores the top byte. A
     * difference above 8 in any byte counts as a change, so 0x000010 and 0x000018 are equal but
     * 0x000010 and 0x000019 differ.
     */
    public static boolean pixelsDiffer(int left, int right) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int leftChannel = left >>> shift & 0xff;
            int rightChannel = right >>> shift & 0xff;
            if (Math.abs(leftChannel - rightChannel) > 8) return true;
        }
        return false;
    }

    /** Sample-grid bounds {left, top, right, bottom} covered by the region. */
    public final int[] blockBounds(PixelRegion region) {
        // With blockSize 8 the offset is 4. A region at x 10 with width 20 gives ceil(0.75)=1 to
        // ceil(3.25)=4, which covers cells 1 to 3. Every bound is clamped to the grid, and the far
        // edge is never below the near edge.
        double offset = blockSize / 2;
        int left = Math.max(0, Math.min(gridWidth,
                (int) Math.ceil((region.x - offset) / (double) blockSize)));
        int top = Math.max(0, Math.min(gridHeight,
                (int) Math.ceil((region.y - offset) / (double) blockSize)));
        return new int[]{left, top, Math.max(left, Math.min(gridWidth,
                (int) Math.ceil((region.x + region.width - offset) / (double) blockSize))),
                Math.max(top, Math.min(gridHeight,
                        (int) Math.ceil((region.y + region.height - offset) / (double) blockSize)))};
    }

    public final boolean isStable(FrameInfo rawFrame, PixelRegion region) {
        ProcessingParams currentFrame = (ProcessingParams) rawFrame.params;
        int[] current = (int[]) rawFrame.extra;
        // A frame with different processing params, or with no samples, is never treated as
        // stable.
        if (!frameInfo.equals(currentFrame) || current.length == 0) return false;
        int[] bounds = blockBounds(region);
        int area = (bounds[2] - bounds[0]) * (bounds[3] - bounds[1]);
        if (area == 0) return false;
        // Up to 4% of the cells may differ, and at least one. Thirty cells allow ceil(1.2)=2, so
        // the second differing cell returns false; an empty area has already returned false above.
        int allowed = Math.max(1, (int) Math.ceil(area * 0.04));
        int changedPixels = 0;
        for (int y = bounds[1]; y < bounds[3]; y++)
            for (int x = bounds[0]; x < bounds[2]; x++) {
                int sampleIndex = y * gridWidth + x;
                if (pixelsDiffer(current[sampleIndex], referencePixels[sampleIndex]) && ++changedPixels >= allowed) return false;
            }
        return true;
    }

}
