package net.sf.saxon.sort;

import java.util.TreeSet;

/**
 * Stand-in for the engine class net.sf.saxon.sort.IntArraySet: a set of ints iterated in ascending order.
 */
public class IntArraySet extends AbstractIntSet {

    public IntArraySet() {
        super(new TreeSet<Integer>());
    }

    /** A copy of the given set. */
    public IntArraySet(IntSet other) {
        this();
        for (IntIterator it = other.iterator(); it.hasNext(); ) {
            set.add(it.next());
        }
    }

    /** A new set holding the values of both sets. */
    public IntArraySet union(IntArraySet other) {
        IntArraySet result = new IntArraySet(this);
        result.set.addAll(other.set);
        return result;
    }

    /** The smallest value. */
    public int getFirst() {
        return ((TreeSet<Integer>)set).first();
    }
}
