package net.sf.saxon.pattern;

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

    public String toString() {
        return "node()";
    }
}
