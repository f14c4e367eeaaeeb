/*
 * Base type of function items. Subclasses supply an arity and an invoke that takes the argument
 * values and the caller's context. Callers obtain an item through getFunction, which checks both
 * its type and its arity. They then either call invoke directly or use appendResult to gather
 * one-argument results into a shared list, as the extension functions do.
 */
package com.welromex.extra;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * A function item: a value that can be passed to the extension functions (call, try, for-each-group,
 * analyze-string, index) and invoked by them. It is an atomic value, so it can appear in a Literal and be
 * passed as an atomic argument. Two function items are equal only if they are the same object.
 */
public abstract class FirstClassFunction extends AtomicValue {

    protected FirstClassFunction() {
        // Every function item reports the generic atomic type.
        super(BuiltInAtomicType.ANY_ATOMIC);
    }

    /**
     * Get the number of arguments the function takes
     */
    public abstract int getArity();

    /**
     * Call the function
     * @param args the argument values, one for each parameter
     * @param context the dynamic context of the caller
     * @return the result of the function
     */
    public abstract ValueRepresentation invoke(ValueRepresentation[] args, XPathContext context) throws XPathException;

    /**
     * Call the function with one argument and add the items of its result to a list
     */
    void appendResult(ValueRepresentation arg, List result, XPathContext context) throws XPathException {
        // The result's items are added in order, and an empty result adds nothing.
        SequenceIterator r = Value.asIterator(invoke(new ValueRepresentation[]{arg}, context));
        for (Item i = r.next(); i != null; i = r.next()) {
            result.add(i);
        }
    }

    /**
     * Evaluate an argument that must be a function item taking the given number of arguments
     * @throws XPathException (XPTY0004) if it is not
     */
    static FirstClassFunction getFunction(Expression exp, int arity, XPathContext context) throws XPathException {
        Item f = exp.evaluateItem(context);
        // A non-function item and a wrong arity give the same error; for example, a two-argument
        // function fails where one argument is required.
        if (!(f instanceof FirstClassFunction) || ((FirstClassFunction)f).getArity() != arity) {
            throw new XPathException("Expected a function item taking " + arity + " argument(s)", "XPTY0004", context);
        }
        return (FirstClassFunction)f;
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.ANY_ATOMIC;
    }

    public Comparable getSchemaComparable() {
        // The comparison key is the identity hash code of this object.
        return Integer.valueOf(System.identityHashCode(this));
    }
}
