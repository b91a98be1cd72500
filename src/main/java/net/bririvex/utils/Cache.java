/*
 * Keeps a running total of entry sizes beside an access-ordered map of values, so put can drop
 * entries from the least recently used end until the total fits.
 */
package net.bririvex.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A least-recently-used cache. Each entry has a size; when the total passes the maximum, the
 * entries used longest ago are dropped.
 */
public class Cache<K, V> {

    private final int maxSize;
    private int size;
    /**
     * The true flag sets access order: get and put both move a key to the end, so iteration starts
     * at the least recently used entry.
     */
    private final LinkedHashMap<K, V> values = new LinkedHashMap<>(16, 0.75f, true);
    private final Map<K, Integer> sizes = new LinkedHashMap<>();

    public Cache(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized V get(K key) {
        return values.get(key);
    }

    public synchronized void put(K key, V value, int entrySize) {
        // Removing first stops a replaced key's old size from being counted twice.
        remove(key);
        values.put(key, value);
        sizes.put(key, entrySize);
        size += entrySize;
        Iterator<Map.Entry<K, V>> eldest = values.entrySet().iterator();
        // Example: maxSize 10 holding a(4) and b(4); putting c(5) makes 13, so a is dropped and
        // the total falls to 9.
        while (size > maxSize && eldest.hasNext()) {
            K eldestKey = eldest.next().getKey();
            // An entry larger than maxSize stays when it is the last one left, so size can end
            // above maxSize.
            if (eldestKey == key && values.size() == 1) {
                break;
            }
            eldest.remove();
            Integer removedSize = sizes.remove(eldestKey);
            size -= removedSize == null ? 0 : removedSize;
        }
    }

    public synchronized V remove(K key) {
        Integer removedSize = sizes.remove(key);
        if (removedSize != null) {
            size -= removedSize;
        }
        return values.remove(key);
    }
}
