/*
 * Evaluates an existential equality against a let-bound sequence through an index. On the first
 * evaluation the variable's value is turned into an IndexedValue and written back into the same
 * local slot. Later evaluations in that frame reuse it, together with the index built for the use
 * atomizer. The lookup side is iterated afresh each time, and only the first match is needed.
 */
package com.welromex.extra;

import java.util.Iterator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Value;

/**
 * The comparison $v = E, where $v is bound by a let expression marked as indexed: true if some item of $v's value,
 * atomized, equals some value of E. The items of $v are found through an index (IndexedValue) keyed by their
 * atomized values; the first evaluation builds it and keeps it in the variable's slot for later ones.
 */
public class IndexedLookupExpression extends Expression {

    private VariableReference base;
    private Expression lookup;
    private final Configuration config;
    private final AtomicComparer comparer;
    /**
     * Atomizes the context item; it is held as one object for the life of this expression, so
     * IndexedValue finds its cached index under the same key on every evaluation.
     */
    private final Atomizer use;

    public IndexedLookupExpression(VariableReference base, Expression lookup, Configuration config,
                                   AtomicComparer comparer) {
        this.base = base;
        this.lookup = lookup;
        this.config = config;
        this.comparer = comparer;
        use = new Atomizer(new ContextItemExpression(), config);
        // Both operands become children of this expression.
        adoptChildExpression(base);
        adoptChildExpression(lookup);
    }

    public VariableReference getBaseExpression() {
        return base;
    }

    public Expression getLookupExpression() {
        return lookup;
    }

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    /**
     * The operands were checked (and the lookup atomized) as operands of the comparison this replaces
     */
    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.BOOLEAN;
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(base, lookup);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (base == original) {
            // A replacement for the base must itself be a VariableReference, or the cast fails.
            base = (VariableReference)replacement;
            found = true;
        }
        if (lookup == original) {
            lookup = replacement;
            found = true;
        }
        // Both operands are checked, so an expression that is both base and lookup is replaced in
        // both places.
        return found;
    }

    public Expression copy() {
        // The operands are copied, while config and comparer are shared with the copy.
        return new IndexedLookupExpression((VariableReference)base.copy(), lookup.copy(), config, comparer);
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        ValueRepresentation value = base.evaluateVariable(context);
        // Once an IndexedValue is in the slot, this test passes, so only the first evaluation in a
        // frame reads the sequence into memory.
        if (!(value instanceof IndexedValue)) {
            value = new IndexedValue(Value.asIterator(value));
            // Writing the IndexedValue back into the binding's slot is what lets later evaluations
            // skip the rebuild.
            context.setLocalVariable(base.getBinding().getLocalSlotNumber(), value);
        }
        // true is passed as convertUntypedToOther, unlike Index.Table, which passes false.
        // provideContext ties the comparer to this evaluation. One found item is enough to answer
        // true, and an empty lookup gives false.
        return ((IndexedValue)value).findItems(use, lookup.iterate(context), true,
                comparer.provideContext(context), context).next() != null;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        // Shares one path with effectiveBooleanValue and wraps its answer as a single boolean.
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("indexedLookup");
        base.explain(out);
        lookup.explain(out);
        out.endElement();
    }
}
