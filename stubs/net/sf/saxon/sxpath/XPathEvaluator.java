package net.sf.saxon.sxpath;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionParser;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.Token;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * Stand-in for the engine class net.sf.saxon.sxpath.XPathEvaluator: compiles XPath expressions against a static
 * context (parse, simplify, type-check with any context item, optimize).
 */
public class XPathEvaluator {

    private IndependentContext staticContext;

    public XPathEvaluator(Configuration config) {
        staticContext = new IndependentContext(config);
    }

    public void setStaticContext(IndependentContext context) {
        staticContext = context;
    }

    public IndependentContext getStaticContext() {
        return staticContext;
    }

    /** @throws XPathException a static error (syntax, unknown name, type) */
    public XPathExpression createExpression(String expression) throws XPathException {
        Expression exp = new ExpressionParser().parse(expression, 0, Token.EOF, 1, staticContext);
        ExpressionVisitor visitor = ExpressionVisitor.make(staticContext);
        exp = visitor.simplify(exp);
        exp = visitor.typeCheck(exp, Type.ITEM_TYPE);
        exp = visitor.optimize(exp, Type.ITEM_TYPE);
        return new XPathExpression(staticContext.getConfiguration(), exp);
    }
}
