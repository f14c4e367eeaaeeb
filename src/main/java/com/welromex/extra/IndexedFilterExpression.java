package com.welromex.extra;

import java.util.Iterator;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Value;

/**
 * Filters the sequence held by a variable, $s[A op B], through an index. One comparison operand is
 * evaluated for each item of $s and indexed. The other operand supplies the values to look up.
 * indexFirstOperand chooses which operand is indexed.
 */
public final class IndexedFilterExpression extends Expression {

    private VariableReference start;
    private ComparisonExpression filter;
    private boolean indexFirstOperand;

    /**
     * The class represents an expression $s[A op B] where $s is a variable reference.
     * <p>
     * Logically it is the same as the corresponding FilterExpression, but this
     * predicate is treated as potentially indexable.
     * @param start the variable reference supplying the sequence to be filtered
     * @param filter the comparison used as the predicate
     * @param indexFirstOperand true if the first operand of the comparison is the one to be indexed
     */

    public IndexedFilterExpression(VariableReference start,
                                   ComparisonExpression filter,
                                   boolean indexFirstOperand) {
        this.start = start;
        this.filter = filter;
        this.indexFirstOperand = indexFirstOperand;
        // Both children are adopted so the tree links them to this node. copy(), promote() and
        // replaceSubExpression() keep exactly these two children.
        adoptChildExpression(start);
        adoptChildExpression((Expression) filter);
    }

    public ItemType getItemType(TypeHierarchy th) {
        return start.getItemType(th);
    }

    public VariableReference getBaseExpression() {
        return start;
    }

    public ComparisonExpression getFilter() {
        return filter;
    }

    public Expression getUseExpression() {
        // This is the indexed operand: operand 0 when indexFirstOperand is true, otherwise operand
        // 1.
        return filter.getOperands()[indexFirstOperand ? 0 : 1];
    }

    public Expression getSearchExpression() {
        // This is the operand not being indexed; its values are searched for in the index.
        return filter.getOperands()[indexFirstOperand ? 1 : 0];
    }

