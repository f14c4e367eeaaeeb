package net.sf.saxon.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.value.SequenceExtent: a sequence held in memory as an array of items.
 */
public class SequenceExtent extends Value {

    private final Item[] items;

    public SequenceExtent(Item[] items) {
        this.items = items;
    }

    public SequenceExtent(List list) {
        this((Item[]) list.toArray(new Item[list.size()]));
    }

    /** Read the rest of the iterator into a value. */
    public static Value makeSequenceExtent(SequenceIterator iter) throws XPathException {
        List<Item> list = new ArrayList<Item>();
        for (Item item; (item = iter.next()) != null; ) {
            list.add(item);
        }
        return new SequenceExtent(list);
    }

    public SequenceIterator iterate() {
        return new ListIterator(Arrays.asList(items));
    }

    public Item itemAt(int n) {
        return n >= 0 && n < items.length ? items[n] : null;
    }

    public int getLength() {
        return items.length;
    }
}
