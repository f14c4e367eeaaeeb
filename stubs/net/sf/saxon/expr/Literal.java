package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Value;

/**
 * Stand-in for the engine class net.sf.saxon.expr.Literal: a constant value in an expression.
 */
public class Literal extends Expression {

    private final Value value;

    public Literal(Value value) {
        this.value = value;
    }

    public Value getValue() {
        return value;
    }

    public static boolean isConstantBoolean(Expression exp, boolean value) {
        return exp instanceof Literal && ((Literal)exp).value instanceof BooleanValue
                && ((BooleanValue)((Literal)exp).value).getBooleanValue() == value;
    }

    public static boolean isEmptySequence(Expression exp) {
        return exp instanceof Literal && ((Literal)exp).value instanceof EmptySequence;
    }

    public ItemType getItemType(TypeHierarchy th) {
        ItemType type = null;
        try {
            SequenceIterator iter = value.iterate();
            for (Item item = iter.next(); item != null; item = iter.next()) {
                ItemType t = item instanceof AtomicValue ? ((AtomicValue)item).getItemType(th)
                        : NodeKindTest.makeNodeKindTest(((NodeInfo)item).getNodeKind());
                type = type == null ? t : Type.getCommonSuperType(type, t, th);
            }
        } catch (XPathException e) {
            type = null;
        }
        return type == null ? Type.ITEM_TYPE : type;
    }

    protected int computeCardinality() {
        try {
            int n = value.getLength();
            return n == 0 ? StaticProperty.EMPTY : n == 1 ? StaticProperty.EXACTLY_ONE : StaticProperty.ALLOWS_ONE_OR_MORE;
        } catch (XPathException e) {
            return StaticProperty.ALLOWS_ZERO_OR_MORE;
        }
    }

    public Expression copy() {
        return new Literal(value);
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet context) {
        return null;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return value.iterate();
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return value.itemAt(0);
    }

    public boolean equals(Object other) {
        return other instanceof Literal && value.equals(((Literal)other).value);
    }

    public String toString() {
        return value.toString();
    }

    public int hashCode() {
        return value.hashCode();
    }
}
