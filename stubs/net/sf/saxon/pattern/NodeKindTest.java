package net.sf.saxon.pattern;

import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Stand-in for the engine class net.sf.saxon.pattern.NodeKindTest: a test on the node kind only, such as element().
 */
public final class NodeKindTest extends NodeTest {

    public static final NodeKindTest DOCUMENT = new NodeKindTest(Type.DOCUMENT, "document-node()");
    public static final NodeKindTest ELEMENT = new NodeKindTest(Type.ELEMENT, "element()");
    public static final NodeKindTest ATTRIBUTE = new NodeKindTest(Type.ATTRIBUTE, "attribute()");
    public static final NodeKindTest TEXT = new NodeKindTest(Type.TEXT, "text()");
    public static final NodeKindTest COMMENT = new NodeKindTest(Type.COMMENT, "comment()");
    public static final NodeKindTest PROCESSING_INSTRUCTION =
            new NodeKindTest(Type.PROCESSING_INSTRUCTION, "processing-instruction()");
    public static final NodeKindTest NAMESPACE = new NodeKindTest(Type.NAMESPACE, "namespace-node()");

    private final int kind;
    private final String display;

    private NodeKindTest(int kind, String display) {
        this.kind = kind;
        this.display = display;
    }

    /** @return the test for the node kind; node() for any other number */
    public static NodeTest makeNodeKindTest(int kind) {
        switch (kind) {
            case Type.DOCUMENT: return DOCUMENT;
            case Type.ELEMENT: return ELEMENT;
            case Type.ATTRIBUTE: return ATTRIBUTE;
            case Type.TEXT: return TEXT;
            case Type.COMMENT: return COMMENT;
            case Type.PROCESSING_INSTRUCTION: return PROCESSING_INSTRUCTION;
            case Type.NAMESPACE: return NAMESPACE;
            // In this stub, any other number gives node(). The engine's factory throws
            // IllegalArgumentException for an unknown node kind.
            default: return AnyNodeTest.getInstance();
        }
    }

    public boolean matches(int nodeKind, int nameCode, int annotation) {
        return nodeKind == kind;
    }

    public ItemType getSuperType(TypeHierarchy th) {
        return AnyNodeTest.getInstance();
    }

    public int getPrimitiveType() {
        return kind;
    }

    public String toString() {
        return display;
    }
}
