package com.welromex.extra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LookaheadIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.ComparisonKey;
import net.sf.saxon.sort.IntArraySet;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.sort.IntSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * This class implements an index over a sequence of items, supporting multiple
 * indexes. Each index is created on demand. Indexes are stored in a list. Each index represents
 * a set of items whose values have the same type.
 */

public class MultiIndex {

    /**
     * A ValueIndex provides a map from value to index position, for the set of items (within a sequence)
     * whose value conform to a given primitive type. If X is a ValueIndex, then (X.index.get(value)) returns
     * a set of zero-based index positions (positions in the indexed sequence). That set will include all items
     * in the indexed sequence whose value when converted to X.untypedType is equal to value, when using
     * value-comparison semantics.
     */

    private static class ValueIndex {
        /**
         * untypedType is the type that untypedAtomic "use" values are converted to before keying.
         * typesPresent holds fingerprints of the primitive types of the keyed values after that
         * conversion. index maps comparison keys to sets of zero-based positions.
         */
        public BuiltInAtomicType untypedType;
        public IntSet typesPresent;
        public HashMap index;

        public ValueIndex(BuiltInAtomicType untypedType, HashMap index) {
            this.untypedType = untypedType;
            typesPresent = new IntArraySet();
            this.index = index;
        }
    }

    private List indexList = new ArrayList(4);
    private Value indexedValue;

    /**
     * Create an index over a sequence of items. The index is not constructed
     * immediately; instead each index is built when it is first needed.
     * @param indexedValue The sequence of items to be indexed
     */

    public MultiIndex(Value indexedValue) {
        this.indexedValue = indexedValue;
    }

