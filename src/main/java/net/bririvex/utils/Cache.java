package net.bririvex.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A least-recently-used cache bounded by the total size of its entries: each put gives the
 * entry's size, and the least recently used entries go once the total passes the capacity.
 */
public class Cache<K, V> {
    private final int fCapacity;
    private final LinkedHashMap<K, V> fMap = new LinkedHashMap<>(16, 0.75f, true);
    private final Map<K, Integer> fSizes = new LinkedHashMap<>();
    private int fTotal;

    public Cache(int capacity) {
        fCapacity = capacity;
    }

    public V get(K key) {
        return fMap.get(key);
    }

    public void put(K key, V value, int size) {
        Integer old = fSizes.remove(key);
        if (old != null) fTotal -= old;
        fMap.put(key, value);
        fSizes.put(key, size);
        fTotal += size;
        Iterator<Map.Entry<K, V>> eldest = fMap.entrySet().iterator();
        // The newest entry is last in access order and always stays.
        while (fTotal > fCapacity && fMap.size() > 1) {
            K k = eldest.next().getKey();
            eldest.remove();
            fTotal -= fSizes.remove(k);
        }
    }
}