    /**
     * Perform type checking. Nothing is done here: the expression is returned unchanged.
     *
     * @param visitor         an expression visitor
     * @param contextItemType the static type of "." at the point where this expression is invoked.
     *                        The parameter is set to null if it is known statically that the context item will be undefined.
     *                        If the type of the context item is not known statically, the argument is set to
     *                        {@link net.sf.saxon.type.Type#ITEM_TYPE}
     */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
        return this;
    }

    /**
     * Perform optimisation of an expression and its subexpressions. Nothing is done here:
     * the expression is returned unchanged.
     * <p/>
     * <p>This method is called after all references to functions and variables have been resolved
     * to the declaration of the function or variable, and after all type checking has been done.</p>
     *
     * @param visitor         an expression visitor
     * @param contextItemType the static type of "." at the point where this expression is invoked.
     *                        The parameter is set to null if it is known statically that the context item will be undefined.
     *                        If the type of the context item is not known statically, the argument is set to
     *                        {@link net.sf.saxon.type.Type#ITEM_TYPE}
     */

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) {
        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
        // Both children are deep-copied and the indexed side is carried over unchanged.
        return new IndexedFilterExpression((VariableReference) start.copy(),
                (ComparisonExpression) ((Expression) filter).copy(),
                indexFirstOperand);
    }

    /**
     * Promote this expression if possible
     */

    public Expression promote(PromotionOffer offer) throws XPathException {
        Expression exp = offer.accept(this);
        // If the offer takes the whole expression, its replacement is returned and neither child
        // is promoted.
        if (exp != null) {
            return exp;
        } else {
            // The base variable reference is offered for promotion on every call. The predicate is
            // offered only for the two action codes tested below; for any other action it stays in
            // place.
            start = (VariableReference) doPromotion(start, offer);
            if (offer.action == 12 ||
                    offer.action == 14) {
                filter = (ComparisonExpression) doPromotion((Expression) filter, offer);
            }
            return this;
        }
    }

    /**
     * Get the immediate sub-expressions of this expression.
     *
     * @return an iterator containing the sub-expressions of this expression
     */
    public Iterator iterateSubExpressions() {
        return new PairIterator(start, filter);
    }

    /**
     * Replace one subexpression with a replacement subexpression. This replaces exactly
     * one occurrence of the original subexpression, and is for use when the expression
     * has more than one child expression.
     *
     * @param original    the expression to be replaced
     * @param replacement the expression to be substituted
     * @return true if the original subexpression is found
     */

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (start == original) {
            // A replacement must be the same kind as the child it replaces, or the cast throws
            // ClassCastException.
            start = (VariableReference) replacement;
            found = true;
        }
        if (filter == original) {
            filter = (ComparisonExpression) replacement;
            found = true;
        }
        return found;
    }

    public int computeCardinality() {
        // Even a singleton base can yield no items or several, so no tighter cardinality is
        // claimed.
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int computeSpecialProperties() {
        // The result items are a subset of the base sequence, so the base's special properties are
        // passed on.
        return start.getSpecialProperties();
    }

    public boolean equals(Object other) {
        if (other instanceof IndexedFilterExpression) {
            IndexedFilterExpression that = (IndexedFilterExpression) other;
            return this.start.equals(that.start) &&
                    this.filter.equals(that.filter);
        }
        return false;
    }

    public int hashCode() {
        // The hash combines the same two children that equals() compares, so equal expressions
        // hash alike.
        return "IndexedFilterExpression".hashCode() + start.hashCode() + filter.hashCode();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        ValueRepresentation base = start.evaluateVariable(context);
        // The lookup needs an IndexedValue, so a plain value is wrapped first.
        if (!(base instanceof IndexedValue)) {
            Binding binding = start.getBinding();
            // For a function parameter, the wrapped value is written back into the parameter's
            // local slot. Later evaluations in the same call then find an IndexedValue and skip
            // this step.
            if (binding instanceof UserFunctionParameter) {
                IndexedValue iv = new IndexedValue(Value.asValue(base).iterate());
                context.setLocalVariable(binding.getLocalSlotNumber(), iv);
                base = iv;
            } else {
                // For any other binding, a fresh IndexedValue is made for this evaluation only and
                // is not stored. A diagnostic is written to System.err.
                System.err.println("*** Internal problem: Base value for indexed filter is not indexable (" + binding.getClass().getName() + ")");
                base = new IndexedValue(Value.asValue(base).iterate());
            }
        }
        IndexedValue startValue = (IndexedValue)base;
        Expression[] operands = filter.getOperands();
        Expression use = operands[indexFirstOperand ? 0 : 1];
        Expression valueExpression = operands[indexFirstOperand ? 1 : 0];
        AtomicComparer comparer = filter.getAtomicComparer();
        // The comparer is bound to the dynamic context before any comparison keys are computed
        // from it.
        comparer = comparer.provideContext(context);
        SequenceIterator values = valueExpression.iterate(context);
        // Every value of the search operand is looked up. Whether untypedAtomic values take the
        // other operand's type follows the comparison's own setting.
        return startValue.findItems(use, values, filter.convertsUntypedToOther(), comparer, context);
    }

    /**
     * Determine which aspects of the context the expression depends on. The result is
     * a bitwise-or'ed value; only some of the dependencies of the filter are passed on.
     */

    public int computeDependencies() {
        // The base reference contributes all its dependencies. From the predicate, only the masked
        // bits are passed on.
        return start.getDependencies() | (((Expression) filter).getDependencies() & 0x1e1);
    }


    /**
     * Output information about this expression to an ExpressionPresenter
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("indexedFilter");
        // Records which side of the comparison is the indexed one.
        out.emitAttribute("use", (indexFirstOperand ? "left" : "right"));
        start.explain(out);
        ((Expression) filter).explain(out);
        out.endElement();
    }

}
