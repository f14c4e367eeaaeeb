package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.functions.Document: document(uris, base?), the documents at the URIs
 * (a node's value is resolved against the node's base URI, a string against the second argument's base URI or
 * the static base URI); it can also push the documents' events to a receiver.
 */
public class Document extends SystemFunction {

    private List<String> hrefs(XPathContext context) throws XPathException {
        String base = getStaticBaseURI();
        if (argument.length == 2) {
            base = ((NodeInfo)argument[1].evaluateItem(context)).getBaseURI();
        }
        List<String> hrefs = new ArrayList<String>();
        SequenceIterator iter = argument[0].iterate(context);
        for (Item item = iter.next(); item != null; item = iter.next()) {
            String b = item instanceof NodeInfo && argument.length == 1 ? ((NodeInfo)item).getBaseURI() : base;
            SequenceIterator values = Atomizer.atomize(SingletonIterator.makeIterator(item));
            for (Item v = values.next(); v != null; v = values.next()) {
                hrefs.add(Doc.resolveURI(v.getStringValue(), b));
            }
        }
        return hrefs;
    }

    /** The documents are a new root of the path map */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet context) {
        super.addToPathMap(pathMap, context);
        return new PathMap.PathMapNodeSet(pathMap.makeNewRoot(this));
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> docs = new ArrayList<Item>();
        for (String href : hrefs(context)) {
            docs.add(context.getConfiguration().buildDocument(new StreamSource(href)));
        }
        // Here each URI gets a freshly built document, and the result keeps argument order and
        // duplicates. Saxon reuses pooled documents and returns the nodes without duplicates, in
        // document order.
        return new ListIterator(docs);
    }

    /** Send the events of each document to the receiver instead of building them */
    public void sendDocuments(XPathContext context, Receiver out) throws XPathException {
        for (String href : hrefs(context)) {
            new Sender(context.getController().makePipelineConfiguration()).send(new StreamSource(href), out);
        }
    }
}
