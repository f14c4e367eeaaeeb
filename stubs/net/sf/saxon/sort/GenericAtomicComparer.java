package net.sf.saxon.sort;

import java.text.Collator;
import java.util.Comparator;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.value.AtomicValue;

/**
 * Stand-in for the engine class net.sf.saxon.sort.GenericAtomicComparer: compares two atomic values by their XPath
 * comparables (AtomicValue.getXPathComparable(): numbers of any numeric type compare as numbers); string-like
 * values (whose comparable is a String) are compared with the collator.
 */
public class GenericAtomicComparer implements AtomicComparer {

    private final Comparator collator;

    /** The context is not needed: values without timezone are compared as UTC. */
    public GenericAtomicComparer(Comparator collator, XPathContext context) {
        this.collator = collator == null ? CodepointCollator.getInstance() : collator;
    }

    public Comparator getCollator() {
        return collator;
    }

    public AtomicComparer provideContext(XPathContext context) {
        return this;
    }

    public int compareAtomicValues(AtomicValue a, AtomicValue b) {
        Comparable x = a.getXPathComparable();
        Comparable y = b.getXPathComparable();
        if (x instanceof String && y instanceof String) {
            return collator.compare(x, y);
        }
        return x.compareTo(y);
    }

    public boolean comparesEqual(AtomicValue a, AtomicValue b) {
        Comparable x = a.getXPathComparable();
        Comparable y = b.getXPathComparable();
        return x instanceof String && y instanceof String ? collator.compare(x, y) == 0
                : x.equals(y) && !(x instanceof Double && ((Double)x).isNaN());   // NaN equals nothing
    }

    public ComparisonKey getComparisonKey(AtomicValue a) {
        Object x = a.getXPathComparable();
        if (x instanceof Double && ((Double)x).isNaN()) x = new Object();   // a NaN key equals no other key
        return new ComparisonKey(x instanceof String && collator instanceof Collator
                ? ((Collator)collator).getCollationKey((String)x) : x);
    }
}
