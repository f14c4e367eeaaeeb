package net.sf.saxon.expr;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine interface net.sf.saxon.expr.SequenceIterable: something that delivers a sequence for a
 * dynamic context.
 */
public interface SequenceIterable {

    SequenceIterator iterate(XPathContext context) throws XPathException;
}
