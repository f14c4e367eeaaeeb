package net.sf.saxon.sort;

/**
 * Stand-in for the engine interface net.sf.saxon.sort.IntIterator: an iterator over ints.
 */
public interface IntIterator {

    boolean hasNext();

    int next();
}
