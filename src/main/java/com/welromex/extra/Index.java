/*
 * Builds an index item. The input sequence is read into an IndexedValue at once, and the key
 * function is wrapped as the use expression that the index applies to each item. The resulting
 * Table is itself a one-argument function item, so both find() and call() can query it.
 */
package com.welromex.extra;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * The function index(sequence, key-function, collation?): one item holding an index of the sequence by the
 * atomized values of the key function applied to each item. The find() function looks values up in it. Only
 * the Unicode codepoint collation is available.
 */
public class Index extends SystemFunction {

    private static final String CODEPOINT_COLLATION = "http://www.w3.org/2005/xpath-functions/collation/codepoint";

    public Item evaluateItem(XPathContext context) throws XPathException {
        // Only the codepoint collation URI, whether given or defaulted, is accepted; any other URI
        // fails with FOCH0002.
        String collation = argument.length == 3 ? argument[2].evaluateAsString(context).toString() : CODEPOINT_COLLATION;
        if (!collation.equals(CODEPOINT_COLLATION)) {
            throw new XPathException("Unknown collation " + collation, "FOCH0002", context);
        }
        final FirstClassFunction key = FirstClassFunction.getFunction(argument[1], 1, context);
        SequenceIterable use = new SequenceIterable() {
            public SequenceIterator iterate(XPathContext c) throws XPathException {
                // The key function is applied to the context item of c, not to an explicit
                // argument, and its result is atomized.
                return Atomizer.atomize(Value.asIterator(key.invoke(new ValueRepresentation[]{c.getContextItem()}, c)));
            }
        };
        // The input sequence is read in full here, when the index item is made, not at lookup
        // time.
        return new Table(new IndexedValue(argument[0].iterate(context)), use);
    }

    /**
     * The index item: a function from key values to the indexed items that have one of those keys
     */
    static class Table extends FirstClassFunction {

        private final IndexedValue value;
        /**
         * The same use object is passed on every lookup, so the IndexedValue builds its MultiIndex
         * for it once and reuses it afterwards.
         */
        private final SequenceIterable use;

        Table(IndexedValue value, SequenceIterable use) {
            this.value = value;
            this.use = use;
        }

        public int getArity() {
            return 1;
        }

        public ValueRepresentation invoke(ValueRepresentation[] args, XPathContext context) throws XPathException {
            // A new comparer is built for each lookup from the caller's context.
            AtomicComparer comparer = new GenericAtomicComparer(CodepointCollator.getInstance(), context);
            // untypedAtomic keys are compared as strings, as with keys in XSLT
            return SequenceExtent.makeSequenceExtent(value.findItems(use, Atomizer.atomize(Value.asIterator(args[0])),
                    false, comparer, context));
        }

        public String getStringValue() {
            return "index";
        }
    }
}