    /**
     * Evaluates "use" once per item of the indexed sequence and builds one index for untypedType.
     */
    private ValueIndex buildIndex(SequenceIterable use, BuiltInAtomicType untypedType, XPathContext context, AtomicComparer comparer) throws XPathException {
        HashMap index = new HashMap(100);
        ValueIndex vi = new ValueIndex(untypedType, index);
        IntHashSet typesPresent = new IntHashSet(4);
        int pos = 0;
        SequenceIterator iter = indexedValue.iterate();
        XPathContext childContext = context.newContext();
        // The child context iterates over the sequence being indexed, so "use" sees each item as
        // the context item.
        childContext.setCurrentIterator(iter);
        while (true) {
            Item item = iter.next();
            if (item == null) {
                break;
            }
            // An item can yield several values, and its position is entered under every resulting
            // key. An item yielding no values is entered under none, but it still advances pos.
            SequenceIterator vals = use.iterate(childContext);
            while (true) {
                AtomicValue val = (AtomicValue) vals.next();
                if (val == null) {
                    break;
                }

                if (val instanceof UntypedAtomicValue) {
                    // A failed conversion aborts the whole build with FORG0001, even if no search
                    // value would ever have matched that item.
                    ConversionResult result = val.convert(untypedType, true, context);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " +
                                untypedType.getDisplayName() + " during comparison operation. " +
                                ((ValidationFailure) result).getMessage();
                        XPathException failure = new XPathException(msg);
                        failure.setErrorCode("FORG0001");
                        failure.setXPathContext(context);
                        throw failure;
                    }
                    val = (AtomicValue) result;
                }
                typesPresent.add(val.getPrimitiveType().getFingerprint());

                // Keys come from the comparer, so two values share an entry exactly when the
                // comparer gives them equal keys.
                ComparisonKey key = comparer.getComparisonKey(val);
                IntArraySet list = (IntArraySet)index.get(key);
                if (list == null) {
                    list = new IntArraySet();
                    index.put(key, list);
                }
                list.add(pos);

            }

            // pos counts items, not values, and is the zero-based argument later passed to
            // itemAt().
            pos++;
        }
        vi.typesPresent = new IntArraySet(typesPresent);
        return vi;
    }

    private ValueIndex findIndex(BuiltInAtomicType untypedType) {
        // This is a linear search, newest first. findItems adds an index only when this returns
        // null, so each type has at most one index.
        for (int i = indexList.size() - 1; i >= 0; i--) {
            ValueIndex vi = (ValueIndex) indexList.get(i);
            if (vi.untypedType.equals(untypedType)) {
                return vi;
            }
        }
        return null;
    }

    /**
     * Find the items in the underlying sequence that match a particular criterion.
     * @param use An expression (the "use" expression) that is evaluated for each item in
     * the indexed sequence, to produce a set of values for that item, of which any
     * might be used as matching criteria in a subsequent query.
     * @param values The values to be found. For each of these values that appears as a value of "use"
     * for some item in the indexed sequence, that item will appear in the results.
     * @param convertUntypedToOther true if a comparison with an untypedAtomic value v should be treated
     * as a comparison with type of the other operand, false if it should be treated as a comparison
     * with xs:string.
     * @param comparer the AtomicComparer used to determine if two values are equal for search purposes
     * @param context the dynamic evaluation context
     * @return an iterator over the matching items.
     * @throws XPathException if an untypedAtomic value cannot be converted, or evaluation fails
     */

    public SequenceIterator findItems(SequenceIterable use, SequenceIterator values, boolean convertUntypedToOther, AtomicComparer comparer, XPathContext context) throws XPathException {
        IntArraySet selectedItems = null;
        while (true) {
            AtomicValue value = (AtomicValue) values.next();
            if (value == null) {
                break;
            } else {
                BuiltInAtomicType prim;
                if (convertUntypedToOther) {
                    prim = value.getPrimitiveType();
                    // Integer search values share the decimal index. A "use" value untypedAtomic
                    // "5" is converted to xs:decimal 5, which matches the search value 5.
                    if (prim.equals(BuiltInAtomicType.INTEGER)) {
                        prim = BuiltInAtomicType.DECIMAL;
                    }
                } else {
                    // Without convertUntypedToOther, untypedAtomic "use" values are compared as
                    // strings, so one string index serves every search value.
                    prim = BuiltInAtomicType.STRING;
                }
                ValueIndex vi = findIndex(prim);
                if (vi == null) {
                    vi = buildIndex(use, prim, context, comparer);
                    indexList.add(vi);
                }
                // An untypedAtomic search value has no single type. It is converted to each
                // primitive type present among the indexed values and looked up under each one. A
                // failed conversion raises FORG0001.
                if (prim.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    IntIterator typeIterator = vi.typesPresent.iterator();
                    while (typeIterator.hasNext()) {
                        int type = typeIterator.next();
                        BuiltInAtomicType requiredType = (BuiltInAtomicType) BuiltInType.getSchemaType(type);
                        ConversionResult result = value.convert(requiredType, true, context);
                        if (result instanceof ValidationFailure) {
                            String msg = "Failure converting untypedAtomic value to " +
                                    requiredType.getDisplayName() + " during comparison operation. " +
                                    ((ValidationFailure) result).getMessage();
                            XPathException failure = new XPathException(msg);
                            failure.setErrorCode("FORG0001");
                            failure.setXPathContext(context);
                            throw failure;
                        }
                        AtomicValue conv = (AtomicValue) result;
                        IntArraySet list = (IntArraySet) vi.index.get(comparer.getComparisonKey(conv));
                        if (list != null) {
                            // Matches from successive search values are unioned, so an item found
                            // by several values appears only once.
                            if (selectedItems == null) {
                                selectedItems = new IntArraySet(list);
                            } else {
                                selectedItems = selectedItems.union(list);
                            }
                        }
                    }
                } else {
                    IntArraySet list = (IntArraySet) vi.index.get(comparer.getComparisonKey(value));
                    if (list != null) {
                        if (selectedItems == null) {
                            selectedItems = new IntArraySet(list);
                        } else {

                            selectedItems = selectedItems.union(list);
                        }
                    }
                }

            }
        }

        // selectedItems is null when no search value matched, which includes the case where the
        // values iterator is empty.
        if (selectedItems == null) {
            return EmptyIterator.getInstance();
        }
        int size = selectedItems.size();
        if (size == 0) {
            return EmptyIterator.getInstance();
        }
        // A single match is returned through a singleton iterator rather than a
        // SelectedItemsIterator.
        if (size == 1) {
            return SingletonIterator.makeIterator(indexedValue.itemAt(selectedItems.getFirst()));
        }
        return new SelectedItemsIterator(selectedItems);
    }

    /**
     * Iterates over the selected positions, reading each item from the indexed value. position
     * counts from 1, while current holds the zero-based index into the sequence.
     */
    private class SelectedItemsIterator implements SequenceIterator, LastPositionFinder, LookaheadIterator {

        IntSet selection;
        IntIterator iter;
        int position = 0;
        int current = 0;

        public SelectedItemsIterator(IntSet selection) {
            this.selection = selection;
            iter = selection.iterator();
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        /**
         * Get the next item in the sequence. <BR>
         *
         * @return the next item, or null if there are no more items.
         */

        public Item next() throws XPathException {
            if (iter.hasNext()) {
                position++;
                current = iter.next();
                return indexedValue.itemAt(current);
            } else {
                return null;
            }
        }

        /**
         * Get the current value in the sequence (the one returned by the most recent call on next()).
         *
         * @return the current item, the one most recently returned by a call on next().
         */

        public Item current() {
            try {
                return indexedValue.itemAt(current);
            } catch (XPathException err) {
                // The item at current was already read by next(), so a failure on rereading it is
                // not expected here.
                throw new AssertionError("Rereading an item failed");
            }
        }

        /**
         * Get the current position. This will be zero before the first call on next(),
         * otherwise it will be the position of the item returned by the most recent call
         * of next()
         *
         * @return the current position, the position of the item returned by the most recent
         *         call of next()
         */

        public int position() {
            return position;
        }

        /**
         * Get another sequence that returns the same items in the same order.
         * Since we have already read some items from the base sequence, it's easiest
         * to start again...
         */
        public SequenceIterator getAnother() throws XPathException {
            // Restarts from the full selection; the new iterator's position begins at 0.
            return new SelectedItemsIterator(selection);
        }

        public int getLastPosition() throws XPathException {
            // The selection is fixed, so its size is the last position and no items need to be
            // read.
            return selection.size();
        }

        public int getProperties() {
            // last-position-finder and lookahead capabilities
            return 6;
        }
    }


}
