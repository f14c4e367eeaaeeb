package net.sf.saxon.sort;

import java.util.TreeSet;

/**
 * Stand-in for the engine class net.sf.saxon.sort.IntRangeSet: a set of ints iterated in ascending order, with
 * equality by content (usable as a hash key).
 */
public class IntRangeSet extends AbstractIntSet {

    public IntRangeSet() {
        super(new TreeSet<Integer>());
    }
}
