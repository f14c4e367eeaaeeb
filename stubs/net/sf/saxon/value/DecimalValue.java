package net.sf.saxon.value;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

/**
 * Stand-in for the engine class net.sf.saxon.value.DecimalValue: a value of xs:decimal, held as a BigDecimal.
 * String form: no exponent, no trailing fractional zeros ("1.5", "2", "-0.25").
 */
public class DecimalValue extends NumericValue {

    private static final Pattern LEXICAL = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");

    private final BigDecimal value;

    public DecimalValue(BigDecimal value) {
        super(BuiltInAtomicType.DECIMAL);
        this.value = value;
    }

    public static ConversionResult makeDecimalValue(CharSequence s) {
        // Surrounding whitespace is not trimmed, so " 1.5" fails here, while Saxon trims the
        // string before parsing it.
        if (!LEXICAL.matcher(s).matches()) {
            return new ValidationFailure("invalid lexical form for xs:decimal");
        }
        return new DecimalValue(new BigDecimal(s.toString()));
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DECIMAL;
    }

    public double getDoubleValue() {
        return value.doubleValue();
    }

    public BigDecimal getDecimalValue() {
        return value;
    }

    public String getStringValue() {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /** Decimal and integer values share one value space. */
    public Comparable getSchemaComparable() {
        return decimalKey(value);
    }

    static Comparable decimalKey(BigDecimal d) {
        return new Key(515, d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros());
    }
}
