package net.sf.saxon.pattern;

import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Stand-in for the engine class net.sf.saxon.pattern.AnyNodeTest: node(), matching every node.
 */
public final class AnyNodeTest extends NodeTest {

    private static final AnyNodeTest INSTANCE = new AnyNodeTest();

    private AnyNodeTest() {
    }

    public static AnyNodeTest getInstance() {
        return INSTANCE;
    }

    public boolean matches(int nodeKind, int nameCode, int annotation) {
        return true;
    }

    public ItemType getSuperType(TypeHierarchy th) {
        return Type.ITEM_TYPE;
    }

    public String toString() {
        return "node()";
    }
}
