package net.sf.saxon.value;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Stand-in for the engine class net.sf.saxon.value.Value: a sequence held as a value (an atomic value, an extent,
 * the empty sequence).
 */
public abstract class Value implements ValueRepresentation {

    /** The value of a ValueRepresentation (a node becomes a one-item sequence). */
    public static Value asValue(ValueRepresentation val) {
        if (val instanceof Value) {
            return (Value) val;
        }
        // A non-Value item becomes a one-item SequenceExtent in this stub, whereas Saxon wraps it
        // in a SingletonNode.
        return val == null ? EmptySequence.getInstance() : new SequenceExtent(new Item[]{(Item) val});
    }

    /** The single item of a ValueRepresentation, or null if it is empty; the first item if there are several. */
    public static Item asItem(ValueRepresentation val) throws XPathException {
        return val instanceof Item ? (Item) val : asValue(val).itemAt(0);
    }

    public static SequenceIterator asIterator(ValueRepresentation val) throws XPathException {
        return val instanceof Item ? SingletonIterator.makeIterator((Item) val) : asValue(val).iterate();
    }

    public abstract SequenceIterator iterate() throws XPathException;

    /** The n'th item (from 0), or null. */
    public Item itemAt(int n) throws XPathException {
        SequenceIterator iter = iterate();
        int i = 0;
        for (Item item; (item = iter.next()) != null; ) {
            if (i++ == n) {
                return item;
            }
        }
        return null;
    }

    public int getLength() throws XPathException {
        int n = 0;
        for (SequenceIterator iter = iterate(); iter.next() != null; n++) {
        }
        return n;
    }

    /** The simplest equivalent value: an atomic value for a single atomic item, EmptySequence for none. */
    public Value reduce() throws XPathException {
        int len = getLength();
        if (len == 0) {
            return EmptySequence.getInstance();
        }
        Item first = itemAt(0);
        return len == 1 && first instanceof AtomicValue ? (AtomicValue) first : this;
    }

    /** The string values of the items, separated by single spaces. */
    public String getStringValue() throws XPathException {
        StringBuilder sb = new StringBuilder();
        SequenceIterator iter = iterate();
        for (Item item; (item = iter.next()) != null; ) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getStringValueCS());
        }
        return sb.toString();
    }

    public CharSequence getStringValueCS() throws XPathException {
        return getStringValue();
    }

    /** The common supertype of the types of the items (item() if there is a node or no item). */
    public ItemType getItemType(TypeHierarchy th) {
        ItemType type = null;
        for (Item item : items()) {
            ItemType t = item instanceof AtomicValue ? ((AtomicValue) item).getItemType(th) : Type.ITEM_TYPE;
            type = type == null ? t : Type.getCommonSuperType(type, t, th);
        }
        return type == null ? Type.ITEM_TYPE : type;
    }

    /** The canonical lexical forms of the (atomic) items, separated by single spaces. */
    public CharSequence getCanonicalLexicalRepresentation() {
        StringBuilder sb = new StringBuilder();
        for (Object v : items()) {
            sb.append(sb.length() == 0 ? "" : " ").append(((AtomicValue) v).getCanonicalLexicalRepresentation());
        }
        return sb;
    }

    /**
     * A key for comparing values in the value space of their schema type: equal keys for equal values. For a
     * sequence of several items, keys are equal when the items' keys are equal pairwise; such keys are unordered.
     */
    public Comparable getSchemaComparable() {
        List<Item> items = items();
        if (items.size() == 1) {
            return ((AtomicValue) items.get(0)).getSchemaComparable();
        }
        SequenceKey key = new SequenceKey();
        for (Item item : items) {
            key.add(((AtomicValue) item).getSchemaComparable());
        }
        return key;
    }

    private List<Item> items() {
        List<Item> list = new ArrayList<Item>();
        try {
            SequenceIterator iter = iterate();
            for (Item item; (item = iter.next()) != null; ) {
                list.add(item);
            }
        } catch (XPathException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private static class SequenceKey extends ArrayList<Object> implements Comparable<Object> {
        public int compareTo(Object other) {
            return equals(other) ? 0 : Integer.MIN_VALUE;
        }
    }
}
