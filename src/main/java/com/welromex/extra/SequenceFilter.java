/*
 * Filters a stream of items. Each written item is tested against an expression with that item as
 * the context item, and only the items that pass reach the wrapped writer. Closing is passed
 * through, so the wrapped writer finishes its own output.
 */
package com.welromex.extra;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A SequenceWriter that passes an item on to the underlying SequenceWriter only when the filter expression,
 * evaluated with that item as the context item, has the effective boolean value true.
 */
public class SequenceFilter extends SequenceWriter {

    private final SequenceWriter underlying;
    private final XPathContext context;
    private final Expression filter;

    public SequenceFilter(SequenceWriter underlying, XPathContext context, Expression filter) {
        this.underlying = underlying;
        this.context = context;
        this.filter = filter;
        // Shares the wrapped writer's pipeline configuration instead of making its own.
        setPipelineConfiguration(underlying.getPipelineConfiguration());
    }

    public void write(Item item) throws XPathException {
        // A fresh context for each item leaves the context item of the shared context unchanged.
        XPathContext c = context.newContext();
        c.setContextItem(item);
        if (filter.effectiveBooleanValue(c)) {
            underlying.write(item);
        }
    }

    public void close() throws XPathException {
        underlying.close();
    }
}
