package net.sf.saxon.expr;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Stand-in for the engine class net.sf.saxon.expr.MonoIterator: an iterator over a single object.
 */
public class MonoIterator implements Iterator {

    private Object thing;

    public MonoIterator(Object thing) {
        this.thing = thing;
    }

    public boolean hasNext() {
        return thing != null;
    }

    public Object next() {
        if (thing == null) {
            throw new NoSuchElementException();
        }
        Object t = thing;
        thing = null;
        return t;
    }
}
