package net.sf.saxon.expr;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Stand-in for the engine class net.sf.saxon.expr.AxisExpression: an axis step such as child::x or @y, selecting
 * the nodes on the axis from the context node that satisfy the node test.
 */
public class AxisExpression extends Expression {

    private final byte axis;
    private final NodeTest test;

    /**
     * @param axis the axis (Axis.CHILD etc.)
     * @param nodeTest the node test, or null for any node
     */
    public AxisExpression(byte axis, NodeTest nodeTest) {
        this.axis = axis;
        this.test = nodeTest;
    }

    public byte getAxis() {
        return axis;
    }

    /** @return the node test, or null if any node on the axis is selected */
    public NodeTest getNodeTest() {
        return test;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        if (contextItemType == null) {
            throw new XPathException("Axis step " + this + " cannot be used here: the context item is undefined",
                    "XPDY0002", null);
        }
        if (contextItemType.isAtomicType()) {
            throw new XPathException("Axis step " + this + " cannot be used here: the context item is an atomic value",
                    "XPTY0020", null);
        }
        // Returns the step unchanged, unlike Saxon, which also checks whether the axis can ever
        // select a node matching the test from the given context type and warns when it cannot.
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        if (test != null) {
            return test;
        }
        return axis == Axis.ATTRIBUTE ? NodeKindTest.ATTRIBUTE : AnyNodeTest.getInstance();
    }

    protected int computeCardinality() {
        if (axis == Axis.SELF || axis == Axis.PARENT
                || (axis == Axis.ATTRIBUTE && test != null && test.getFingerprint() != -1)) {
            return StaticProperty.ALLOWS_ZERO_OR_ONE;
        }
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int getIntrinsicDependencies() {
        return StaticProperty.DEPENDS_ON_CONTEXT_ITEM;
    }

    public Expression copy() {
        return new AxisExpression(axis, test);
    }

    public boolean equals(Object other) {
        return other instanceof AxisExpression && ((AxisExpression)other).axis == axis
                && (test == null ? ((AxisExpression)other).test == null : test.equals(((AxisExpression)other).test));
    }

    public int hashCode() {
        return axis * 31 + (test == null ? 0 : test.hashCode());
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet context) {
        if (context == null) {
            context = new PathMap.PathMapNodeSet(pathMap.makeNewRoot(new ContextItemExpression()));
        }
        return context.createArc(this);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (item == null) {
            throw dynamicError("The context item for axis step " + this + " is undefined", "XPDY0002", context);
        }
        if (!(item instanceof NodeInfo)) {
            throw dynamicError("The context item for axis step " + this + " is not a node", "XPTY0020", context);
        }
        NodeInfo node = (NodeInfo)item;
        return test == null ? node.iterateAxis(axis) : node.iterateAxis(axis, test);
    }

    public String toString() {
        return Axis.axisName[axis] + "::" + (test == null ? "node()" : test.toString());
    }
}
