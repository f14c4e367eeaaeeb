package net.sf.saxon.sxpath;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.sxpath.XPathExpression: a compiled XPath expression, evaluated with a
 * given context item.
 */
public class XPathExpression {

    private final Configuration config;
    private final Expression expression;

    public XPathExpression(Configuration config, Expression expression) {
        this.config = config;
        this.expression = expression;
    }

    public Expression getInternalExpression() {
        return expression;
    }

    /**
     * @param contextItem the context item (a node or atomic value), or null for none
     * @return the items of the result (nodes and atomic values) in order
     */
    public List evaluate(Item contextItem) throws XPathException {
        XPathContext context = new XPathContext(new Controller(config));
        if (contextItem != null) {
            context.setContextItem(contextItem);
        }
        List<Item> result = new ArrayList<Item>();
        SequenceIterator iter = expression.iterate(context);
        for (Item item = iter.next(); item != null; item = iter.next()) {
            result.add(item);
        }
        return result;
    }
}
