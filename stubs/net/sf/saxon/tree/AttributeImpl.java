package net.sf.saxon.tree;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * Stand-in for the engine class net.sf.saxon.tree.AttributeImpl: an attribute node, made on request from its
 * element's attribute list (or standing alone, without parent).
 */
public class AttributeImpl extends NodeImpl {

    private final int nameCode;
    private final int typeCode;
    private final String value;

    public AttributeImpl(NodeImpl element, int nameCode, int typeCode, String value) {
        parent = element;
        this.nameCode = nameCode;
        this.typeCode = typeCode;
        this.value = value;
    }

    public int getNodeKind() {
        return Type.ATTRIBUTE;
    }

    public int getNameCode() {
        return nameCode;
    }

    public int getTypeAnnotation() {
        return typeCode;
    }

    public String getStringValue() {
        return value;
    }

    int siblingPosition() {
        return ((ElementImpl)parent).getAttributeList().getIndexByFingerprint(getFingerprint()) - 1000000;
    }

    public boolean isSameNodeInfo(NodeInfo other) {
        return other instanceof AttributeImpl && parent != null && parent == ((AttributeImpl)other).parent
                && nameCode == ((AttributeImpl)other).nameCode || this == other;
    }
}
