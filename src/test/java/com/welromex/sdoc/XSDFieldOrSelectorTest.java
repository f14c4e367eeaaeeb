package com.welromex.sdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityField;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.Selection;
import com.welromex.schema.UnionSelection;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compiling the selectors and fields of identity constraints, and the tests of assertions.
 */
public class XSDFieldOrSelectorTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final List<String> errors = new ArrayList<String>();
    private SchemaAwareConfiguration config;

    /**
     * error forwards to fatalError, so both kinds are recorded in the same form; warnings are
     * dropped, and assertErrorOnLine3 parses the line prefix.
     */
    private final ErrorListener listener = new ErrorListener() {
        public void warning(TransformerException e) {
        }
        public void error(TransformerException e) {
            fatalError(e);
        }
        public void fatalError(TransformerException e) {
            errors.add(e.getLocator().getLineNumber() + ": " + e.getMessage());
        }
    };

    /** Compile a schema document for namespace "http://t" (prefix t) with the given body on lines 2.. */
    private void compile(String body) throws Exception {
        File f = dir.newFile("s.xsd");
        Files.write(f.toPath(), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='http://t'"
                + " targetNamespace='http://t' elementFormDefault='qualified'>\n" + body + "</xs:schema>").getBytes("UTF-8"));
        config = new SchemaAwareConfiguration();
        config.setErrorListener(listener);
        SchemaCompiler compiler = new SchemaCompiler(config);
        compiler.setErrorListener(listener);
        // The same listener is set on both the configuration and the compiler, yet
        // assertErrorOnLine3 requires exactly one recorded entry per fault.
        compiler.readSchema(config.makePipelineConfiguration(), f.toURI().toString(), "s.xsd", null);
    }

    private IdentityConstraint constraint(String name) {
        PreparedSchema schema = config.getSchema("http://t");
        return schema.getIdentityConstraint(config.getNamePool().getFingerprint("http://t", name));
    }

    private int[] path(String... names) {
        NamePool pool = config.getNamePool();
        int[] codes = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            codes[i] = pool.allocate("t", "http://t", names[i]);
        }
        return codes;
    }

    private Selection field(IdentityConstraint c, int i) {
        return ((IdentityField)c.getFields().get(i)).getSelection();
    }

    @Test
    public void keyUniqueAndKeyrefCompileWithTheirSelections() throws Exception {
        compile("<xs:element name='root'><xs:complexType><xs:sequence>\n"
                + "<xs:element name='item' maxOccurs='unbounded'><xs:complexType><xs:sequence>\n"
                + "  <xs:element name='code' type='xs:string'/></xs:sequence>\n"
                + "  <xs:attribute name='id' type='xs:string'/><xs:attribute name='to' type='xs:string'/>\n"
                + "</xs:complexType></xs:element></xs:sequence></xs:complexType>\n"
                + "<xs:key name='k'><xs:selector xpath='.//t:item | t:x/t:group'/><xs:field xpath='@id'/></xs:key>\n"
                + "<xs:unique name='u'><xs:selector xpath='t:item'/><xs:field xpath='t:code'/><xs:field xpath='@to'/></xs:unique>\n"
                + "<xs:keyref name='r' refer='t:k'><xs:selector xpath='./t:item'/><xs:field xpath='@to'/></xs:keyref>\n"
                + "</xs:element>\n");
        assertEquals("[]", errors.toString());

        Selection key = constraint("k").getSelector().getSelection();
        // The union in the key's selector yields a UnionSelection: .//t:item matches item at any
        // depth below root, while t:x/t:group needs exactly x and then group.
        assertTrue(key instanceof UnionSelection);
        assertTrue(key.matchesElement(path("root", "a", "b", "item"), 4, 0));
        assertTrue(key.matchesElement(path("root", "x", "group"), 3, 0));
        assertFalse(key.matchesElement(path("root", "group"), 2, 0));
        int[] noNamespace = {path("root")[0], config.getNamePool().allocate("", "", "item")};
        assertFalse(key.matchesElement(noNamespace, 2, 0));
        Selection id = field(constraint("k"), 0);
        // The @id field selects attributes and matches only the unqualified id, not to.
        assertTrue(id.canMatchAttributes());
        assertTrue(id.matchesAttribute(config.getNamePool().allocate("", "", "id")));
        assertFalse(id.matchesAttribute(config.getNamePool().allocate("", "", "to")));

        IdentityConstraint u = constraint("u");
        assertTrue(u.getSelector().getSelection().matchesElement(path("root", "item"), 2, 0));
        // The selector t:item matches only a direct child of root, not an item one level deeper.
        assertFalse(u.getSelector().getSelection().matchesElement(path("root", "x", "item"), 3, 0));
        assertEquals(2, u.getFields().size());
        // The t:code field selects element content and no attributes, and it matches code as the
        // child of item.
        assertTrue(field(u, 0).canMatchElementContent());
        assertFalse(field(u, 0).canMatchAttributes());
        assertTrue(field(u, 0).matchesElement(path("item", "code"), 2, 0));

        // The ./t:item selector matches the same direct child as t:item.
        assertTrue(constraint("r").getSelector().getSelection().matchesElement(path("root", "item"), 2, 0));
    }

    /** Compile a schema with an error in the element on line 3: one error, reported with line 3 */
    private void assertErrorOnLine3(String line2, String line3, String line4, String expected) throws Exception {
        try {
            compile(line2 + "\n" + line3 + "\n" + line4 + "\n");
            fail("compiled");
        } catch (SchemaException e) {
            // reported to the listener as well
        }
        // The SchemaException from compile is caught but not inspected; the assertions rest on the
        // listener's record alone.
        assertEquals(errors.toString(), 1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("3: "));
        assertTrue(errors.get(0), errors.get(0).contains(expected));
    }

    private void assertSelectorError(String xpath, String expected) throws Exception {
        assertErrorOnLine3("<xs:element name='e'><xs:complexType><xs:sequence><xs:element name='a'/></xs:sequence>"
                + "<xs:attribute name='id'/></xs:complexType>",
                "<xs:key name='k'><xs:selector xpath='" + xpath + "'/><xs:field xpath='@id'/></xs:key>",
                "</xs:element>", expected);
    }

    @Test
    public void selectorSelectingAttributesIsAnError() throws Exception {
        assertSelectorError("t:a/@id", "attribute");
    }

    @Test
    public void selectorWithForbiddenAxisIsAnError() throws Exception {
        assertSelectorError("ancestor::t:a", "axes");
    }

    @Test
    public void undeclaredPrefixIsAnError() throws Exception {
        assertSelectorError("u:a", "prefix");
    }

    @Test
    public void assertionTestWithSyntaxErrorIsAnError() throws Exception {
        // The test expression ends in a dangling >, and the message must quote it as parsed, t:a
        // >, rather than as the &gt; written in the file.
        assertErrorOnLine3("<xs:element name='e'><xs:complexType><xs:sequence><xs:element name='a'/></xs:sequence>",
                "<xs:assert test='t:a &gt;'/>", "</xs:complexType></xs:element>", "t:a >");
    }
}
