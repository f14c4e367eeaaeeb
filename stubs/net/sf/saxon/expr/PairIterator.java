package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the engine class net.sf.saxon.expr.PairIterator: an iterator over two objects (null ones skipped).
 */
public class PairIterator implements Iterator {

    private final Iterator<Object> items;

    public PairIterator(Object one, Object two) {
        List<Object> list = new ArrayList<Object>(2);
        if (one != null) {
            list.add(one);
        }
        if (two != null) {
            list.add(two);
        }
        items = list.iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public Object next() {
        return items.next();
    }
}
