package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Stand-in for the engine class net.sf.saxon.expr.VennExpression, for the union operator only: A | B, the nodes of
 * both operands in document order without duplicates.
 */
public class VennExpression extends BinaryExpression {

    public VennExpression(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
    }

    public ItemType getItemType(TypeHierarchy th) {
        // When the operand types differ the result is node(); Saxon's VennExpression computes
        // their common supertype instead, which can be narrower.
        ItemType t0 = operand0.getItemType(th);
        return t0.equals(operand1.getItemType(th)) ? t0 : AnyNodeTest.getInstance();
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int computeSpecialProperties() {
        return StaticProperty.ORDERED_NODESET;
    }

    public Expression copy() {
        return new VennExpression(operand0.copy(), operator, operand1.copy());
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet context) {
        return addChildrenToPathMap(pathMap, context, false);
    }

    /**
     * The operator is never read, so any operator code yields the union; Saxon's VennExpression
     * also evaluates intersect and except.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> nodes = new ArrayList<Item>();
        for (Expression operand : getOperands()) {
            SequenceIterator iter = operand.iterate(context);
            for (Item item = iter.next(); item != null; item = iter.next()) {
                if (!(item instanceof NodeInfo)) {
                    throw dynamicError("An operand of '|' contains an item that is not a node", "XPTY0004", context);
                }
                nodes.add(item);
            }
        }
        return new ListIterator(ExpressionTool.sortAndDeduplicate(nodes));
    }
}
