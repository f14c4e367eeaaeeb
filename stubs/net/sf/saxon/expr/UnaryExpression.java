package net.sf.saxon.expr;

import java.util.Iterator;

/**
 * Stand-in for the engine class net.sf.saxon.expr.UnaryExpression: an expression with one operand.
 */
public abstract class UnaryExpression extends Expression {

    protected Expression operand;

    protected UnaryExpression(Expression operand) {
        this.operand = operand;
    }

    public Iterator iterateSubExpressions() {
        return new MonoIterator(operand);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        if (operand == original) {
            operand = replacement;
            return true;
        }
        return false;
    }
}
