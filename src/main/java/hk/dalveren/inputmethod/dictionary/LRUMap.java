package hk.dalveren.inputmethod.dictionary;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An implementation of LinkedHashMap that has a maximum size and that evicts the
 * eldest entries.
 * 
 * @param <K> The key type
 * @param <V> The value type
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {

    /**
     * Eviction starts once the size reaches capacity times load factor minus one, e.g. 100 and
     * 0.75 keep at most 74 entries.
     */
    int mUseCapacity;
    
    public LRUMap(int maxCapacity, float loadFactor) {
        // Insertion order is kept, so the eldest entry is the earliest inserted, not the least
        // recently used.
        super(maxCapacity, loadFactor);
        mUseCapacity = (int)(maxCapacity * loadFactor - 1);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() >= mUseCapacity;
    } 
}
