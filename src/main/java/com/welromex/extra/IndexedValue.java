/*
 * Wraps a fully read sequence and attaches lookup indexes to it on demand. Iteration passes
 * straight through to the stored sequence. findItems picks or builds the MultiIndex kept for the
 * given use expression and hands the search to it.
 */
package com.welromex.extra;

import java.util.HashMap;

import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * A sequence held in memory together with the indexes (a MultiIndex per "use" expression, built on first use)
 * through which its items can be found by the values of that expression.
 */
public class IndexedValue extends Value {

    private final Value value;
    /**
     * Maps each use expression to the MultiIndex built for it; as a HashMap it matches keys by the
     * use object's equals and hashCode.
     */
    private final HashMap indexes = new HashMap();

    /**
     * @param iter the items of the sequence; they are read at once
     */
    public IndexedValue(SequenceIterator iter) throws XPathException {
        // The iterator is consumed here, so the stored sequence can be iterated and indexed any
        // number of times.
        value = SequenceExtent.makeSequenceExtent(iter);
    }

    public SequenceIterator iterate() throws XPathException {
        return value.iterate();
    }

    /**
     * Find the items whose "use" values equal one of the given values: see MultiIndex.findItems
     * @return the matching items, in sequence order, each once
     */
    public SequenceIterator findItems(SequenceIterable use, SequenceIterator values,
                                      boolean convertUntypedToOther, AtomicComparer comparer,
                                      XPathContext context) throws XPathException {
        MultiIndex index = (MultiIndex)indexes.get(use);
        // The first lookup with a new use object builds its index over the stored sequence, and
        // later lookups reuse that index.
        if (index == null) {
            index = new MultiIndex(value);
            indexes.put(use, index);
        }
        return index.findItems(use, values, convertUntypedToOther, comparer, context);
    }
}
