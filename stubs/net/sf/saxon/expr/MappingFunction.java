package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine interface net.sf.saxon.expr.MappingFunction: maps one item to a sequence (null for none).
 */
public interface MappingFunction {

    SequenceIterator map(Item item) throws XPathException;
}
