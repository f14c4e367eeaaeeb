package net.sf.saxon.type;

import net.sf.saxon.om.NamePool;

/**
 * Stand-in for the engine interface net.sf.saxon.type.ItemType: the type of an item (an atomic type, a node test,
 * or item()).
 */
public interface ItemType {

    boolean isAtomicType();

    /** The next type up the hierarchy (item() has none: null). */
    ItemType getSuperType(TypeHierarchy th);

    /** The primitive type at or above this one (for a node test: the node kind test; for item(): item()). */
    ItemType getPrimitiveItemType();

    /** The fingerprint of the primitive type (for node tests: the node kind). */
    int getPrimitiveType();

    String toString(NamePool pool);
}
