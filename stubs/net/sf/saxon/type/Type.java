package net.sf.saxon.type;

/**
 * Stand-in for the engine class net.sf.saxon.type.Type: node kind codes, item(), and static tests on types.
 */
public abstract class Type {

    public static final short NODE = 0;
    public static final short ELEMENT = 1;
    public static final short ATTRIBUTE = 2;
    public static final short TEXT = 3;
    public static final short PROCESSING_INSTRUCTION = 7;
    public static final short COMMENT = 8;
    public static final short DOCUMENT = 9;
    public static final short NAMESPACE = 13;

    public static final ItemType ITEM_TYPE = AnyItemType.getInstance();

    private Type() {
    }

    /** Whether the fingerprint is that of a primitive atomic type (the 19 of XML Schema, integer, untypedAtomic). */
    public static boolean isPrimitiveType(int fingerprint) {
        return (fingerprint >= 513 && fingerprint <= 532) || fingerprint == 631;
    }

    /** The lowest type that both types are subtypes of. */
    public static ItemType getCommonSuperType(ItemType t1, ItemType t2, TypeHierarchy th) {
        for (ItemType t = t1; t != null; t = t.getSuperType(th)) {
            if (th.isSubType(t2, t)) {
                return t;
            }
        }
        return ITEM_TYPE;
    }

    /**
     * Whether values of two primitive types can be compared (untypedAtomic and anyURI count as string, the numeric
     * types as one); ordered = for less/greater than rather than equality.
     */
    public static boolean isComparable(BuiltInAtomicType t1, BuiltInAtomicType t2, boolean ordered) {
        int p1 = comparisonClass(t1);
        if (p1 != comparisonClass(t2)) {
            return false;
        }
        return !ordered || (t1.isOrdered() && t2.isOrdered() && (p1 != 518 || t1 == t2));
    }

    private static int comparisonClass(BuiltInAtomicType t) {
        int p = t.getPrimitiveType();
        return p == 631 || p == 529 ? 513 : t.isPrimitiveNumeric() ? 515 : p;
    }
}
