package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine interface net.sf.saxon.om.SequenceIterator: a pull iterator over the items of a sequence.
 */
public interface SequenceIterator {

    /** The next item, or null at the end. */
    Item next() throws XPathException;

    Item current();

    /** 1-based position of the current item; 0 before the first, -1 after the end. */
    int position();

    /** A new iterator over the same sequence, from the start. */
    SequenceIterator getAnother() throws XPathException;
}
