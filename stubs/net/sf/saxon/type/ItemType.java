package net.sf.saxon.type;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;

/**
 * Stand-in for the engine interface net.sf.saxon.type.ItemType: the type of an item (an atomic type, a node test,
 * or item()).
 */
public interface ItemType {

    boolean isAtomicType();

    boolean matchesItem(Item item, boolean allowURIPromotion, Configuration config);

    /** The next type up the hierarchy (item() has none: null). */
    ItemType getSuperType(TypeHierarchy th);

    /** The primitive type at or above this one (for a node test: the node kind test; for item(): item()). */
    ItemType getPrimitiveItemType();

    /** The fingerprint of the primitive type (for node tests: the node kind). */
    int getPrimitiveType();

    /** The type of the atomic values obtained by atomizing an item of this type. */
    AtomicType getAtomizedItemType();

    String toString(NamePool pool);
}
