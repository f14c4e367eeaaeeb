/*
 * Defines an expression that streams a document through a WatchManager and yields copies of the
 * nodes its Selection matches, optionally passed through a filter expression. The process method
 * wires the chain: document events go to the WatchManager, whose own output is dropped into a
 * Sink, while a SubtreeCopyWatch writes each matched subtree to the caller's receiver. That
 * receiver is wrapped first by a SequenceTransmitter when it is not a SequenceWriter, and then by
 * a SequenceFilter when the filter is not the constant true. The iterate method runs process on a
 * daemon thread and hands its output back through a Conduit read by a SequenceExchanger.Consumer.
 */
package com.welromex.extra;

import com.welromex.schema.PathSelection;
import com.welromex.schema.Selection;

import java.util.Iterator;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.Document;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 * An expression that makes a streamed copy of selected nodes from a document
 */

public class StreamingCopy extends Expression {

    Conduit x;
    Expression documentExp;
    Selection selection;
    Expression filter;

    protected StreamingCopy(Expression documentExp, Selection selection, Expression filter) {
        this.documentExp = documentExp;
        this.selection = selection;
        this.filter = filter;
    }

    /**
     * Any number of copied nodes may result, including none.
     */
    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    /**
     * Returns this unchanged, so the document and filter sub-expressions are not optimized here;
     * typeCheck and promote below do the same.
     */
    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType)
            throws net.sf.saxon.trans.XPathException {
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType)
            throws net.sf.saxon.trans.XPathException {
        return this;
    }

    /**
     * Copying is not supported: any caller that copies the expression tree receives
     * UnsupportedOperationException.
     */
    public Expression copy() {
        throw new UnsupportedOperationException("copy");
    }

    public Expression promote(PromotionOffer offer) throws net.sf.saxon.trans.XPathException {
        return this;
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("streamingCopy");
        out.startElement("document");
        documentExp.explain(out);
        out.endElement();
        out.startElement("selection");
        selection.displayExpression( out);
        out.endElement();
        if (filter != null) {
        	out.startElement("filter");
        	filter.explain(out);
        	out.endElement();
        }
        out.endElement();
    }

    /**
     * A PathSelection reports its own item type; for any other Selection the result is typed only
     * as some node.
     */
    public ItemType getItemType(TypeHierarchy th) {
        if(selection instanceof PathSelection) return ((PathSelection)selection).getItemType();
        else return AnyNodeTest.getInstance();
    }

    public int computeDependencies() {
        // the filter's dependencies on the context item, position, last and context document are removed
        return documentExp.getDependencies() | filter.getDependencies()&~ StaticProperty.DEPENDS_ON_FOCUS;
    }

    public int computeSpecialProperties() {
    	// SINGLE_DOCUMENT_NODESET is added only when the document expression yields at most one item.
    	int p = StaticProperty.ORDERED_NODESET;
        if (!Cardinality.allowsMany(documentExp.getCardinality())) {
            p |= StaticProperty.SINGLE_DOCUMENT_NODESET;
        }
        return p;
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(documentExp, filter);
    }

    /**
     * Both fields are checked, so if one expression object serves as both document and filter,
     * both are replaced; the result is true when at least one matched.
     */
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (documentExp == original) {
            documentExp = replacement;
            found = true;
        }
        if (filter == original) {
        	filter = replacement;
        	found = true;
        }
        return found;
    }

    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    /**
     * Turns the push-mode process into an iterator: the EvaluationThread calls process on this
     * expression in a new context on its own thread, writing into the conduit, while the returned
     * Consumer reads items from that same conduit as the caller asks for them.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Conduit conduit = new Conduit();
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setHostLanguage(getContainer().getHostLanguage());
        SequenceExchanger.EvaluationThread eval = new SequenceExchanger.EvaluationThread(this, pipe, context, conduit);
        SequenceExchanger.Consumer consumer = new SequenceExchanger.Consumer(conduit, eval);
        Thread thread = new Thread(eval);
        thread.setDaemon(true);   // a reader that stops early leaves it waiting: it must not keep the JVM alive
        thread.start();
        return consumer;
    }

    public void process(XPathContext context) throws XPathException {
    	SequenceReceiver out = context.getReceiver();
        PipelineConfiguration pipe = out.getPipelineConfiguration();

        if (!(out instanceof SequenceWriter)) {
            out = new SequenceTransmitter(out);
            out.setPipelineConfiguration(pipe);
        }
    	
    	// A filter that is the literal true would pass every node, so the extra wrapping is
    	// skipped.
    	if(!Literal.isConstantBoolean(filter, true)) {
    		out = new SequenceFilter((SequenceWriter)out,context,filter);
    	}
    	
        WatchManager selector = new WatchManager();
        selector.setPipelineConfiguration(pipe);
        // The Sink discards the document events themselves; output comes only from the watch.
        selector.setUnderlyingReceiver(new Sink());
        XPathContext c2 = context.newContext();
        c2.setReceiver(selector);
        SubtreeCopyWatch watch = new SubtreeCopyWatch(selection, pipe, (SequenceWriter)out);
        selector.addWatch(watch);
        // Any document expression that is not a Doc is cast to Document, so only these two
        // function types can appear here.
        if(documentExp instanceof Doc) {
        	((Doc)documentExp).sendDocument(context, selector);
        }
        else ((Document)documentExp).sendDocuments(context, selector);
    }
}
