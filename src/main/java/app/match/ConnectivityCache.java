/*
 * Lazily tests whether a gridline runs along the bottom or right edge of each cell, in a box split
 * into stride columns and cellsPerSide rows, and remembers the answer. There is one
 * caller-supplied state array per direction; each needs stride*cellsPerSide entries starting at
 * zero.
 */
package app.match;

public final class ConnectivityCache {
    public final byte[] firstState;
    public final byte[] secondState;
    public final int stride;
    public final Box box;
    public final int cellsPerSide;
    public final ByteImage gridA;
    public final ByteImage gridB;
    public final double tolerance;

    public ConnectivityCache(byte[] firstState, byte[] secondState, int stride, Box box, int cellsPerSide, ByteImage gridA, ByteImage gridB, double tolerance) {
        this.firstState = firstState;
        this.secondState = secondState;
        this.stride = stride;
        this.box = box;
        this.cellsPerSide = cellsPerSide;
        this.gridA = gridA;
        this.gridB = gridB;
        this.tolerance = tolerance;
    }

    public final boolean isConnected(int cellX, int cellY, boolean isHorizontal) {
        byte[] state = isHorizontal ? this.firstState : this.secondState;
        // Row-major cell index, valid only when cellX is below stride and cellY is below
        // cellsPerSide.
        int index = cellY * this.stride + cellX;
        // 0 = not checked yet, 1 = no line found, 2 = line found
        if (state[index] != 0) {
            if (state[index] == 2) return true;
            return false;
        }
        // Cell edges are rounded fractions of the box: a width of 100 split into 3 columns puts
        // column 1 from x+33 to x+67.
        int left = this.box.x + (int)Math.rint((double)this.box.width * (double)cellX / (double)this.stride);
        int top = this.box.y + (int)Math.rint((double)this.box.height * (double)cellY / (double)this.cellsPerSide);
        int right = this.box.x + (int)Math.rint((double)this.box.width * (double)(cellX + 1) / (double)this.stride);
        int bottom = this.box.y + (int)Math.rint((double)this.box.height * (double)(cellY + 1) / (double)this.cellsPerSide);
        // Horizontal cells probe their bottom edge from left+3 to right-3, and vertical cells
        // probe their right edge from top+3 to bottom-3. The vertical probe passes gridA and gridB
        // in swapped order.
        boolean found = isHorizontal ? ModelState.hasLineSegment(this.gridA, this.gridB, bottom, left + 3, right - 3, true, this.tolerance, 14.0) : ModelState.hasLineSegment(this.gridB, this.gridA, right, top + 3, bottom - 3, false, this.tolerance, 14.0);
        // Both outcomes are cached, so each cell edge is scanned at most once per cache.
        state[index] = found ? (byte)2 : 1;
        return found;
    }

}
