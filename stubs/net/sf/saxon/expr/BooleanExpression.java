package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;

/**
 * Stand-in for the engine class net.sf.saxon.expr.BooleanExpression: A and B, A or B on effective boolean values.
 */
public class BooleanExpression extends BinaryExpression {

    public BooleanExpression(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
    }

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.BOOLEAN;
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public Expression copy() {
        return new BooleanExpression(operand0.copy(), operator, operand1.copy());
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        boolean b0 = operand0.effectiveBooleanValue(context);
        return operator == Token.AND ? b0 && operand1.effectiveBooleanValue(context)
                : b0 || operand1.effectiveBooleanValue(context);
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }
}
