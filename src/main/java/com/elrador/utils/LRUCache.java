package com.elrador.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxEntries entries that drops the least recently used entry when full. Null
 * values are allowed (a key may be remembered with no value). All methods are synchronized.
 */
public class LRUCache<K, V> {
    private final LinkedHashMap<K, V> map;

    public LRUCache(final int maxEntries) {
        // access order: get and put move an entry to the most recently used end
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxEntries;
            }
        };
    }

    public synchronized V get(Object key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    /**
     * Removes the entry of the key, if any.
     */
    public synchronized void invalidate(Object key) {
        map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }
}
