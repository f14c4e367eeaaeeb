package net.sf.saxon.sort;

import java.util.Comparator;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * Stand-in for the engine class net.sf.saxon.sort.GenericAtomicComparer: compares two atomic values: strings (and
 * values derived from xs:string, xs:untypedAtomic, xs:anyURI) with the collator, other values by their
 * value-space comparables (AtomicValue.getSchemaComparable()).
 */
public class GenericAtomicComparer implements AtomicComparer {

    private final Comparator collator;
    private final XPathContext context;

    public GenericAtomicComparer(Comparator collator, XPathContext context) {
        this.collator = collator == null ? CodepointCollator.getInstance() : collator;
        this.context = context;
    }

    public AtomicComparer provideContext(XPathContext context) {
        return new GenericAtomicComparer(collator, context);
    }

    public int compareAtomicValues(AtomicValue a, AtomicValue b) {
        if (a instanceof StringValue || b instanceof StringValue) {
            if (!(a instanceof StringValue && b instanceof StringValue)) {
                throw new ClassCastException("Cannot compare " + a.getStringValue() + " with " + b.getStringValue());
            }
            return collator.compare(a.getStringValue(), b.getStringValue());
        }
        return ((Comparable)a.getSchemaComparable()).compareTo(b.getSchemaComparable());
    }

    public boolean comparesEqual(AtomicValue a, AtomicValue b) {
        if (a instanceof StringValue && b instanceof StringValue) {
            return collator.compare(a.getStringValue(), b.getStringValue()) == 0;
        }
        return !(a instanceof StringValue || b instanceof StringValue)
                && a.getSchemaComparable().equals(b.getSchemaComparable());
    }

    public ComparisonKey getComparisonKey(AtomicValue a) {
        if (a instanceof StringValue) {
            return new ComparisonKey(0, collator instanceof java.text.Collator
                    ? ((java.text.Collator)collator).getCollationKey(a.getStringValue()) : a.getStringValue());
        }
        return new ComparisonKey(1, a.getSchemaComparable());
    }
}
