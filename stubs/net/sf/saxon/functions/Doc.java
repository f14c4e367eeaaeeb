package net.sf.saxon.functions;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.functions.Doc: doc(uri), the document at the URI (resolved against the
 * static base URI, or the current directory); it can also push the document's events to a receiver.
 */
public class Doc extends SystemFunction {

    /** @return the absolute URI of href resolved against base (the current directory if base is null) */
    public static String resolveURI(String href, String base) throws XPathException {
        try {
            URI b = base == null ? new File(".").getAbsoluteFile().toURI() : new URI(base);
            return b.resolve(new URI(href)).toString();
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new XPathException("Invalid URI '" + href + "': " + e.getMessage(), "FODC0005", null);
        }
    }

    private String href(XPathContext context) throws XPathException {
        Item item = argument[0].evaluateItem(context);
        return item == null ? null : resolveURI(item.getStringValue(), getStaticBaseURI());
    }

    /** The documents are a new root of the path map */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet context) {
        super.addToPathMap(pathMap, context);
        return new PathMap.PathMapNodeSet(pathMap.makeNewRoot(this));
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        String href = href(context);
        // Here a new tree is built on each call. Saxon resolves the URI through the URIResolver
        // and keeps loaded documents in the controller's document pool, so repeated calls with the
        // same URI return the same node.
        return href == null ? null : context.getConfiguration().buildDocument(new StreamSource(href));
    }

    /** Send the document's events to the receiver instead of building it */
    public void sendDocument(XPathContext context, Receiver out) throws XPathException {
        String href = href(context);
        if (href != null) {
            new Sender(context.getController().makePipelineConfiguration()).send(new StreamSource(href), out);
        }
    }
}
