package net.sf.saxon.query;

import net.sf.saxon.expr.Expression;

/**
 * Stand-in for the engine class net.sf.saxon.query.XQueryExpression: a compiled query.
 */
public class XQueryExpression {

    private final Expression expression;

    public XQueryExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }
}
