package net.sf.saxon.expr;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Stand-in for the engine class net.sf.saxon.expr.PairIterator: an iterator over two objects (null ones skipped).
 */
public class PairIterator implements Iterator {

    private final Object[] items;
    private int pos;

    public PairIterator(Object one, Object two) {
        items = one == null ? new Object[]{two} : (two == null ? new Object[]{one} : new Object[]{one, two});
        if (items[0] == null) {
            pos = 1;
        }
    }

    public boolean hasNext() {
        return pos < items.length;
    }

    public Object next() {
        if (pos >= items.length) {
            throw new NoSuchElementException();
        }
        return items[pos++];
    }
}
