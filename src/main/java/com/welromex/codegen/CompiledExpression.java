/*
 * Abstract base that every generated class extends. Subclasses implement iterate,
 * effectiveBooleanValue and process, calling the protected helpers here for atomic values and
 * general comparisons. The configuration given to the constructor is kept for makeAtomicValue,
 * which field initializers may call. Collector turns push-mode output into a sequence, which is
 * how callers gather the items a compiled or interpreted expression pushes.
 */
package com.welromex.codegen;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * The base of the classes that CompilerService generates: the evaluation methods of one compiled expression,
 * and the run-time support that the generated code names.
 */

public abstract class CompiledExpression {

    /**
     * Set once by the constructor; makeAtomicValue depends on it for type lookup and name
     * checking.
     */
    protected final Configuration config;

    protected CompiledExpression(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public abstract SequenceIterator iterate(XPathContext context) throws XPathException;

    public abstract boolean effectiveBooleanValue(XPathContext context) throws XPathException;

    /** Push the result to the context's receiver */
    public abstract void process(XPathContext context) throws XPathException;

    /**
     * @return the value of the atomic type with the given fingerprint that has the given lexical form
     */
    protected AtomicValue makeAtomicValue(String lexical, int type) throws XPathException {
        // The fingerprint is resolved through the configuration, and the cast assumes it names an
        // atomic type. asAtomic throws an XPathException when the lexical form does not fit the
        // type, for example "abc" for xs:integer.
        return StringValue.convertStringToAtomicType(lexical, (AtomicType)config.getSchemaType(type),
                config.getNameChecker()).asAtomic();
    }

    /**
     * The general comparison of two sequences of atomic values: true if some pair compares true. When one
     * value of a pair is untypedAtomic and the other is not, it first takes the other's type (double for a
     * numeric one).
     */
    protected static boolean generalCompare(SequenceIterator it0, SequenceIterator it1, SimpleAtomicComparer comparer,
                                            XPathContext context) throws XPathException {
        // The second sequence is read fully into a list because it is scanned once per item of the
        // first. The first is read lazily, so the method returns on the first matching pair
        // without reading the rest. Either sequence being empty gives false.
        List values1 = new ArrayList();
        for (Item b = it1.next(); b != null; b = it1.next()) {
            values1.add((AtomicValue)b);
        }
        for (Item a = it0.next(); a != null; a = it0.next()) {
            for (int i = 0; i < values1.size(); i++) {
                AtomicValue b = (AtomicValue)values1.get(i);
                boolean u0 = a instanceof UntypedAtomicValue;
                boolean u1 = b instanceof UntypedAtomicValue;
                // Only the untyped side of a mixed pair is converted. For example, untyped "2"
                // against the integer 2 becomes the double 2.0 before comparing. When both values
                // are untyped, neither is converted. A value that cannot be converted makes
                // convert throw.
                if (comparer.compare(u0 && !u1 ? convertUntyped((AtomicValue)a, b, context) : (AtomicValue)a,
                        u1 && !u0 ? convertUntyped(b, (AtomicValue)a, context) : b)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static AtomicValue convertUntyped(AtomicValue untyped, AtomicValue other, XPathContext context)
            throws XPathException {
        return untyped.convert(untypedTarget(other), context);
    }

    /** @return the type an untypedAtomic value compared with the value takes: double for a numeric value */
    protected static AtomicType untypedTarget(AtomicValue other) {
        // For example, a string gives xs:string and any numeric value gives xs:double.
        return other instanceof NumericValue ? BuiltInAtomicType.DOUBLE : other.getPrimitiveType();
    }

    /**
     * A comparison of two atomic values, as generated for one general comparison.
     */
    public interface SimpleAtomicComparer {
        boolean compare(AtomicValue v0, AtomicValue v1);
    }

    /**
     * Collects the items pushed to a context, so that code compiled for push mode can deliver them in pull mode.
     */
    public static class Collector extends SequenceWriter {

        /**
         * Items are kept in the order they were pushed.
         */
        private final List items = new ArrayList();

        /** Make this the receiver of the context */
        public Collector(XPathContext context) {
            // Building a Collector replaces the context's receiver, so it must be built on the
            // context that is about to be processed.
            setPipelineConfiguration(context.getController().makePipelineConfiguration());
            context.setReceiver(this);
        }

        public void write(Item item) {
            items.add(item);
        }

        public SequenceIterator iterate() {
            // Call after processing has finished, to read the collected items in order.
            return new ListIterator(items);
        }
    }
}
