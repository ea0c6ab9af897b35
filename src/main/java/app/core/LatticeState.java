package app.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Item slots the engine has seen on the current page grid: entries by slot key in the order they
 * were found, lookup from an item name to its slot key, and the keys on the latest frame.
 */
public final class LatticeState {
    public final LinkedHashMap entries = new LinkedHashMap();
    public final HashMap lookup = new HashMap();
    public Set activeKeys = Collections.EMPTY_SET;
}
