package net.sf.saxon.om;

import java.util.List;

/**
 * Stand-in for the engine class net.sf.saxon.om.ListIterator: iterates the items of a java.util.List (used for the
 * axes of the tree and for singletons).
 */
public class ListIterator implements AxisIterator, LookaheadIterator {

    private final List list;
    private int position;

    public ListIterator(List list) {
        this.list = list;
    }

    public boolean hasNext() {
        return position < list.size();
    }

    public Item next() {
        if (position < list.size()) {
            return (Item)list.get(position++);
        }
        position = list.size() + 1;
        return null;
    }

    public Item current() {
        return position > 0 && position <= list.size() ? (Item)list.get(position - 1) : null;
    }

    public int position() {
        return position > list.size() ? -1 : position;
    }

    public SequenceIterator getAnother() {
        return new ListIterator(list);
    }
}
