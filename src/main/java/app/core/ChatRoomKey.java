/*
 * Value key made of an id plus an ItemCrop's cropId and source. equals and hashCode both use these
 * same three fields, so keys behave consistently in hash maps and sets. equals calls methods on
 * this key's id, label and profile directly, so these must be non-null.
 */
package app.core;

import java.util.Objects;

public final class ChatRoomKey {
    public final String id;
    public final String label;
    public final ItemBounds profile;

    public ChatRoomKey(String id, ItemCrop c) {
        this.id = id;
        this.label = c.cropId;
        this.profile = c.source;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ChatRoomKey)) {
            return false;
        }
        ChatRoomKey other2 = (ChatRoomKey) other;
        String id1 = this.id;
        String id2 = other2.id;
        return (id1.equals(id2)
                && label.equals(other2.label)
                && profile.equals(other2.profile));
    }

    @Override
    public final int hashCode() {
        return Objects.hash(id, label, profile);
    }
}
