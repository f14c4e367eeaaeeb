package net.sf.saxon.pattern;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.type.Type;

/**
 * Stand-in for the engine class net.sf.saxon.pattern.SubstitutionGroupTest: an element whose name is the head of
 * a substitution group or one of its members.
 */
public class SubstitutionGroupTest extends NodeTest {

    private final int fingerprint;
    private final IntHashSet group;

    /**
     * @param fingerprint the head of the group
     * @param group the fingerprints of the members
     */
    public SubstitutionGroupTest(int fingerprint, IntHashSet group) {
        this.fingerprint = fingerprint;
        this.group = group;
    }

    public boolean matches(int nodeKind, int nameCode, int annotation) {
        int fp = nameCode & NamePool.FP_MASK;
        return nodeKind == Type.ELEMENT && nameCode != -1 && (fp == fingerprint || group.contains(fp));
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public int getPrimitiveType() {
        return Type.ELEMENT;
    }

    public String toString() {
        return "schema-element({" + fingerprint + "})";
    }
}
