/*
 * Evaluates expressions eagerly, with a literal giving its stored value and anything else read in
 * full into a sequence extent, computes the XPath effective boolean value from a sequence's first
 * item and what follows, and sorts nodes into document order without duplicates.
 */
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Stand-in for the engine class net.sf.saxon.expr.ExpressionTool: static helpers for evaluating expressions.
 */
public class ExpressionTool {

    private ExpressionTool() {
    }

    /** Evaluate the expression in full now, so that any dynamic error is raised here */
    public static ValueRepresentation eagerEvaluate(Expression exp, XPathContext context) throws XPathException {
        if (exp instanceof Literal) {
            return ((Literal)exp).getValue();
        }
        return SequenceExtent.makeSequenceExtent(exp.iterate(context));
    }

    public static boolean effectiveBooleanValue(SequenceIterator iter) throws XPathException {
        return effectiveBooleanValue(iter.next(), iter);
    }

    /**
     * @param first the first item of the sequence (already read), or null if it is empty
     * @param rest the iterator positioned after the first item
     */
    public static boolean effectiveBooleanValue(Item first, SequenceIterator rest) throws XPathException {
        if (first == null || first instanceof NodeInfo) {
            return first != null;
        }
        if (rest.next() != null) {
            throw new XPathException("Effective boolean value is not defined for a sequence of two or more items"
                    + " starting with an atomic value", "FORG0006", null);
        }
        if (first instanceof BooleanValue) {
            return ((BooleanValue)first).getBooleanValue();
        }
        if (first instanceof NumericValue) {
            double d = ((NumericValue)first).getDoubleValue();
            return d != 0 && !Double.isNaN(d);
        }
        if (first instanceof StringValue) {
            return first.getStringValueCS().length() > 0;
        }
        throw new XPathException("Effective boolean value is not defined for a value of type "
                + ((AtomicValue)first).getPrimitiveType().getDisplayName(), "FORG0006", null);
    }

    /** @return the nodes in document order, each once */
    public static List<Item> sortAndDeduplicate(List<Item> nodes) {
        List<Item> sorted = new ArrayList<Item>(nodes);
        Collections.sort(sorted, new Comparator<Item>() {
            public int compare(Item a, Item b) {
                return ((NodeInfo)a).compareOrder((NodeInfo)b);
            }
        });
        List<Item> result = new ArrayList<Item>(sorted.size());
        for (Item item : sorted) {
            if (result.isEmpty() || !((NodeInfo)result.get(result.size() - 1)).isSameNodeInfo((NodeInfo)item)) {
                result.add(item);
            }
        }
        return result;
    }
}
