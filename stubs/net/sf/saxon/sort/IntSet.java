package net.sf.saxon.sort;

/**
 * Stand-in for the engine interface net.sf.saxon.sort.IntSet: a set of ints.
 */
public interface IntSet {

    /** Add a value; true if it was not present. */
    boolean add(int value);

    /** Remove a value; true if it was present. */
    boolean remove(int value);

    boolean contains(int value);

    boolean isEmpty();

    int size();

    IntIterator iterator();
}
