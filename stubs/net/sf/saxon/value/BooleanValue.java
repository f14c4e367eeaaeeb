package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

/**
 * Stand-in for the engine class net.sf.saxon.value.BooleanValue: a value of xs:boolean.
 */
public final class BooleanValue extends AtomicValue {

    public static final BooleanValue TRUE = new BooleanValue(true);
    public static final BooleanValue FALSE = new BooleanValue(false);

    private final boolean value;

    private BooleanValue(boolean value) {
        super(BuiltInAtomicType.BOOLEAN);
        this.value = value;
    }

    public static BooleanValue get(boolean value) {
        return value ? TRUE : FALSE;
    }

    /** Parse true, false, 1 or 0. */
    public static ConversionResult fromString(CharSequence s) {
        // Surrounding whitespace is not removed, so " true" gives a ValidationFailure here, while
        // Saxon's fromString trims the string first.
        String t = s.toString();
        if (t.equals("true") || t.equals("1")) {
            return new BooleanValue(true);
        } else if (t.equals("false") || t.equals("0")) {
            return new BooleanValue(false);
        }
        return new ValidationFailure("invalid lexical form for xs:boolean");
    }

    public boolean getBooleanValue() {
        return value;
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    public String getStringValue() {
        return value ? "true" : "false";
    }

    public Comparable getSchemaComparable() {
        return new Key(514, value);
    }

    /** To the numeric types: 1 or 0. */
    protected ConversionResult convertPrimitive(BuiltInAtomicType target) {
        return target.isPrimitiveNumeric() ? StringValue.convertStringToAtomicType(value ? "1" : "0", target, null)
                : cannotConvert(target);
    }
}
