// Stand-in for the obfuscated emoji2 metadata reader (metadata.MetadataReader): read() takes the
// buffer as a FlatBuffers-encoded metadata list and returns its root table.
package metadata;

import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

public final class MetadataReader {
    public static MetadataList read(MappedByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int start = buffer.position();
        return new MetadataList(start + buffer.getInt(start), buffer);
    }
}
