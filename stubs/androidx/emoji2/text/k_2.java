// Stand-in for the obfuscated emoji2 metadata entry (androidx.emoji2.text.k_2): entry `index` of the
// repository's metadata list (MentionMessage.first); b() returns that entry's table.
package androidx.emoji2.text;

import app.core.MentionMessage;
import metadata.MetadataItem;
import metadata.MetadataList;

public final class k_2 {
    private final MentionMessage repo;
    private final int index;

    public k_2(MentionMessage repo, int index) {
        this.repo = repo;
        this.index = index;
    }

    public MetadataItem b() {
        MetadataList list = (MetadataList) repo.first;
        // Field 6 is the vector of entries; each element is a relative offset to its table.
        int vector = list.position + list.fieldOffset(6);
        vector += list.buffer.getInt(vector);
        int element = vector + 4 + index * 4;
        return new MetadataItem(element + list.buffer.getInt(element), list.buffer);
    }
}
