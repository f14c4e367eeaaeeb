package net.sf.saxon.value;

import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.SequenceIterator;

/**
 * Stand-in for the engine class net.sf.saxon.value.EmptySequence: the empty sequence.
 */
public final class EmptySequence extends Value {

    private static final EmptySequence INSTANCE = new EmptySequence();

    private EmptySequence() {
    }

    public static EmptySequence getInstance() {
        return INSTANCE;
    }

    public SequenceIterator iterate() {
        return EmptyIterator.getInstance();
    }
}
