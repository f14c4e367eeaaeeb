/*
 * Looks values up in an index item by invoking the index as a one-argument function, with the
 * values as that one argument.
 */
package com.welromex.extra;

import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Value;

/**
 * The function find(index, values*): the items of an index made by index() that have a key equal to one of the
 * values, in sequence order, each once. Without values nothing is found.
 */
public class Find extends SystemFunction {

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item index = argument[0].evaluateItem(context);
        // Any other item, including a plain function item, is rejected with XPTY0004.
        if (!(index instanceof Index.Table)) {
            throw new XPathException("The first argument of find() is not an index", "XPTY0004", context);
        }
        // With only the index argument, the lookup runs on the empty sequence.
        ValueRepresentation values = argument.length == 2 ? ExpressionTool.eagerEvaluate(argument[1], context)
                : EmptySequence.getInstance();
        // The index's invoke performs the lookup, and its result is returned as the iterator.
        return Value.asIterator(((Index.Table)index).invoke(new ValueRepresentation[]{values}, context));
    }
}
