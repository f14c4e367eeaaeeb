package net.sf.saxon.expr;

import java.util.Iterator;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Stand-in for the engine class net.sf.saxon.expr.BinaryExpression: an expression with two operands and an
 * operator (a Token code).
 */
public abstract class BinaryExpression extends Expression {

    protected Expression operand0;
    protected Expression operand1;
    protected int operator;

    protected BinaryExpression(Expression p0, int operator, Expression p1) {
        this.operand0 = p0;
        this.operator = operator;
        this.operand1 = p1;
    }

    public Expression[] getOperands() {
        return new Expression[]{operand0, operand1};
    }

    public int getOperator() {
        return operator;
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(operand0, operand1);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (operand0 == original) {
            operand0 = replacement;
            found = true;
        }
        if (operand1 == original) {
            operand1 = replacement;
            found = true;
        }
        return found;
    }

    /** @return the atomized value of an operand: null if empty, an error if more than one item */
    protected AtomicValue atomizeSingle(Expression operand, XPathContext context) throws XPathException {
        SequenceIterator iter = Atomizer.atomize(operand.iterate(context));
        AtomicValue v = (AtomicValue)iter.next();
        if (v != null && iter.next() != null) {
            throw dynamicError("An operand of '" + displayOperator() + "' is a sequence of more than one item",
                    "XPTY0004", context);
        }
        return v;
    }

    /** @return the operator as written in the expression */
    protected String displayOperator() {
        return Token.tokens[operator];
    }

    /**
     * Operands must match in order, unlike Saxon, which also counts a swapped pair as equal when
     * the operator is commutative, as for + or =.
     */
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((BinaryExpression)other).operator == operator
                && ((BinaryExpression)other).operand0.equals(operand0) && ((BinaryExpression)other).operand1.equals(operand1);
    }

    public int hashCode() {
        return operand0.hashCode() ^ (operand1.hashCode() * 5) ^ operator;
    }

    public String toString() {
        return "(" + operand0 + " " + displayOperator() + " " + operand1 + ")";
    }
}
