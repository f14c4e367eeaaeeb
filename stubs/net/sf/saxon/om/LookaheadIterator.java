package net.sf.saxon.om;

/**
 * Stand-in for the engine interface net.sf.saxon.om.LookaheadIterator: an iterator that tells whether more items
 * follow.
 */
public interface LookaheadIterator extends SequenceIterator {

    boolean hasNext();
}
