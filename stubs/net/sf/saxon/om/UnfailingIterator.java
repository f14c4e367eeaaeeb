package net.sf.saxon.om;

/**
 * Stand-in for the engine interface net.sf.saxon.om.UnfailingIterator: a SequenceIterator that throws no errors.
 */
public interface UnfailingIterator extends SequenceIterator {

    Item next();

    Item current();

    int position();

    SequenceIterator getAnother();
}
