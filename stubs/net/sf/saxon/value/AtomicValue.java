package net.sf.saxon.value;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;

/**
 * Stand-in for the engine class net.sf.saxon.value.AtomicValue: an atomic value, labelled with its (built-in or
 * user-defined) atomic type. It is a Value of one item, an Item, and a successful ConversionResult.
 */
public abstract class AtomicValue extends Value implements Item, ConversionResult {

    protected AtomicType typeLabel;

    protected AtomicValue(AtomicType typeLabel) {
        this.typeLabel = typeLabel;
    }

    /** The type label (a built-in or user-defined type). */
    public AtomicType getItemType(TypeHierarchy th) {
        return typeLabel;
    }

    public void setTypeLabel(AtomicType type) {
        typeLabel = type;
    }

    /** The primitive type of the value (xs:integer for all integer types, xs:duration for all durations). */
    public abstract BuiltInAtomicType getPrimitiveType();

    /** The lexical form of the value as XPath casting to string gives it. */
    public abstract String getStringValue();

    public CharSequence getStringValueCS() {
        return getStringValue();
    }

    /** The canonical lexical form: here the same as the string value. */
    public CharSequence getCanonicalLexicalRepresentation() {
        return getStringValueCS();
    }

    /**
     * A key for the value space of the primitive type: keys of equal values are equal (equals/hashCode);
     * compareTo gives the order, or Integer.MIN_VALUE when the values are not ordered relative to each other
     * (different primitive types, partial orders of durations and of dates with and without timezone, NaN).
     */
    public abstract Comparable getSchemaComparable();

    /**
     * A key for XPath comparisons (eq, lt, ...): numeric values of any type as Double, values of xs:string,
     * xs:untypedAtomic and xs:anyURI as String (codepoint order), others as getSchemaComparable().
     */
    public Comparable getXPathComparable() {
        return getSchemaComparable();
    }

    /** Equality under XPath eq (see getXPathComparable). */
    public boolean equals(Object other) {
        return other instanceof AtomicValue && getXPathComparable().equals(((AtomicValue) other).getXPathComparable());
    }

    public int hashCode() {
        return getXPathComparable().hashCode();
    }

    public String toString() {
        return getStringValue();
    }

    public SequenceIterator iterate() {
        return SingletonIterator.makeIterator(this);
    }

    public Item itemAt(int n) {
        return n == 0 ? this : null;
    }

    public int getLength() {
        return 1;
    }

    public AtomicValue asAtomic() {
        return this;
    }

    /** Convert (cast) to the given type; a failure is a dynamic error FORG0001. */
    public AtomicValue convert(AtomicType targetType, XPathContext context) throws XPathException {
        ConversionResult r = convert(targetType, true, context);
        if (r instanceof ValidationFailure) {
            throw new XPathException(((ValidationFailure)r).getMessage(), "FORG0001", context);
        }
        return (AtomicValue)r;
    }

    /**
     * Convert (cast) to the given type: an AtomicValue, or a ValidationFailure. Strings and untypedAtomic values
     * are converted through their lexical form (StringValue.convertStringToAtomicType); other values through
     * their primitive type; a user-defined target type gets its facets checked.
     */
    public ConversionResult convert(AtomicType targetType, boolean validate, XPathContext context) {
        // The validate flag only reaches the recursive call below and never changes what this stub
        // does. In Saxon, passing false lets the caller vouch that the value is already valid for
        // the target type, so further validation is not required.
        if (isSubType(typeLabel, targetType)) {
            return this;
        }
        if (this instanceof StringValue) {
            if (targetType == BuiltInAtomicType.NUMERIC) {
                targetType = BuiltInAtomicType.DOUBLE;
            }
            return StringValue.convertStringToAtomicType(getStringValueCS(), targetType, null);
        }
        if (targetType == BuiltInAtomicType.NUMERIC) {
            return this instanceof NumericValue ? this : cannotConvert(targetType);
        }
        if (!(targetType instanceof BuiltInAtomicType)) {
            ConversionResult base = convert((AtomicType) targetType.getBuiltInBaseType(), validate, context);
            return base instanceof ValidationFailure ? base
                    : StringValue.convertStringToAtomicType(((AtomicValue) base).getStringValueCS(), targetType, null);
        }
        BuiltInAtomicType target = (BuiltInAtomicType) targetType;
        int p = target.getPrimitiveType();
        if (p == 513 || p == 529 || p == 631) {
            return StringValue.convertStringToAtomicType(getStringValueCS(), target, null);
        }
        ConversionResult r = convertPrimitive((BuiltInAtomicType) target.getPrimitiveItemType());
        if (r instanceof ValidationFailure || target.isPrimitiveType()) {
            return r;
        }
        return StringValue.convertStringToAtomicType(((AtomicValue) r).getStringValueCS(), target, null);
    }

    /** Convert to another primitive type (not a string type); the default allows nothing. */
    protected ConversionResult convertPrimitive(BuiltInAtomicType target) {
        return cannotConvert(target);
    }

    protected ValidationFailure cannotConvert(AtomicType target) {
        return new ValidationFailure("Cannot convert " + getPrimitiveType().getDisplayName() + " value "
                + getStringValue() + " to " + target.getDescription());
    }

    private static boolean isSubType(ItemType sub, AtomicType sup) {
        for (ItemType t = sub; t != null; t = t.getSuperType(null)) {
            if (t == sup || (t instanceof AtomicType && ((AtomicType) t).getFingerprint() == sup.getFingerprint())) {
                return true;
            }
        }
        return false;
    }

    /** A value-space key: the primitive type (classes of comparable types share one) and a value. */
    static final class Key implements Comparable<Object> {

        private final int primitive;
        private final Object value;

        Key(int primitive, Object value) {
            this.primitive = primitive;
            this.value = value;
        }

        public boolean equals(Object other) {
            return other instanceof Key && ((Key) other).primitive == primitive && ((Key) other).value.equals(value);
        }

        public int hashCode() {
            return value.hashCode() ^ primitive;
        }

        public int compareTo(Object other) {
            if (!(other instanceof Key) || ((Key) other).primitive != primitive) {
                return Integer.MIN_VALUE;
            }
            Object v = ((Key) other).value;
            if (value.equals(v)) {
                return 0;
            } else if (value instanceof Comparable && value.getClass() == v.getClass()
                    && !(value instanceof Double && (((Double) value).isNaN() || ((Double) v).isNaN()))) {
                return ((Comparable) value).compareTo(v);
            }
            return Integer.MIN_VALUE;
        }
    }
}
