/*
 * Compiles XPath with a function library list that holds the system functions and then
 * ExtraFunctionLibrary, with the prefix ext bound to VendorFunctionLibrary.NAMESPACE. It checks
 * the results of try, call, function, index with find, for-each-group, analyze-string and
 * result-document. Each evaluation collects the string values of the result items, and documents
 * are parsed from strings with the shared Configuration. The result-document tests point the base
 * URI at a fresh temporary folder, so relative output names resolve inside it.
 */
package com.welromex.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.SystemFunctionLibrary;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.om.Item;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.trans.XPathException;

/**
 * The extension functions, called through XPath expressions compiled with the library in the static context.
 */
public class ExtraFunctionLibraryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Configuration config = new Configuration();
    private final XPathEvaluator xpe = new XPathEvaluator(config);

    public ExtraFunctionLibraryTest() {
        // The system functions are added before the extension library, so both kinds of names
        // resolve in one static context.
        FunctionLibraryList libs = new FunctionLibraryList();
        libs.addFunctionLibrary(new SystemFunctionLibrary());
        libs.addFunctionLibrary(new ExtraFunctionLibrary());
        xpe.getStaticContext().setFunctionLibrary(libs);
        xpe.getStaticContext().declareNamespace("ext", VendorFunctionLibrary.NAMESPACE);
    }

    private Item doc(String xml) throws XPathException {
        // Documents are built with the same Configuration as the evaluator, so their names come
        // from the same name pool.
        return config.buildDocument(new StreamSource(new StringReader(xml)));
    }

    /** The string values of the result items */
    private List<String> eval(String xpath, Item context) throws XPathException {
        List<String> result = new ArrayList<String>();
        // evaluate returns untyped objects, each of which is an Item here.
        for (Object item : xpe.createExpression(xpath).evaluate(context)) {
            result.add(((Item)item).getStringValue());
        }
        return result;
    }

    private List<String> list(String... s) {
        return java.util.Arrays.asList(s);
    }

    @Test
    public void tryGivesValueOrFallback() throws Exception {
        Item d = doc("<doc><item/><item/></doc>");
        // Two items make count 2, and 10 div 2 gives 5.
        assertEquals(list("5"), eval("ext:try(10 div count(//item), 'fallback')", d));
        // With no matching nodes the count is 0, and integer division by zero raises an error, so
        // try returns the fallback.
        assertEquals(list("fallback"), eval("ext:try(10 div count(//none), 'fallback')", d));
        // When the fallback is a function item, the single result's text contains the division
        // error's message, so the function was applied to something that carries the error.
        List<String> caught = eval("ext:try(10 div count(//none), ext:function('string', 1))", d);
        assertEquals(1, caught.size());
        assertTrue(caught.get(0), caught.get(0).contains("division by zero"));
    }

    @Test
    public void callInvokesFunctionItem() throws Exception {
        // The function item for count is applied to (4, 5, 6), giving 3.
        assertEquals(list("3"), eval("ext:call(ext:function('count', 1), (4, 5, 6))", null));
    }

    @Test
    public void functionWithBadArityIsTypeError() throws Exception {
        // A negative arity fails when evaluated, and try turns the failure into the fallback. A
        // non-numeric arity must raise XPTY0004.
        assertEquals(list("fb"), eval("ext:try(ext:function('count', -1), 'fb')", null));
        try {
            eval("ext:function('count', 'x')", null);
            fail();
        } catch (XPathException e) {
            assertEquals("XPTY0004", e.getErrorCodeLocalPart());
        }
    }

    @Test
    public void findUsesIndex() throws Exception {
        Item d = doc("<doc><item>a</item><item>b</item><item>a</item></doc>");
        // The index keys each item by its string value.
        String index = "ext:index(//item, ext:function('string', 1))";
        // Both "a" items are returned, in document order.
        assertEquals(list("a", "a"), eval("ext:find(" + index + ", 'a')", d));
        // With keys ('b', 'a', 'b') the result is a, b, a: every matching item appears once in
        // document order, not in key order.
        assertEquals(list("a", "b", "a"), eval("ext:find(" + index + ", ('b', 'a', 'b'))", d));
        // An absent key gives an empty result rather than an error.
        assertEquals(list(), eval("ext:find(" + index + ", 'z')", d));
    }

    @Test
    public void forEachGroupInOrderOfFirstAppearance() throws Exception {
        // The lengths are 2, 1, 2, 1, 1. The groups are taken in order of first appearance: length
        // 2 (bb, cc), counted as 2, then length 1 (a, d, e), counted as 3.
        assertEquals(list("2", "3"), eval("ext:for-each-group(('bb', 'a', 'cc', 'd', 'e'), "
                + "ext:function('string-length', 1), ext:function('count', 1))", null));
    }

    @Test
    public void resultDocumentRefusesFormatNotElementAndAttributeContent() throws Exception {
        xpe.getStaticContext().setBaseURI(tmp.newFolder().toURI().toString());
        Item d = doc("<doc><item k='a'/></doc>");
        // Each case must fail with XPTY0004: the format is a string, the format is empty, or the
        // content is an attribute node.
        for (String args : new String[] {"//item, 'x'", "//item, ()", "//@k, /doc"}) {
            try {
                eval("ext:result-document('out.xml', " + args + ")", d);
                fail(args);
            } catch (XPathException e) {
                assertEquals("XPTY0004", e.getErrorCodeLocalPart());
            }
        }
    }

    @Test
    public void resultDocumentWritesEmptyDocumentAndUnencodableCharacters() throws Exception {
        File dir = tmp.newFolder();
        xpe.getStaticContext().setBaseURI(dir.toURI().toString());
        Item d = doc("<doc><format encoding='US-ASCII'/><item k='caf\u00e9'>caf\u00e9</item></doc>");
        File empty = new File(dir, "empty.xml");
        // The file is written with "old" first, so the check shows that empty content overwrites
        // it.
        Files.write(empty.toPath(), "old".getBytes("UTF-8"));
        // Empty content still writes a document, which holds only the XML declaration.
        eval("ext:result-document('empty.xml', (), /doc/format)", d);
        eval("ext:result-document('item.xml', //item, /doc/format)", d);
        String decl = "<?xml version=\"1.0\" encoding=\"US-ASCII\"?>";
        assertEquals(decl, new String(Files.readAllBytes(empty.toPath()), "UTF-8").trim());
        // The character é has no US-ASCII encoding, so it is written as a character reference in
        // both the attribute and the text.
        assertEquals(decl + "<item k=\"caf&#xE9;\">caf&#xE9;</item>",
                new String(Files.readAllBytes(new File(dir, "item.xml").toPath()), "UTF-8").trim());
    }

    @Test
    public void analyzeStringSplitsInput() throws Exception {
        // Matches of [0-9]+ go to string-length, so "1" gives 1 and "22" gives 2. The text between
        // matches goes to string, giving a, b and c.
        assertEquals(list("a", "1", "b", "2", "c"), eval("ext:analyze-string('a1b22c', '[0-9]+', "
                + "ext:function('string-length', 1), ext:function('string', 1))", null));
        // $ matches only at the very end, not before a final newline
        assertEquals(list("xA\n"), eval("ext:analyze-string('xA\n', 'a$', "
                + "ext:function('string-length', 1), ext:function('string', 1), 'i')", null));
    }

    @Test
    public void resultDocumentWritesSerializedNodes() throws Exception {
        File dir = tmp.newFolder();
        xpe.getStaticContext().setBaseURI(dir.toURI().toString());
        Item d = doc("<doc><format omit-xml-declaration='yes'/><item>a</item><item>b</item></doc>");
        // The call returns an empty sequence; its effect is the file it writes.
        assertEquals(list(), eval("ext:result-document('out.xml', //item, /doc/format)", d));
        String out = new String(Files.readAllBytes(new File(dir, "out.xml").toPath()), "UTF-8");
        assertEquals("<item>a</item><item>b</item>", out.trim());
        // Atomic values and a node are mixed in one content sequence.
        eval("ext:result-document('atoms.xml', (1, 'x', //item[1]), /doc/format)", d);
        out = new String(Files.readAllBytes(new File(dir, "atoms.xml").toPath()), "UTF-8");
        assertEquals("1 x<item>a</item>", out.trim());   // adjacent atomic values are separated by a space
    }
}
