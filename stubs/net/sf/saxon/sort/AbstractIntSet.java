package net.sf.saxon.sort;

import java.util.Iterator;
import java.util.Set;

/**
 * Stand-in for the engine class net.sf.saxon.sort.AbstractIntSet: common code of the int sets, held in a
 * java.util.Set of Integers. Two sets are equal when they hold the same values.
 */
abstract class AbstractIntSet implements IntSet {

    final Set<Integer> set;

    AbstractIntSet(Set<Integer> set) {
        this.set = set;
    }

    public boolean add(int value) {
        return set.add(value);
    }

    public boolean remove(int value) {
        return set.remove(value);
    }

    public boolean contains(int value) {
        return set.contains(value);
    }

    public boolean isEmpty() {
        return set.isEmpty();
    }

    public int size() {
        return set.size();
    }

    public IntIterator iterator() {
        return intIterator(set.iterator());
    }

    /** The Integers of the iterator as ints */
    static IntIterator intIterator(final Iterator<Integer> it) {
        return new IntIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public int next() {
                return it.next();
            }
        };
    }

    public boolean equals(Object other) {
        return other instanceof AbstractIntSet && set.equals(((AbstractIntSet)other).set);
    }

    public int hashCode() {
        return set.hashCode();
    }
}
