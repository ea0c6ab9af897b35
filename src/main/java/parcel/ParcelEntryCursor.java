package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;
import collection.KeyIndex;

/**
 * 按字段编号分段读写 Parcel 的游标。
 * 每段以长度和字段编号开头。
 */
public final class ParcelEntryCursor extends ParcelStateBase {
    public final Parcel parcel;
    public final int start;
    public final int end;
    public final String prefix;
    public final SparseIntArray offsets = new SparseIntArray();
    public int position;
    public int currentKey = -1;
    public int openKey = -1;

    /**
     * Starts at the parcel's current position and runs to its data size, with an empty prefix and
     * fresh caches.
     */
    public ParcelEntryCursor(Parcel data) {
        this(data, data.dataPosition(), data.dataSize(), "", new KeyIndex(), new KeyIndex(), new KeyIndex());
    }

    public ParcelEntryCursor(
            Parcel parcel,
            int start,
            int end,
            String prefix,
            KeyIndex source,
            KeyIndex used,
            KeyIndex finished
    ) {
        super(source, used, finished);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
    }

    /** 从当前读写位置派生子游标，共用同一个 Parcel 与三份缓存。 */
    @Override
    public final ParcelEntryCursor copy() {
        Parcel data = this.parcel;
        int start = data.dataPosition();
        // A child made before this cursor has moved inherits its end. Otherwise the child ends at
        // this cursor's position.
        int end = this.position == this.start ? this.end : this.position;
        String prefix = this.prefix + "  ";
        return new ParcelEntryCursor(
                data,
                start,
                end,
                prefix,
                source,
                used,
                finished
        );
    }

    /** 向前跳过字段，直到找到目标编号或确认不存在。 */
    @Override
    public final boolean seek(int key) {
        // Each entry starts with a length measured from the entry start, so adding it lands on the
        // next entry.
        while (this.position < this.end) {
            if (this.currentKey == key) {
                return true;
            }
            if (String.valueOf(this.currentKey).compareTo(String.valueOf(key)) > 0) {
                return false;
            }
            int entryStart = this.position;
            Parcel data = this.parcel;
            data.setDataPosition(entryStart);
            int length = data.readInt();
            this.currentKey = data.readInt();
            this.position += length;
        }
        // At the end of the range, this succeeds only if the last entry read carries the key.
        return this.currentKey == key;
    }

    /** 回填上一个字段的长度，再写入新字段的长度占位和编号。 */
    @Override
    public final void beginEntry(int key) {
        // Backfills the open entry's length slot with payload end minus slot position. For
        // example, slot 40 and end 72 gives 32. The position then returns to the payload end.
        if (this.openKey >= 0) {
            SparseIntArray offsets = this.offsets;
            int lengthPos = offsets.get(this.openKey);
            Parcel data = this.parcel;
            int payloadEnd = data.dataPosition();
            data.setDataPosition(lengthPos);
            data.writeInt(payloadEnd - lengthPos);
            data.setDataPosition(payloadEnd);
        }
        this.openKey = key;
        this.offsets.put(key, this.parcel.dataPosition());
        // Zero is a placeholder, overwritten when the next entry begins.
        this.parcel.writeInt(0);
        this.parcel.writeInt(key);
    }
}
