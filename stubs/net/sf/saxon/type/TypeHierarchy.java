package net.sf.saxon.type;

import net.sf.saxon.Configuration;

/**
 * Stand-in for the engine class net.sf.saxon.type.TypeHierarchy: subtype tests between item types, found by walking
 * up getSuperType; ID and IDREF(S) tests on type annotations.
 */
public class TypeHierarchy {

    public static final int SAME_TYPE = 0;
    public static final int SUBSUMES = 1;
    public static final int SUBSUMED_BY = 2;
    public static final int OVERLAPS = 3;
    public static final int DISJOINT = 4;

    private final Configuration config;

    public TypeHierarchy(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /** Whether every item of type sub is also of type sup. */
    public boolean isSubType(ItemType sub, ItemType sup) {
        if (sup == Type.ITEM_TYPE) {
            return true;
        }
        for (ItemType t = sub; t != null; t = t.getSuperType(this)) {
            if (t == sup || (t instanceof AtomicType && sup instanceof AtomicType
                    && ((AtomicType) t).getFingerprint() == ((AtomicType) sup).getFingerprint())) {
                return true;
            }
        }
        return false;
    }

    /** SAME_TYPE, SUBSUMES (t1 contains t2), SUBSUMED_BY, OVERLAPS or DISJOINT. */
    public int relationship(ItemType t1, ItemType t2) {
        boolean down = isSubType(t2, t1);
        boolean up = isSubType(t1, t2);
        if (down && up) {
            return SAME_TYPE;
        } else if (down) {
            return SUBSUMES;
        } else if (up) {
            return SUBSUMED_BY;
        } else if (t1.isAtomicType() || t2.isAtomicType()) {
            return DISJOINT;
        }
        // Two node tests of different kinds, such as element() and attribute(), reach this line
        // and get OVERLAPS in this stub; Saxon's TypeHierarchy reports DISJOINT for node kind
        // tests of different kinds.
        return OVERLAPS;
    }

    /** Whether the type annotation is xs:ID or a type derived from it. */
    public boolean isIdCode(int typeCode) {
        return derivesFrom(typeCode & 0xfffff, 560);
    }

    /** Whether the type annotation is xs:IDREF, xs:IDREFS, or derived from one of them. */
    public boolean isIdrefsCode(int typeCode) {
        return derivesFrom(typeCode & 0xfffff, 561) || derivesFrom(typeCode & 0xfffff, 562);
    }

    private boolean derivesFrom(int fp, int builtIn) {
        SchemaType t = fp == builtIn ? null : config.getSchemaType(fp);
        while (t != null && t.getFingerprint() != builtIn) {
            t = t instanceof ListType ? ((ListType) t).getItemType() : t.getBaseType();
        }
        return fp == builtIn || t != null;
    }
}
