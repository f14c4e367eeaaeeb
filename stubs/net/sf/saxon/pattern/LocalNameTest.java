package net.sf.saxon.pattern;

import net.sf.saxon.om.NamePool;

/**
 * Stand-in for the engine class net.sf.saxon.pattern.LocalNameTest: *:local, a node of one kind with a local name
 * in any namespace.
 */
public class LocalNameTest extends NodeTest {

    private final transient NamePool pool;
    private final int nodeKind;
    private final String localName;

    public LocalNameTest(NamePool pool, int nodeKind, String localName) {
        this.pool = pool;
        this.nodeKind = nodeKind;
        this.localName = localName;
    }

    public boolean matches(int kind, int nameCode, int annotation) {
        return kind == nodeKind && nameCode != -1 && localName.equals(pool.getLocalName(nameCode));
    }

    public int getPrimitiveType() {
        return nodeKind;
    }

    public boolean equals(Object other) {
        return other instanceof LocalNameTest && ((LocalNameTest)other).nodeKind == nodeKind
                && ((LocalNameTest)other).localName.equals(localName);
    }

    public int hashCode() {
        return localName.hashCode() ^ nodeKind;
    }

    public String toString() {
        return "*:" + localName;
    }
}
