/*
 * Filters the base sequence by running the predicate once per base item, with that item's iterator
 * as the predicate's focus.
 */
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.NumericValue;

/**
 * Stand-in for the engine class net.sf.saxon.expr.FilterExpression: base[predicate]. A predicate whose value is a
 * single number selects by position; any other predicate by its effective boolean value.
 */
public class FilterExpression extends Expression {

    private Expression base;
    private Expression filter;

    public FilterExpression(Expression base, Expression filter) {
        this.base = base;
        this.filter = filter;
    }

    public Expression getBaseExpression() {
        return base;
    }

    public Expression getFilter() {
        return filter;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        base = visitor.typeCheck(base, contextItemType);
        filter = visitor.typeCheck(filter, base.getItemType(visitor.getConfiguration().getTypeHierarchy()));
        resetStaticProperties();
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        base = visitor.optimize(base, contextItemType);
        filter = visitor.optimize(filter, base.getItemType(visitor.getConfiguration().getTypeHierarchy()));
        resetStaticProperties();
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return base.getItemType(th);
    }

    /**
     * Saxon narrows a literal numeric filter such as [1] to at most one item; here the base
     * cardinality just gains zero.
     */
    protected int computeCardinality() {
        return base.getCardinality() | StaticProperty.ALLOWS_ZERO;
    }

    public int computeDependencies() {
        return base.getDependencies() | (filter.getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS);
    }

    public int computeSpecialProperties() {
        return base.getSpecialProperties();
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(base, filter);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (base == original) {
            base = replacement;
            found = true;
        }
        if (filter == original) {
            filter = replacement;
            found = true;
        }
        return found;
    }

    public Expression copy() {
        return new FilterExpression(base.copy(), filter.copy());
    }

    public boolean equals(Object other) {
        return other instanceof FilterExpression && base.equals(((FilterExpression)other).base)
                && filter.equals(((FilterExpression)other).filter);
    }

    public String toString() {
        return base + "[" + filter + "]";
    }

    public int hashCode() {
        return base.hashCode() * 3 + filter.hashCode();
    }

    /** The predicate's paths start from the base's nodes; its nodes are marked atomized */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet context) {
        PathMap.PathMapNodeSet nodes = base.addToPathMap(pathMap, context);
        PathMap.PathMapNodeSet used = filter.addToPathMap(pathMap, nodes);
        if (used != null) {
            used.setAtomized();
        }
        return nodes;
    }

    /**
     * Unlike Saxon's lazy filter iterator, all base items and predicates are evaluated before the
     * first result is returned, so errors surface at this call.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        SequenceIterator iter = base.iterate(context);
        XPathContext c = context.newContext();
        c.setOriginatingConstructType(2024);
        c.setCurrentIterator(iter);
        List<Item> result = new ArrayList<Item>();
        for (Item item = iter.next(); item != null; item = iter.next()) {
            SequenceIterator p = filter.iterate(c);
            Item first = p.next();
            boolean keep;
            if (first instanceof NumericValue) {
                if (p.next() != null) {
                    throw dynamicError("A predicate of more than one number has no effective boolean value",
                            "FORG0006", context);
                }
                keep = ((NumericValue)first).getDoubleValue() == iter.position();
            } else {
                keep = ExpressionTool.effectiveBooleanValue(first, p);
            }
            if (keep) {
                result.add(item);
            }
        }
        return new ListIterator(result);
    }
}
