package net.sf.saxon.sort;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Stand-in for the engine class net.sf.saxon.sort.IntHashMap: a map from int keys to objects.
 */
public class IntHashMap {

    private final HashMap<Integer, Object> map;

    public IntHashMap(int capacity) {
        map = new HashMap<Integer, Object>(capacity);
    }

    /** The value for the key, or null. */
    public Object get(int key) {
        return map.get(key);
    }

    public void put(int key, Object value) {
        map.put(key, value);
    }

    /** Remove the key; true if it was present. */
    public boolean remove(int key) {
        return map.remove(key) != null;
    }

    public int size() {
        return map.size();
    }

    public IntIterator keyIterator() {
        return AbstractIntSet.intIterator(map.keySet().iterator());
    }

    public Iterator valueIterator() {
        return map.values().iterator();
    }
}
