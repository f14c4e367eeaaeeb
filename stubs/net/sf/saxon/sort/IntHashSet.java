package net.sf.saxon.sort;

import java.util.HashSet;

/**
 * Stand-in for the engine class net.sf.saxon.sort.IntHashSet: an unordered set of ints.
 */
public class IntHashSet extends AbstractIntSet {

    public IntHashSet(int capacity) {
        super(new HashSet<Integer>(capacity));
    }
}
