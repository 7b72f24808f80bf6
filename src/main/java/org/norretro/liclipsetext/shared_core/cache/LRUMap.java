package org.norretro.liclipsetext.shared_core.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most max entries, dropping the least recently used one.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int max;

    public LRUMap(int max) {
        super(max + 1, 1f, true);
        this.max = max;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > max;
    }
}
