package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Stand-in for the engine class net.sf.saxon.expr.ContextItemExpression: the expression ".".
 */
public class ContextItemExpression extends Expression {

    private ItemType itemType = Type.ITEM_TYPE;

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        if (contextItemType == null) {
            throw new XPathException("The context item is undefined here", "XPDY0002", null);
        }
        itemType = contextItemType;
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return itemType;
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public int getIntrinsicDependencies() {
        return StaticProperty.DEPENDS_ON_CONTEXT_ITEM;
    }

    public Expression copy() {
        return new ContextItemExpression();
    }

    public boolean equals(Object other) {
        return other instanceof ContextItemExpression;
    }

    public String toString() {
        return ".";
    }

    public int hashCode() {
        return 17;
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet context) {
        return context != null ? context : new PathMap.PathMapNodeSet(pathMap.makeNewRoot(this));
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (item == null) {
            throw dynamicError("The context item is undefined", "XPDY0002", context);
        }
        return item;
    }
}
