package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.Token;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;

/**
 * Stand-in for the engine class net.sf.saxon.functions.DeepEqual: deep equality of two sequences: same length,
 * atomic values pairwise equal (NaN equal to NaN, incomparable values unequal), nodes pairwise deep-equal (same
 * kind and name, same attributes, deep-equal element and text children, equal string values).
 */
public class DeepEqual extends SystemFunction {

    /** @param flags no options are supported: pass 0 */
    public static boolean deepEquals(SequenceIterator op1, SequenceIterator op2, GenericAtomicComparer comparer,
                                     Configuration config, int flags) throws XPathException {
        // The flags argument is ignored here. In Saxon it selects options such as also comparing
        // comments or namespaces, or joining adjacent text nodes.
        while (true) {
            Item a = op1.next();
            Item b = op2.next();
            if (a == null || b == null) {
                return a == b;
            }
            if (a instanceof NodeInfo && b instanceof NodeInfo) {
                if (!deepEqualNodes((NodeInfo)a, (NodeInfo)b)) {
                    return false;
                }
            } else if (a instanceof NodeInfo || b instanceof NodeInfo || !atomicEquals((AtomicValue)a, (AtomicValue)b, comparer)) {
                return false;
            }
        }
    }

    private static boolean atomicEquals(AtomicValue a, AtomicValue b, GenericAtomicComparer comparer) {
        if (a instanceof NumericValue && b instanceof NumericValue
                && Double.isNaN(((NumericValue)a).getDoubleValue()) && Double.isNaN(((NumericValue)b).getDoubleValue())) {
            return true;
        }
        try {
            return ValueComparison.compare(a, Token.FEQ, b, comparer, null);
        } catch (XPathException e) {
            return false;
        }
    }

    private static boolean deepEqualNodes(NodeInfo a, NodeInfo b) {
        int kind = a.getNodeKind();
        if (kind != b.getNodeKind() || a.getFingerprint() != b.getFingerprint()) {
            return false;
        }
        if (kind != Type.ELEMENT && kind != Type.DOCUMENT) {
            return a.getStringValue().equals(b.getStringValue());
        }
        if (kind == Type.ELEMENT) {
            List<NodeInfo> atts = nodes(a.iterateAxis(Axis.ATTRIBUTE), false);
            if (atts.size() != nodes(b.iterateAxis(Axis.ATTRIBUTE), false).size()) {
                return false;
            }
            for (NodeInfo att : atts) {
                String other = b.getAttributeValue(att.getFingerprint());
                if (other == null || !other.equals(att.getStringValue())) {
                    return false;
                }
            }
        }
        List<NodeInfo> c1 = nodes(a.iterateAxis(Axis.CHILD), true);
        List<NodeInfo> c2 = nodes(b.iterateAxis(Axis.CHILD), true);
        if (c1.size() != c2.size()) {
            return false;
        }
        for (int i = 0; i < c1.size(); i++) {
            if (!deepEqualNodes(c1.get(i), c2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** @return the nodes, only elements and text nodes if contentOnly */
    private static List<NodeInfo> nodes(AxisIterator iter, boolean contentOnly) {
        List<NodeInfo> list = new ArrayList<NodeInfo>();
        for (Item n = iter.next(); n != null; n = iter.next()) {
            int k = ((NodeInfo)n).getNodeKind();
            if (!contentOnly || k == Type.ELEMENT || k == Type.TEXT) {
                list.add((NodeInfo)n);
            }
        }
        return list;
    }
}
