package net.sf.saxon.pattern;

import net.sf.saxon.om.NamePool;

/**
 * Stand-in for the engine class net.sf.saxon.pattern.NameTest: a node of one kind with one expanded name.
 */
public class NameTest extends NodeTest {

    private final int nodeKind;
    private final int nameCode;
    private final int fingerprint;
    private final transient NamePool pool;

    /**
     * @param nodeKind the kind of node (Type.ELEMENT etc.)
     * @param nameCode the name code or fingerprint of the name
     */
    public NameTest(int nodeKind, int nameCode, NamePool pool) {
        this.nodeKind = nodeKind;
        this.nameCode = nameCode;
        this.fingerprint = nameCode & NamePool.FP_MASK;
        this.pool = pool;
    }

    public boolean matches(int kind, int code, int annotation) {
        return kind == nodeKind && (code & NamePool.FP_MASK) == fingerprint && code != -1;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public int getPrimitiveType() {
        return nodeKind;
    }

    public boolean equals(Object other) {
        return other instanceof NameTest && ((NameTest)other).nodeKind == nodeKind
                && ((NameTest)other).fingerprint == fingerprint;
    }

    public int hashCode() {
        return nodeKind << 20 ^ fingerprint;
    }

    public String toString() {
        return pool == null ? "{" + fingerprint + "}" : pool.getDisplayName(nameCode);
    }
}
