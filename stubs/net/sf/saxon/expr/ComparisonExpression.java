package net.sf.saxon.expr;

import net.sf.saxon.sort.AtomicComparer;

/**
 * Stand-in for the engine interface net.sf.saxon.expr.ComparisonExpression: a general or value comparison.
 */
public interface ComparisonExpression {

    Expression[] getOperands();

    AtomicComparer getAtomicComparer();

    /** @return the value-comparison operator (Token.FEQ etc.) applied to each pair of items */
    int getSingletonOperator();

    /** @return true if an untypedAtomic operand takes the type of the other operand */
    boolean convertsUntypedToOther();
}
