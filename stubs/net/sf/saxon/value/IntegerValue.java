package net.sf.saxon.value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Pattern;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

/**
 * Stand-in for the engine class net.sf.saxon.value.IntegerValue: a value of xs:integer or a type derived from it;
 * Int64Value when it fits in a long, otherwise BigIntegerValue. Also the range checks of the built-in integer types.
 */
public abstract class IntegerValue extends NumericValue {

    private static final Pattern LEXICAL = Pattern.compile("[+-]?[0-9]+");
    private static final BigInteger MAX_UNSIGNED_LONG = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

    protected IntegerValue() {
        // Every integer here is labelled xs:integer, and no subtype label can be set, while
        // Saxon's integer values can carry a derived type label such as xs:int.
        super(BuiltInAtomicType.INTEGER);
    }

    /** Parse an integer (leading and trailing whitespace allowed): an IntegerValue or a ValidationFailure. */
    public static ConversionResult stringToInteger(CharSequence s) {
        String t = Whitespace.trim(s);
        if (!LEXICAL.matcher(t).matches()) {
            return new ValidationFailure("invalid lexical form for xs:integer: " + t);
        }
        return makeIntegerValue(new BigInteger(t.startsWith("+") ? t.substring(1) : t));
    }

    public static IntegerValue makeIntegerValue(BigInteger value) {
        return value.bitLength() < 64 ? new Int64Value(value.longValue()) : new BigIntegerValue(value);
    }

    /** Whether the value is in the range of the built-in type (any type other than the integer subtypes: true). */
    public static boolean checkRange(long value, BuiltInAtomicType type) {
        return checkBigRange(BigInteger.valueOf(value), type);
    }

    public static boolean checkBigRange(BigInteger value, BuiltInAtomicType type) {
        int sign = value.signum();
        switch (type.getFingerprint()) {
            case 533: return sign <= 0;
            case 534: return sign < 0;
            case 535: return value.bitLength() < 64;
            case 536: return value.bitLength() < 32;
            case 537: return value.bitLength() < 16;
            case 538: return value.bitLength() < 8;
            case 539: return sign >= 0;
            case 540: return sign > 0;
            case 541: return sign >= 0 && value.compareTo(MAX_UNSIGNED_LONG) <= 0;
            case 542: return sign >= 0 && value.bitLength() <= 32;
            case 543: return sign >= 0 && value.bitLength() <= 16;
            case 544: return sign >= 0 && value.bitLength() <= 8;
            default: return true;
        }
    }

    /** Whether this value is in the range of the built-in type. */
    public boolean checkRange(BuiltInAtomicType type) {
        return checkBigRange(asBigInteger(), type);
    }

    public abstract BigInteger asBigInteger();

    /** The value as a long (truncated to 64 bits if it does not fit). */
    public long longValue() {
        return asBigInteger().longValue();
    }

    /** Compare with a long: negative, zero or positive. (Declared to throw, as callers catch it.) */
    public int compareTo(long other) throws XPathException {
        return asBigInteger().compareTo(BigInteger.valueOf(other));
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.INTEGER;
    }

    public double getDoubleValue() {
        return asBigInteger().doubleValue();
    }

    public BigDecimal getDecimalValue() {
        return new BigDecimal(asBigInteger());
    }

    public String getStringValue() {
        return asBigInteger().toString();
    }

    public Comparable getSchemaComparable() {
        return DecimalValue.decimalKey(getDecimalValue());
    }
}
