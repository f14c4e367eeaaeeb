package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Stand-in for the engine class net.sf.saxon.expr.PathExpression: start/step. The step is evaluated for each node
 * selected by the start; node results are delivered in document order without duplicates.
 */
public class PathExpression extends Expression {

    private Expression start;
    private Expression step;

    public PathExpression(Expression start, Expression step) {
        this.start = start;
        this.step = step;
    }

    /** @return the first step of the path, looking inside a start that is itself a path */
    public Expression getFirstStep() {
        return start instanceof PathExpression ? ((PathExpression)start).getFirstStep() : start;
    }

    /** @return the path made of all steps after the first */
    public Expression getRemainingSteps() {
        return start instanceof PathExpression
                ? new PathExpression(((PathExpression)start).getRemainingSteps(), step) : step;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        start = visitor.typeCheck(start, contextItemType);
        ItemType startType = start.getItemType(visitor.getConfiguration().getTypeHierarchy());
        if (startType.isAtomicType()) {
            throw new XPathException("The left operand of '/' must be a node sequence, not an atomic value", "XPTY0019", null);
        }
        step = visitor.typeCheck(step, startType);
        resetStaticProperties();
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        start = visitor.optimize(start, contextItemType);
        step = visitor.optimize(step, start.getItemType(visitor.getConfiguration().getTypeHierarchy()));
        resetStaticProperties();
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return step.getItemType(th);
    }

    protected int computeCardinality() {
        int c0 = start.getCardinality();
        int c1 = step.getCardinality();
        int card = (c0 & c1 & StaticProperty.ALLOWS_ONE)
                | ((c0 | c1) & StaticProperty.ALLOWS_ZERO)
                | (((c0 | c1) & StaticProperty.ALLOWS_MANY) != 0 ? StaticProperty.ALLOWS_MANY : 0);
        return card == 0 ? StaticProperty.EMPTY : card;
    }

    public int computeDependencies() {
        return start.getDependencies() | (step.getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS);
    }

    public int computeSpecialProperties() {
        return StaticProperty.ORDERED_NODESET;
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(start, step);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (start == original) {
            start = replacement;
            found = true;
        }
        if (step == original) {
            step = replacement;
            found = true;
        }
        return found;
    }

    public Expression copy() {
        return new PathExpression(start.copy(), step.copy());
    }

    public boolean equals(Object other) {
        return other instanceof PathExpression && start.equals(((PathExpression)other).start)
                && step.equals(((PathExpression)other).step);
    }

    public String toString() {
        return start + "/" + step;
    }

    public int hashCode() {
        return start.hashCode() * 7 + step.hashCode();
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet context) {
        return step.addToPathMap(pathMap, start.addToPathMap(pathMap, context));
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        SequenceIterator base = start.iterate(context);
        XPathContext c = context.newContext();
        c.setOriginatingConstructType(2025);
        c.setCurrentIterator(base);
        // The whole result is collected before any item is returned. The engine instead maps each
        // start item through the step lazily, as the result is read.
        List<Item> result = new ArrayList<Item>();
        boolean nodes = false;
        boolean atomics = false;
        for (Item item = base.next(); item != null; item = base.next()) {
            if (!(item instanceof NodeInfo)) {
                throw dynamicError("The left operand of '/' contains an item that is not a node", "XPTY0019", context);
            }
            SequenceIterator s = step.iterate(c);
            for (Item r = s.next(); r != null; r = s.next()) {
                if (r instanceof NodeInfo) {
                    nodes = true;
                } else {
                    atomics = true;
                }
                result.add(r);
            }
        }
        if (nodes && atomics) {
            throw dynamicError("The last step of a path delivers both nodes and atomic values", "XPTY0018", context);
        }
        return new ListIterator(nodes ? ExpressionTool.sortAndDeduplicate(result) : result);
    }
}
