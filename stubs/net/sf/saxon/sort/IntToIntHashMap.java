package net.sf.saxon.sort;

import java.util.HashMap;

/**
 * Stand-in for the engine class net.sf.saxon.sort.IntToIntHashMap: a map from int keys to int values, with a
 * default value for absent keys.
 */
public class IntToIntHashMap {

    private final HashMap<Integer, Integer> map;
    private int defaultValue = Integer.MAX_VALUE;

    public IntToIntHashMap(int capacity) {
        map = new HashMap<Integer, Integer>(capacity);
    }

    public void setDefaultValue(int value) {
        defaultValue = value;
    }

    /** The value for the key, or the default value. */
    public int get(int key) {
        Integer v = map.get(key);
        return v == null ? defaultValue : v;
    }

    public void put(int key, int value) {
        map.put(key, value);
    }
}
