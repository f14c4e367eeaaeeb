package net.sf.saxon.pattern;

import net.sf.saxon.om.NamePool;

/**
 * Stand-in for the engine class net.sf.saxon.pattern.NamespaceTest: prefix:*, a node of one kind in one namespace.
 */
public class NamespaceTest extends NodeTest {

    private final transient NamePool pool;
    private final int nodeKind;
    private final String uri;

    public NamespaceTest(NamePool pool, int nodeKind, String uri) {
        this.pool = pool;
        this.nodeKind = nodeKind;
        this.uri = uri;
    }

    public boolean matches(int kind, int nameCode, int annotation) {
        return kind == nodeKind && nameCode != -1 && uri.equals(pool.getURI(nameCode));
    }

    public int getPrimitiveType() {
        return nodeKind;
    }

    public boolean equals(Object other) {
        return other instanceof NamespaceTest && ((NamespaceTest)other).nodeKind == nodeKind
                && ((NamespaceTest)other).uri.equals(uri);
    }

    public int hashCode() {
        return uri.hashCode() ^ nodeKind;
    }

    public String toString() {
        return "{" + uri + "}*";
    }
}
