package net.sf.saxon.om;

import java.util.Collections;

/**
 * Stand-in for the engine class net.sf.saxon.om.EmptyIterator: an iterator over the empty sequence.
 */
public class EmptyIterator extends ListIterator {

    private static final EmptyIterator INSTANCE = new EmptyIterator();

    private EmptyIterator() {
        super(Collections.EMPTY_LIST);
    }

    public static EmptyIterator getInstance() {
        return INSTANCE;
    }

    public SequenceIterator getAnother() {
        return INSTANCE;
    }
}
