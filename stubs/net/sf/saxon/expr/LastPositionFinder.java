package net.sf.saxon.expr;

import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine interface net.sf.saxon.expr.LastPositionFinder: an iterator that knows its length.
 */
public interface LastPositionFinder {

    int getLastPosition() throws XPathException;
}
