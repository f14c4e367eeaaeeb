package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;

/**
 * Stand-in for the engine class net.sf.saxon.value.NumericValue: a value of xs:decimal, xs:integer, xs:float or
 * xs:double (or a type derived from one of them).
 */
public abstract class NumericValue extends AtomicValue {

    protected NumericValue(AtomicType type) {
        super(type);
    }

    public abstract double getDoubleValue();

    /** The exact decimal value (finite values only). */
    public abstract BigDecimal getDecimalValue();

    public Comparable getXPathComparable() {
        return getDoubleValue();
    }

    /** Numeric conversions: to decimal and integer (truncating; not from NaN or infinity), float, double, boolean. */
    protected ConversionResult convertPrimitive(BuiltInAtomicType target) {
        double d = getDoubleValue();
        switch (target.getFingerprint()) {
            case 514:
                return BooleanValue.get(d != 0 && !Double.isNaN(d));
            case 516:
            case 517:
                return new DoubleValue(d, target);
            case 515:
            case 532:
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    return cannotConvert(target);
                }
                return target == BuiltInAtomicType.DECIMAL ? new DecimalValue(getDecimalValue())
                        : IntegerValue.makeIntegerValue(getDecimalValue().toBigInteger());
            // No branch yields a string, so a cast to xs:string or xs:untypedAtomic always fails
            // in this stub, unlike Saxon, where both casts work.
            default:
                return cannotConvert(target);
        }
    }
}
