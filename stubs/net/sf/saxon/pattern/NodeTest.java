package net.sf.saxon.pattern;

import java.io.Serializable;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Stand-in for the engine class net.sf.saxon.pattern.NodeTest: a test on the kind, name and type annotation of a
 * node; also the item type of the nodes it matches.
 */
public abstract class NodeTest implements ItemType, Serializable {

    /**
     * @param nodeKind the node kind (Type.ELEMENT etc.)
     * @param nameCode the name code or fingerprint of the node, -1 if it has no name
     * @param annotation the type annotation, -1 if not known
     */
    public abstract boolean matches(int nodeKind, int nameCode, int annotation);

    public boolean matches(NodeInfo node) {
        return matches(node.getNodeKind(), node.getNameCode(), node.getTypeAnnotation());
    }

    /** @return the fingerprint of the name the test requires, -1 if it does not require one name */
    public int getFingerprint() {
        return -1;
    }

    /** @return the kind of node matched (Type.NODE if several kinds) */
    public int getPrimitiveType() {
        return Type.NODE;
    }

    public boolean isAtomicType() {
        return false;
    }

    /** @return the kind test of the node kind (node() if several kinds are matched) */
    public ItemType getSuperType(TypeHierarchy th) {
        return getPrimitiveItemType();
    }

    public ItemType getPrimitiveItemType() {
        return getPrimitiveType() == Type.NODE ? AnyNodeTest.getInstance()
                : NodeKindTest.makeNodeKindTest(getPrimitiveType());
    }

    public String toString(NamePool pool) {
        return toString();
    }
}
