/*
 * Compiles a test schema into a SchemaAwareConfiguration, builds small documents through it, and
 * checks the outcome. A valid document must come back with type annotations and defaults, and
 * nothing may be reported. An invalid one must make buildDocument throw, and its first reported
 * error must name the fault and, where a number is given, the line. An error listener feeds the
 * shared reported list, which rejected clears before each case.
 */
package com.welromex.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.schema.SchemaCompiler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

/**
 * Validation of instance documents while they are built (order.xsd), and of identity constraints and
 * ID/IDREF values (library.xsd).
 */
public class ValidationTest {

    private static final String ORDER =
            "<order id='A1' version='1' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>\n" +
            "  <date>2024-05-01</date>\n" +
            "  <item><code>AB123</code><qty>5</qty><colour>red</colour></item>\n" +
            "  <note>Leave <b>at</b> the door</note>\n" +
            "  <addr><city>Leeds</city><street>High St</street></addr>\n" +
            "  <ship xsi:type='ExpressShip'><by>air</by><days>2</days></ship>\n" +
            "</order>";

    /**
     * Valid against library.xsd. Both books have isbn 111 and differ only in shelf, title and id,
     * and the loan points at shelf 2, isbn 111 and ID b2, so a single replace triggers each
     * constraint.
     */
    private static final String LIBRARY =
            "<library>\n" +
            "  <book shelf='1' id='b1'><isbn>111</isbn><title>Emma</title></book>\n" +
            "  <book shelf='2' id='b2'><isbn>111</isbn><title>Persuasion</title></book>\n" +
            "  <loan shelf='2' isbn='111' book='b2'/>\n" +
            "</library>";

    /** Messages and lines of the errors reported to the ErrorListener */
    private final List<TransformerException> reported = new ArrayList<>();

