package net.sf.saxon.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.value.AtomicValue;

/**
 * Stand-in for the engine interface net.sf.saxon.sort.AtomicComparer: compares atomic values.
 */
public interface AtomicComparer {

    /** A comparer bound to the dynamic context (for context-dependent comparisons). */
    AtomicComparer provideContext(XPathContext context);

    /** Negative, zero or positive; ClassCastException if the values are not comparable. */
    int compareAtomicValues(AtomicValue a, AtomicValue b) throws NoDynamicContextException;

    boolean comparesEqual(AtomicValue a, AtomicValue b) throws NoDynamicContextException;

    /** Equal keys exactly for values that compare equal. */
    ComparisonKey getComparisonKey(AtomicValue a);
}
