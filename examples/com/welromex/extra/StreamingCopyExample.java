/*
 * Builds one StreamingCopy from three expressions: a doc() call loading the file, a selection
 * parsed from .//item, and the filter @colour != 'green'. It then evaluates the copy twice. The
 * first run pushes its results to a serializer set as the context's receiver. The second pulls
 * items through iterate and appends each one to a second serializer. serializer opens each
 * receiver and starts its document, so main closes each run with endDocument and close.
 */
package com.welromex.extra;

import java.io.File;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import com.welromex.sdoc.SelectionParser;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sxpath.XPathEvaluator;

/**
 * Does the host's part for issue 11: a StreamingCopy of the items of a document selected by ".//item" (with a
 * filter), evaluated by pushing to a serializer (process) and by pulling from the producer thread (iterate).
 * Usage: StreamingCopyExample [items.xml]
 */
public class StreamingCopyExample {

    public static void main(String[] args) throws Exception {
        // The path is turned into a URI because it is quoted inside the doc() expression built
        // below.
        String uri = new File(args.length > 0 ? args[0] : "examples/com/welromex/extra/items.xml").toURI().toString();
        Configuration config = new Configuration();
        XPathEvaluator xpe = new XPathEvaluator(config);
        StreamingCopy copy = new StreamingCopy(xpe.createExpression("doc('" + uri + "')").getInternalExpression(),
                new SelectionParser().parseSelector(".//item", xpe.getStaticContext(), false),
                xpe.createExpression("@colour != 'green'").getInternalExpression());

        System.out.println("process:");
        ProxyReceiver out = serializer(config);
        XPathContext context = new XPathContext(new Controller(config));
        context.setReceiver(out);
        // process writes to the context's receiver, which is why setReceiver comes first.
        copy.process(context);
        out.endDocument();
        out.close();

        System.out.println("\niterate:");
        out = serializer(config);
        // This context has no receiver set, because the results come back through the iterator
        // instead.
        SequenceIterator iter = copy.iterate(new XPathContext(new Controller(config)));
        for (Item item = iter.next(); item != null; item = iter.next()) {
            out.append(item, 0, 0);
        }
        out.endDocument();
        out.close();
        System.out.println();
    }

    /** A receiver writing the copies as indented XML to System.out */
    private static ProxyReceiver serializer(Configuration config) throws Exception {
        // A ProxyReceiver is put in front of the serializer, and both share one pipeline
        // configuration. open and startDocument are called here, so callers only add items and
        // then end the document.
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        Properties props = new Properties();
        // Indented output with no XML declaration, so that both runs print readable fragments.
        props.setProperty("indent", "yes");
        props.setProperty("omit-xml-declaration", "yes");
        ProxyReceiver out = new ProxyReceiver();
        out.setPipelineConfiguration(pipe);
        out.setUnderlyingReceiver(config.getSerializerFactory().getReceiver(new StreamResult(System.out), pipe, props));
        out.open();
        out.startDocument(0);
        return out;
    }
}
