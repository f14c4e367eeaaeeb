package net.sf.saxon.sort;

/**
 * Stand-in for the engine class net.sf.saxon.sort.ComparisonKey: a hash key such that two atomic values compare
 * equal exactly when their keys are equal.
 */
public class ComparisonKey {

    private final Object key;

    public ComparisonKey(Object key) {
        this.key = key;
    }

    public boolean equals(Object other) {
        return other instanceof ComparisonKey && key.equals(((ComparisonKey)other).key);
    }

    public int hashCode() {
        return key.hashCode();
    }
}
