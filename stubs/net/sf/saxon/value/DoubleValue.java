package net.sf.saxon.value;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

/**
 * Stand-in for the engine class net.sf.saxon.value.DoubleValue: a value of xs:double, or of xs:float (held rounded
 * to float precision).
 */
public class DoubleValue extends NumericValue {

    private static final Pattern LEXICAL =
            Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([Ee][+-]?[0-9]+)?|-?INF|NaN");

    private final double value;
    private final boolean isFloat;

    /** A value of type xs:double or xs:float (the primitive type of the given type). */
    public DoubleValue(double value, BuiltInAtomicType type) {
        super(type);
        // Here xs:float is held in a DoubleValue flagged as float, whereas Saxon represents it by
        // a separate FloatValue class.
        isFloat = type.getPrimitiveType() == 516;
        this.value = isFloat ? (float) value : value;
    }

    /** A value of type xs:double. */
    public DoubleValue(double value) {
        this(value, BuiltInAtomicType.DOUBLE);
    }

    static ConversionResult makeDoubleValue(String s, BuiltInAtomicType type) {
        if (!LEXICAL.matcher(s).matches()) {
            return new ValidationFailure("invalid lexical form for " + type.getDisplayName());
        }
        double d = s.equals("INF") ? Double.POSITIVE_INFINITY
                : s.equals("-INF") ? Double.NEGATIVE_INFINITY : Double.parseDouble(s);
        return new DoubleValue(d, type);
    }

    public BuiltInAtomicType getPrimitiveType() {
        return isFloat ? BuiltInAtomicType.FLOAT : BuiltInAtomicType.DOUBLE;
    }

    public double getDoubleValue() {
        return value;
    }

    public BigDecimal getDecimalValue() {
        return new BigDecimal(isFloat ? Float.toString((float) value) : Double.toString(value));
    }

    /** As XPath: "1.5", "100", "1.0E7", "1.0E-7", "INF", "NaN", "-0". */
    public String getStringValue() {
        if (Double.isNaN(value)) {
            return "NaN";
        } else if (Double.isInfinite(value)) {
            return value > 0 ? "INF" : "-INF";
        } else if (value == 0) {
            return 1 / value < 0 ? "-0" : "0";
        }
        BigDecimal d = getDecimalValue().stripTrailingZeros();
        double a = Math.abs(value);
        if (a >= 1e-6 && a < 1e6) {
            return d.toPlainString();
        }
        int exp = d.precision() - d.scale() - 1;
        String m = d.movePointLeft(exp).toPlainString();
        return (m.indexOf('.') < 0 ? m + ".0" : m) + "E" + exp;
    }

    public Comparable getSchemaComparable() {
        return new Key(getPrimitiveType().getFingerprint(), value);
    }
}
