package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.expr.MappingIterator: the concatenation of the sequences that a
 * mapping function gives for each item of a base sequence.
 */
public class MappingIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final MappingFunction action;
    private SequenceIterator results;
    private Item current;
    private int position;

    public MappingIterator(SequenceIterator base, MappingFunction action) {
        this.base = base;
        this.action = action;
    }

    public Item next() throws XPathException {
        while (true) {
            if (results != null) {
                Item item = results.next();
                if (item != null) {
                    position++;
                    return current = item;
                }
                results = null;
            }
            Item nextSource = base.next();
            if (nextSource == null) {
                position = -1;
                return current = null;
            }
            results = action.map(nextSource);
        }
    }

    public Item current() {
        return current;
    }

    public int position() {
        return position;
    }

    public SequenceIterator getAnother() throws XPathException {
        return new MappingIterator(base.getAnother(), action);
    }
}
