/*
 * Checks that a StreamingCopy yields each selected node as a parentless copy, whether the copies
 * are pushed to a receiver through process() or pulled through iterate(). The StreamingCopy is
 * built from a document expression, a parsed selection and a filter expression. A separate test
 * checks that Conduit rethrows an error signalled from another thread while a reader is blocked.
 * Every test relies on writeDocument running first, because the copy() helper embeds the uri field
 * that it sets.
 */
package com.welromex.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welromex.sdoc.SelectionParser;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * Streamed copies of the subtrees (or attributes) a Selection selects, pushed to a receiver and pulled from the
 * producer thread.
 */
public class StreamingCopyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The evaluator, the pipeline configuration and every Controller in a test share this one
     * Configuration, and so its name pool.
     */
    private final Configuration config = new Configuration();
    private final XPathEvaluator xpe = new XPathEvaluator(config);
    private String uri;

    @Before
    public void writeDocument() throws Exception {
        File f = tmp.newFile("items.xml");
        // Item n=2 is nested inside item n=1, so a descendant selection yields the outer item with
        // string value ab and then the inner one again on its own; skip is never selected.
        Files.write(f.toPath(), ("<doc><item n='1'>a<item n='2'>b</item></item><skip n='9'/>"
                + "<item n='3'>c</item></doc>").getBytes("UTF-8"));
        uri = f.toURI().toString();
    }

    private StreamingCopy copy(String selection, String filter) throws Exception {
        // The source is a doc() call on the written file URI, the selection is parsed against the
        // evaluator's static context, and the filter is compiled on its own; all three are passed
        // as internal Saxon expressions.
        return new StreamingCopy(xpe.createExpression("doc('" + uri + "')").getInternalExpression(),
                new SelectionParser().parseSelector(selection, xpe.getStaticContext(), true),
                xpe.createExpression(filter).getInternalExpression());
    }

    /** Each copy as name=value/string value, checking that it is the root of its own tree */
    private static String show(Item item) {
        NodeInfo node = (NodeInfo)item;
        // A null parent shows that the item is a copy rooted on its own, not the node inside the
        // source document.
        assertNull(node.getParent());
        return node.getDisplayName() + "=" + node.getStringValue();
    }

    private List<String> process(Expression exp) throws Exception {
        final List<String> result = new ArrayList<String>();
        // The anonymous Sink only records what is appended; its pipeline configuration is set
        // before process() runs so it can receive items.
        Sink out = new Sink() {
            public void append(Item item, int locationId, int copyNamespaces) {
                result.add(show(item));
            }
        };
        out.setPipelineConfiguration(config.makePipelineConfiguration());
        XPathContext c = new XPathContext(new Controller(config));
        c.setReceiver(out);
        exp.process(c);
        return result;
    }

    private List<String> iterate(Expression exp) throws Exception {
        List<String> result = new ArrayList<String>();
        SequenceIterator iter = exp.iterate(new XPathContext(new Controller(config)));
        for (Item item = iter.next(); item != null; item = iter.next()) {
            result.add(show(item));
        }
        return result;
    }

    private static List<String> list(String... s) {
        return java.util.Arrays.asList(s);
    }

    @Test
    public void copiesInDocumentOrder() throws Exception {
        StreamingCopy sc = copy(".//item", "true()");
        assertEquals(list("item=ab", "item=b", "item=c"), process(sc));
        // Pulling must give the same list as pushing, so iterate() is compared with process()
        // rather than with a literal.
        assertEquals(process(sc), iterate(sc));
        // last() reads a second copy of the iteration
        assertEquals(list("item=c"), iterate(new FilterExpression(sc, xpe.createExpression("position() = last()")
                .getInternalExpression())));
    }

    @Test
    public void attributeSelection() throws Exception {
        StreamingCopy sc = copy(".//item/@n", "true()");
        assertEquals(list("n=1", "n=2", "n=3"), process(sc));
        // getItemType reports attributes both for a descendant path ending in @n and for a bare
        // @n.
        assertEquals(Type.ATTRIBUTE, sc.getItemType(config.getTypeHierarchy()).getPrimitiveType());
        assertEquals(Type.ATTRIBUTE, copy("@n", "true()").getItemType(config.getTypeHierarchy()).getPrimitiveType());
    }

    /**
     * The timeout turns a read() that never wakes into a failure instead of a hung run.
     */
    @Test(timeout = 10000)
    public void errorSignalledWhileTheConsumerWaitsIsThrown() throws Exception {
        final Conduit conduit = new Conduit();
        // The producer sleeps so that read() is most likely already blocked when signalError
        // arrives.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // signal the error now
                }
                conduit.signalError(new XPathException("producer failed"));
            }
        }.start();
        try {
            // read() must throw the signalled XPathException itself, message intact, instead of
            // returning.
            conduit.read();
            fail();
        } catch (XPathException e) {
            assertEquals("producer failed", e.getMessage());
        }
    }
}
