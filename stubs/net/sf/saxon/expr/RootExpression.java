package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Stand-in for the engine class net.sf.saxon.expr.RootExpression: the expression "/", the document node containing
 * the context node.
 */
public class RootExpression extends Expression {

    public ItemType getItemType(TypeHierarchy th) {
        return NodeKindTest.DOCUMENT;
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public int getIntrinsicDependencies() {
        return StaticProperty.DEPENDS_ON_CONTEXT_DOCUMENT;
    }

    public int computeSpecialProperties() {
        return StaticProperty.ORDERED_NODESET | StaticProperty.SINGLE_DOCUMENT_NODESET;
    }

    public Expression copy() {
        return new RootExpression();
    }

    public boolean equals(Object other) {
        return other instanceof RootExpression;
    }

    public String toString() {
        return "/";
    }

    public int hashCode() {
        return 19;
    }

    /**
     * Ignores the context set and returns a root keyed by "/" itself; Saxon adds an
     * ancestor-or-self document step from the context set, or from a context-item root when that
     * set is null.
     */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet context) {
        return new PathMap.PathMapNodeSet(pathMap.makeNewRoot(this));
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (!(item instanceof NodeInfo)) {
            throw dynamicError(item == null ? "The context item is undefined" : "The context item is not a node",
                    item == null ? "XPDY0002" : "XPTY0020", context);
        }
        NodeInfo root = ((NodeInfo)item).getRoot();
        if (root.getNodeKind() != Type.DOCUMENT) {
            throw dynamicError("The root of the tree containing the context item is not a document node",
                    "XPDY0050", context);
        }
        return root;
    }
}
