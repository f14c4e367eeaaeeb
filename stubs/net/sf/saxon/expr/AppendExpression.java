package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Stand-in for the engine class net.sf.saxon.expr.AppendExpression: the comma operator, A, B.
 */
public class AppendExpression extends BinaryExpression {

    public AppendExpression(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
    }

    public ItemType getItemType(TypeHierarchy th) {
        return Type.getCommonSuperType(operand0.getItemType(th), operand1.getItemType(th), th);
    }

    protected int computeCardinality() {
        int c = operand0.getCardinality() | operand1.getCardinality();
        boolean oneOrMore = (operand0.getCardinality() & StaticProperty.ALLOWS_ZERO) == 0
                || (operand1.getCardinality() & StaticProperty.ALLOWS_ZERO) == 0;
        return oneOrMore ? StaticProperty.ALLOWS_ONE_OR_MORE : c | StaticProperty.ALLOWS_MANY;
    }

    public Expression copy() {
        return new AppendExpression(operand0.copy(), operator, operand1.copy());
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet context) {
        return addChildrenToPathMap(pathMap, context, false);
    }

    /**
     * Reads both operands to the end before returning, unlike Saxon, whose iterator delivers the
     * items lazily, one operand after the other.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> items = new ArrayList<Item>();
        for (Expression operand : getOperands()) {
            SequenceIterator iter = operand.iterate(context);
            for (Item item = iter.next(); item != null; item = iter.next()) {
                items.add(item);
            }
        }
        return new ListIterator(items);
    }
}
