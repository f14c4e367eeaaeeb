package net.sf.saxon.om;

import java.util.Collections;

/**
 * Stand-in for the engine class net.sf.saxon.om.SingletonIterator: an iterator over zero or one item.
 */
public class SingletonIterator extends ListIterator {

    private SingletonIterator(Item item) {
        super(Collections.singletonList(item));
    }

    /** An iterator over the item, or over the empty sequence when the item is null. */
    public static UnfailingIterator makeIterator(Item item) {
        return item == null ? EmptyIterator.getInstance() : new SingletonIterator(item);
    }
}
