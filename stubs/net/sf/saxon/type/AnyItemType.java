package net.sf.saxon.type;

import net.sf.saxon.om.NamePool;

/**
 * Stand-in for the engine class net.sf.saxon.type.AnyItemType: item(), the type that every item matches.
 */
public final class AnyItemType implements ItemType {

    private static final AnyItemType INSTANCE = new AnyItemType();

    private AnyItemType() {
    }

    public static AnyItemType getInstance() {
        return INSTANCE;
    }

    public boolean isAtomicType() {
        return false;
    }

    public ItemType getSuperType(TypeHierarchy th) {
        return null;
    }

    public ItemType getPrimitiveItemType() {
        return this;
    }

    /** The engine's code for item() (88). */
    public int getPrimitiveType() {
        return 88;
    }

    public String toString(NamePool pool) {
        return "item()";
    }

    public String toString() {
        return "item()";
    }
}
