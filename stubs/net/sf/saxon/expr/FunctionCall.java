package net.sf.saxon.expr;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Stand-in for the engine class net.sf.saxon.expr.FunctionCall: a call of a function with argument expressions.
 */
public abstract class FunctionCall extends Expression {

    protected Expression[] argument;

    public void setArguments(Expression[] args) {
        argument = args;
    }

    /** @return the function name as written (without prefix for standard functions) */
    public abstract String getDisplayName();

    public Iterator iterateSubExpressions() {
        return Arrays.asList((Object[])argument).iterator();
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        for (int i = 0; i < argument.length; i++) {
            if (argument[i] == original) {
                argument[i] = replacement;
                found = true;
            }
        }
        return found;
    }

    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && getDisplayName().equals(((FunctionCall)other).getDisplayName())
                && Arrays.equals(argument, ((FunctionCall)other).argument);
    }

    public int hashCode() {
        return getDisplayName().hashCode() ^ Arrays.hashCode(argument);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(getDisplayName()).append('(');
        for (int i = 0; i < argument.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(argument[i]);
        }
        return sb.append(')').toString();
    }
}
