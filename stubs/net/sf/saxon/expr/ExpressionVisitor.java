/*
 * Hands simplify, typeCheck and optimize to the expression itself, passing null through; the
 * static context is its only state.
 */
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * Stand-in for the engine class net.sf.saxon.expr.ExpressionVisitor: carries the static context through the
 * simplify, typeCheck and optimize passes over an expression tree.
 */
public class ExpressionVisitor {

    private StaticContext staticContext;

    public static ExpressionVisitor make(StaticContext env) {
        ExpressionVisitor visitor = new ExpressionVisitor();
        visitor.staticContext = env;
        return visitor;
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }

    public Configuration getConfiguration() {
        return staticContext.getConfiguration();
    }

    /** The stand-in keeps nothing of the executable */
    public void setExecutable(Executable executable) {
    }

    public Expression simplify(Expression exp) throws XPathException {
        return exp == null ? null : exp.simplify(this);
    }

    public Expression typeCheck(Expression exp, ItemType contextItemType) throws XPathException {
        return exp == null ? null : exp.typeCheck(this, contextItemType);
    }

    public Expression optimize(Expression exp, ItemType contextItemType) throws XPathException {
        return exp == null ? null : exp.optimize(this, contextItemType);
    }
}
