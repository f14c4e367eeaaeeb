package net.sf.saxon.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Stand-in for the engine class net.sf.saxon.expr.ArithmeticExpression: +, -, *, div, idiv and mod on numbers
 * (integer arithmetic for two integers, decimal if there is no double, otherwise double; untypedAtomic operands
 * are converted to double; an empty operand gives the empty sequence).
 */
public class ArithmeticExpression extends BinaryExpression {

    public ArithmeticExpression(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
    }

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.NUMERIC;
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    public Expression copy() {
        return new ArithmeticExpression(operand0.copy(), operator, operand1.copy());
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        NumericValue v0 = operand(operand0, context);
        NumericValue v1 = v0 == null ? null : operand(operand1, context);
        if (v1 == null) {
            return null;
        }
        // The long arithmetic below wraps on overflow, unlike Saxon, which gives an
        // arbitrary-precision xs:integer result when an Int64Value sum, difference or product
        // overflows.
        if (v0 instanceof IntegerValue && v1 instanceof IntegerValue && operator != Token.DIV) {
            long a = ((IntegerValue)v0).longValue();
            long b = ((IntegerValue)v1).longValue();
            if (b == 0 && (operator == Token.IDIV || operator == Token.MOD)) {
                throw dynamicError("Integer division by zero", "FOAR0001", context);
            }
            switch (operator) {
                case Token.PLUS: return new Int64Value(a + b);
                case Token.MINUS: return new Int64Value(a - b);
                case Token.MULT: return new Int64Value(a * b);
                case Token.IDIV: return new Int64Value(a / b);
                default: return new Int64Value(a % b);
            }
        }
        if (v0 instanceof DoubleValue || v1 instanceof DoubleValue) {
            double a = v0.getDoubleValue();
            double b = v1.getDoubleValue();
            switch (operator) {
                case Token.PLUS: return new DoubleValue(a + b);
                case Token.MINUS: return new DoubleValue(a - b);
                case Token.MULT: return new DoubleValue(a * b);
                case Token.DIV: return new DoubleValue(a / b);
                case Token.MOD: return new DoubleValue(a % b);
                default:
                    if (b == 0 || Double.isNaN(a) || Double.isInfinite(a)) {
                        throw dynamicError("Invalid operands of idiv", "FOAR0002", context);
                    }
                    return new Int64Value((long)(a / b));
            }
        }
        BigDecimal a = new BigDecimal(v0.getStringValue());
        BigDecimal b = new BigDecimal(v1.getStringValue());
        if (b.signum() == 0 && (operator == Token.DIV || operator == Token.IDIV || operator == Token.MOD)) {
            throw dynamicError("Decimal division by zero", "FOAR0001", context);
        }
        switch (operator) {
            case Token.PLUS: return new DecimalValue(a.add(b));
            case Token.MINUS: return new DecimalValue(a.subtract(b));
            case Token.MULT: return new DecimalValue(a.multiply(b));
            case Token.DIV:
                BigDecimal q = a.divide(b, 18, RoundingMode.HALF_EVEN).stripTrailingZeros();
                return new DecimalValue(q.scale() < 0 ? q.setScale(0) : q);
            case Token.IDIV: return new Int64Value(a.divideToIntegralValue(b).longValue());
            default: return new DecimalValue(a.remainder(b));
        }
    }

    private NumericValue operand(Expression exp, XPathContext context) throws XPathException {
        AtomicValue v = atomizeSingle(exp, context);
        if (v == null) {
            return null;
        }
        if (v instanceof UntypedAtomicValue) {
            ConversionResult r = v.convert(BuiltInAtomicType.DOUBLE, true, context);
            if (r instanceof ValidationFailure) {
                throw dynamicError("Cannot convert '" + v.getStringValue() + "' to a number", "FORG0001", context);
            }
            v = (AtomicValue)r;
        }
        // Any non-numeric operand is an error here, unlike Saxon, which also does the XPath 2.0
        // arithmetic on dates, times and durations (for example subtracting one xs:date from
        // another).
        if (!(v instanceof NumericValue)) {
            throw dynamicError("Arithmetic operator '" + displayOperator() + "' is not defined for "
                    + v.getPrimitiveType().getDisplayName(), "XPTY0004", context);
        }
        return (NumericValue)v;
    }
}
