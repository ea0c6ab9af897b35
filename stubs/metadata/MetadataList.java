// Stand-in for the obfuscated emoji2 metadata list (metadata.MetadataList, a FlatBuffers table):
// its buffer, table position and fieldOffset, read as FlatBuffers lays them out.
package metadata;

import java.nio.ByteBuffer;

public final class MetadataList {
    public final ByteBuffer buffer;
    public final int position;

    public MetadataList(int position, ByteBuffer buffer) {
        this.position = position;
        this.buffer = buffer;
    }

    // Offset of field slot `field` (4, 6, 8, ...) from the table start, or 0 when the table lacks it.
    public int fieldOffset(int field) {
        int vtable = position - buffer.getInt(position);
        return field < buffer.getShort(vtable) ? buffer.getShort(vtable + field) : 0;
    }
}
