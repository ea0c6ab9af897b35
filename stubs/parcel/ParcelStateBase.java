// Stand-in for the obfuscated versioned-parcel base (parcel.ParcelStateBase) that ParcelEntryCursor
// extends: the three shared caches and the three methods it implements.
package parcel;

import collection.KeyIndex;

public abstract class ParcelStateBase {
    public final KeyIndex source;
    public final KeyIndex used;
    public final KeyIndex finished;

    public ParcelStateBase(KeyIndex source, KeyIndex used, KeyIndex finished) {
        this.source = source;
        this.used = used;
        this.finished = finished;
    }

    public abstract ParcelStateBase copy();

    public abstract boolean seek(int key);

    public abstract void beginEntry(int key);
}
