package net.sf.saxon.sort;

/**
 * Stand-in for the engine class net.sf.saxon.sort.ComparisonKey: a hash key such that two atomic values compare
 * equal exactly when their keys are equal.
 */
public class ComparisonKey {

    private final int category;
    private final Object key;

    /** category separates values that are never comparable (e.g. strings and numbers). */
    public ComparisonKey(int category, Object key) {
        this.category = category;
        this.key = key;
    }

    public boolean equals(Object other) {
        return other instanceof ComparisonKey && category == ((ComparisonKey)other).category
                && key.equals(((ComparisonKey)other).key);
    }

    public int hashCode() {
        return category ^ key.hashCode();
    }
}
