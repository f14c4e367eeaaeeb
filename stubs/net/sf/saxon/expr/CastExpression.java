package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * Stand-in for the engine class net.sf.saxon.expr.CastExpression: converts a single atomized value to an atomic
 * type, as a constructor function such as xs:date('2009-01-01') does (the empty sequence stays empty).
 */
public class CastExpression extends UnaryExpression {

    private final AtomicType targetType;

    public CastExpression(Expression operand, AtomicType targetType) {
        super(operand);
        this.targetType = targetType;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return targetType;
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    public Expression copy() {
        return new CastExpression(operand.copy(), targetType);
    }

    public boolean equals(Object other) {
        return other instanceof CastExpression && ((CastExpression)other).targetType == targetType
                && ((CastExpression)other).operand.equals(operand);
    }

    public int hashCode() {
        return operand.hashCode() ^ targetType.hashCode();
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        SequenceIterator iter = Atomizer.atomize(operand.iterate(context));
        AtomicValue value = (AtomicValue)iter.next();
        // An empty operand always gives the empty sequence, unlike Saxon, which does so only when
        // the cast allows empty, as in "cast as T?" or a constructor function, and otherwise
        // raises XPTY0004.
        if (value == null) {
            return null;
        }
        if (iter.next() != null) {
            throw dynamicError("Cannot convert a sequence of more than one item to " + targetType, "XPTY0004", context);
        }
        ConversionResult result = value.convert(targetType, true, context);
        if (result instanceof ValidationFailure) {
            throw dynamicError(((ValidationFailure)result).getMessage(), "FORG0001", context);
        }
        return (AtomicValue)result;
    }
}
