/*
 * Runs Projector.main on a small shop document with the expression given as XPath text or as an
 * XQuery file, capturing stdout and stderr. It compares the printed projection: the document cut
 * down to the nodes the expression's paths reach, with the subtrees of returned nodes kept whole.
 * Stdout is normalized by dropping the XML declaration and the whitespace between tags, and stderr
 * is kept in err so tests can check the printed paths.
 */
package com.welromex.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Projector command line: the document projected to the nodes an expression can reach, on stdout.
 */
public class ProjectorTest {

    /**
     * Both items keep price, which the predicate reads on every item, and both names keep their
     * whole subtree, including lang and the b child. The id attributes, desc, title, the comment
     * and the PI are absent.
     */
    private static final String EXPECTED = "<item price=\"5\"><name>Pen</name></item>"
            + "<item price=\"20\"><name lang=\"en\">Big <b>book</b></name></item>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String doc;
    private String err;

    @Before
    public void writeDocument() throws Exception {
        File f = tmp.newFile("shop.xml");
        // The document has attributes, a comment, a PI and mixed content, so the outputs show
        // which node kinds are dropped.
        Files.write(f.toPath(), ("<shop owner='me'><title>Shop</title><!-- c -->"
                + "<item id='a' price='5'><name>Pen</name><desc>blue</desc></item>"
                + "<item id='b' price='20'><name lang='en'>Big <b>book</b></name><desc>red</desc><?pi x?></item>"
                + "</shop>").getBytes("UTF-8"));
        doc = f.getPath();
    }

    /** Runs main, returning stdout without the XML declaration and the whitespace between tags */
    private String run(String... args) throws Exception {
        // The original streams are restored in finally, so a failing main does not leave later
        // tests writing into these buffers.
        PrintStream out = System.out, errOut = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true, "UTF-8"));
        System.setErr(new PrintStream(e, true, "UTF-8"));
        try {
            Projector.main(args);
        } finally {
            System.setOut(out);
            System.setErr(errOut);
        }
        err = e.toString("UTF-8");
        // Removing the declaration and the inter-tag whitespace makes the comparison independent
        // of the serializer's indentation.
        return o.toString("UTF-8").replaceFirst("<\\?xml[^>]*\\?>", "").replaceAll(">\\s+<", "><").trim();
    }

    @Test
    public void xpathKeepsPathsAndReturnedSubtrees() throws Exception {
        assertEquals(EXPECTED, run(doc, "xpath", "//item[@price > 10]/name"));
        // Stderr names the steps in full axis form, descendant::item and child::name.
        assertTrue(err, err.contains("descendant::item") && err.contains("child::name"));
    }

    @Test
    public void xqueryBodyGivesSameProjection() throws Exception {
        File q = tmp.newFile("q.xq");
        // The query starts with a nested comment; the body after it is the same path, so the
        // projection must match the XPath one.
        Files.write(q.toPath(), "(: dear items (: comments nest :) :)\n//item[@price > 10]/name\n".getBytes("UTF-8"));
        assertEquals(EXPECTED, run(doc, "xquery", q.getPath()));
    }

    @Test
    public void otherAxesKeepWhatTheyReach() throws Exception {
        // Starting from name, following-sibling reaches desc, so each name stays as an empty
        // element and each desc keeps its text.
        assertEquals("<shop><item><name/><desc>blue</desc></item><item><name/><desc>red</desc></item></shop>",
                run(doc, "xpath", "/shop/item/name/following-sibling::desc"));
        // ancestor::name from b keeps each name whole, leaves desc empty and keeps title as an
        // empty element.
        assertEquals("<shop><title/><item><name>Pen</name><desc/></item>"
                + "<item><name lang=\"en\">Big <b>book</b></name><desc/></item></shop>", run(doc, "xpath", "//b/ancestor::name"));
    }

    @Test
    public void refusesOtherLanguage() {
        // A language other than xpath or xquery is rejected with IllegalArgumentException.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> run(doc, "xslt", "x"));
        assertEquals("second argument must be xpath or xquery", e.getMessage());
    }
}