    /**
     * The schema is read before the listener is installed, so the pipeline used for compiling
     * carries the configuration's earlier error listener and not the collecting one. Warnings are
     * dropped, while errors and fatal errors are collected. Mode 1 makes every build strict unless
     * a test changes it.
     */
    private SchemaAwareConfiguration config(String xsd) throws Exception {
        SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        new SchemaCompiler(config).readSchema(config.makePipelineConfiguration(),
                getClass().getResource(xsd).toString(), xsd, null);
        config.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
            }
            public void error(TransformerException e) {
                reported.add(e);
            }
            public void fatalError(TransformerException e) {
                reported.add(e);
            }
        });
        config.setSchemaValidationMode(1);
        return config;
    }

    private static DocumentInfo build(SchemaAwareConfiguration config, String doc) throws XPathException {
        // The fixed system id gives each reported locator a URI as well as a line.
        return config.buildDocument(new StreamSource(new StringReader(doc), "file:/doc.xml"));
    }

    /** The document must be rejected, the first reported error naming the fault at this line (if > 0) */
    private void rejected(String xsd, String doc, String fault, int line) throws Exception {
        // One test calls this several times against the same list, so without clearing, get(0)
        // would return the previous case's error.
        reported.clear();
        try {
            build(config(xsd), doc);
            fail("accepted: " + fault);
        } catch (XPathException e) {
            // If the build threw but reported nothing, get(0) throws IndexOutOfBoundsException,
            // and the test fails there.
            TransformerException first = reported.get(0);
            assertTrue(first.getMessage(), first.getMessage().contains(fault));
            // A line of 0 skips the location check; the IDREF case passes it.
            if (line > 0) {
                assertEquals(fault, line, first.getLocator().getLineNumber());
            }
        }
    }

    private static NodeInfo child(NodeInfo node, String name) {
        // Returns the first child whose local name matches, whatever its namespace. There is no
        // exit except the return, so callers ask only for children that exist.
        for (var it = node.iterateAxis(Axis.CHILD); ; ) {
            NodeInfo n = (NodeInfo)it.next();
            if (n.getLocalPart().equals(name)) {
                return n;
            }
        }
    }

    @Test
    public void validDocumentIsAnnotated() throws Exception {
        SchemaAwareConfiguration config = config("order.xsd");
        NodeInfo order = child(build(config, ORDER), "order");
        NamePool pool = config.getNamePool();
        assertEquals(pool.getFingerprint("", "Order"), order.getTypeAnnotation());
        assertEquals(521, child(order, "date").getTypeAnnotation());
        assertEquals(pool.getFingerprint("", "Qty"), child(child(order, "item"), "qty").getTypeAnnotation());
        assertEquals(pool.getFingerprint("", "ExpressShip"), child(order, "ship").getTypeAnnotation());
        NodeInfo id = (NodeInfo)order.iterateAxis(Axis.ATTRIBUTE).next();
        assertEquals(513, id.getTypeAnnotation());
        // ORDER has no currency attribute, so EUR can only come from a default that validation
        // added from the schema.
        assertEquals("EUR", order.getAttributeValue(pool.getFingerprint("", "currency")));
        assertTrue(reported.isEmpty());
    }

    @Test
    public void laxValidationAcceptsUndeclaredTopElement() throws Exception {
        SchemaAwareConfiguration config = config("order.xsd");
        // Mode 2 is lax. The undeclared memo is let through, but order still has a global
        // declaration, so it is validated and annotated as Order.
        config.setSchemaValidationMode(2);
        NodeInfo order = child(child(build(config, "<memo>" + ORDER + "</memo>"), "memo"), "order");
        assertEquals(config.getNamePool().getFingerprint("", "Order"), order.getTypeAnnotation());
        try {
            build(config, "<memo><order/></memo>");
            fail("invalid order inside an undeclared element accepted");
        } catch (XPathException e) {
            // An order without its id inside memo is still rejected, which shows that lax mode
            // validates declared elements in full.
            assertTrue(reported.get(0).getMessage(), reported.get(0).getMessage().contains("Required attribute"));
        }
    }

    @Test
    public void invalidDocumentsAreRejected() throws Exception {
        rejected("order.xsd", ORDER.replace("</date>", "</date><foo/>"), "does not allow element", 2);
        rejected("order.xsd", ORDER.replace("<qty>5</qty><colour>red</colour>", ""), "is incomplete", 3);
        rejected("order.xsd", ORDER.replace("id='A1' ", ""), "Required attribute", 1);
        rejected("order.xsd", ORDER.replace("<date>", "<date x='1'>"), "is not allowed", 2);
        rejected("order.xsd", ORDER.replace(">5<", ">500<"), "500", 3);
        rejected("order.xsd", ORDER.replace("AB123", "AB12"), "AB12", 3);
        rejected("order.xsd", ORDER.replace("red", "green"), "green", 3);
        rejected("order.xsd", ORDER.replace("2024-05-01", "2024-13-01"), "2024-13-01", 2);
        rejected("order.xsd", ORDER.replace("ExpressShip", "Item"), "not validly derived", 6);
        rejected("order.xsd", ORDER.replace("xsi:type='ExpressShip'", "xsi:nil='true'"), "xsi:nil", 6);
        // ORDER's version is 1, so changing it to 2 has to break a fixed value.
        rejected("order.xsd", ORDER.replace("version='1'", "version='2'"), "fixed value", 1);
    }

    @Test
    public void identityConstraintsAndIdsAreChecked() throws Exception {
        // The unchanged document has to build without throwing before the broken variants are
        // tried.
        build(config("library.xsd"), LIBRARY);
        rejected("library.xsd", LIBRARY.replace("shelf='2' id", "shelf='1' id"), "Non-unique value found for constraint bookKey", 3);
        rejected("library.xsd", LIBRARY.replace("<isbn>111</isbn><title>Emma", "<title>Emma"), "has no value", 2);
        rejected("library.xsd", LIBRARY.replace("loan shelf='2'", "loan shelf='3'"), "No referenced value found", 4);
        rejected("library.xsd", LIBRARY.replace("Persuasion", "Emma"), "Non-unique value found for constraint titleUnique", 3);
        rejected("library.xsd", LIBRARY.replace("id='b2'", "id='b1'"), "ID value 'b1' is not unique", 3);
        // A dangling IDREF is checked without a line number.
        rejected("library.xsd", LIBRARY.replace("book='b2'", "book='b9'"), "IDREF value with no corresponding ID", 0);
    }

    private static final String XSI = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";

    @Test
    public void allGroupMemberOfChainedSubstitutionGroupKeepsItsType() throws Exception {
        // abcde has to be refused with a message citing Pin, which shows pin was validated against
        // its own type and not the type of a group head.
        build(config("content.xsd"), "<box><pin>ab</pin></box>");
        rejected("content.xsd", "<box><pin>abcde</pin></box>", "of the type Pin", 1);
    }

    @Test
    public void abstractTypesAndUndeclaredElementsAreValidated() throws Exception {
        rejected("content.xsd", "<thing" + XSI + " xsi:type='Shape'/>", "the type Shape is declared to be abstract", 1);
        // The same abstract xsi:type that thing refuses is accepted on shape, and the text content
        // is kept.
        assertEquals("text", build(config("content.xsd"), "<shape" + XSI + " xsi:type='Shape'>text</shape>").getStringValue());
        assertEquals("hi", build(config("content.xsd"), "<draft>hi</draft>").getStringValue());
        assertEquals("", build(config("content.xsd"), "<draft/>").getStringValue());
    }

    @Test
    public void nilledElementGetsNoDefault() throws Exception {
        // An empty memo gets its default, so its string value is "none". Once it is nilled, no
        // default is added and the value is empty.
        assertEquals("none", build(config("content.xsd"), "<memo/>").getStringValue());
        assertEquals("", build(config("content.xsd"), "<memo" + XSI + " xsi:nil='true'/>").getStringValue());
        assertEquals("", build(config("content.xsd"), "<note" + XSI + " xsi:nil='true'/>").getStringValue());
    }
}
