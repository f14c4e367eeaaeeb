package com.welromex.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;

import org.junit.Test;

/**
 * Compiling schema documents into the components that the configuration holds, and reporting schema errors.
 */
public class SchemaCompilerTest {

    private final SchemaAwareConfiguration config = new SchemaAwareConfiguration();
    /**
     * Holds every error and fatal error from the listener set in compile, in the order they are
     * reported; tests that call assertSchemaError twice clear it in between because only the first
     * entry is inspected.
     */
    private final List errors = new ArrayList();

    private int fp(String uri, String local) {
        // Masking the allocated name code with FP_MASK strips the prefix bits and leaves the
        // fingerprint that the configuration's lookups take; the empty prefix is harmless because
        // only the fingerprint is kept.
        return config.getNamePool().allocate("", uri, local) & NamePool.FP_MASK;
    }

    private String compile(String baseURI, String location) throws SchemaException {
        // The listener is replaced on every call, yet all instances add to the same errors list;
        // warnings are dropped.
        config.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
            }
            public void error(TransformerException e) {
                errors.add(e);
            }
            public void fatalError(TransformerException e) {
                errors.add(e);
            }
        });
        // readSchema returns the target namespace of the document read, for example urn:p for
        // po.xsd.
        return new SchemaCompiler(config).readSchema(config.makePipelineConfiguration(), baseURI, location, null);
    }

    @Test
    public void compiledComponentsAreFoundThroughTheConfiguration() throws Exception {
        String base = getClass().getResource("po.xsd").toString();
        // Using the resource's own URL as the base makes the documents it brings in resolve beside
        // it; the urn:q declaration checked below comes from one of those.
        assertEquals("urn:p", compile(base, "po.xsd"));
        assertNotNull(config.getSchema("urn:p"));
        assertNotNull(config.getSuperSchema().getGroup(fp("urn:p", "tail")));
        assertNotNull(config.getSuperSchema().getAttributeGroup(fp("urn:p", "common")));
        assertNotNull(config.getAttributeDeclaration(fp("urn:p", "lang")));
        assertNotNull(config.getElementDeclaration(fp("urn:q", "extra")));
        // getSchemaType also answers for a bare numeric fingerprint, returning a type whose
        // fingerprint is that same number.
        assertEquals(513, config.getSchemaType(513).getFingerprint());

        ElementDecl order = (ElementDecl)config.getElementDeclaration(fp("urn:p", "order"));
        UserComplexType orderType = (UserComplexType)order.getType();
        assertEquals(fp("urn:p", "Order"), orderType.getFingerprint());
        // The type's content model is a state machine, and its initial state must have a
        // transition on item, so item can come first.
        assertNotNull(orderType.getInitialState().getTransition(fp("urn:p", "item"), config.getNamePool()));
        assertNotNull(orderType.getCombinedAttributeGroup().getAttributeUse(fp("urn:p", "lang")));
        ElementDecl note = (ElementDecl)config.getElementDeclaration(fp("urn:p", "note"));
        // memo is checked as a member of note's substitution group, using the same declaration
        // object the configuration returns.
        assertTrue(note.getSubstitutionGroupMembers().contains(config.getElementDeclaration(fp("urn:p", "memo"))));

        UserComplexType gift = (UserComplexType)config.getSchemaType(fp("urn:p", "GiftItem"));
        assertTrue(gift.isAllContent());
        // codes and wrap are looked up in no namespace, unlike lang, which is in urn:p.
        assertNotNull(gift.getCombinedAttributeGroup().getAttributeUse(fp("", "codes")));
        assertNotNull(gift.getCombinedAttributeGroup().getAttributeUse(fp("", "wrap")));
        assertNotNull(config.getSchemaType(fp("urn:p", "Single")));
        ComplexType price = (ComplexType)config.getSchemaType(fp("urn:p", "Price"));
        // Price has simple content, and its built-in base type is checked by fingerprint number.
        assertEquals(515, price.getSimpleContentType().getBuiltInBaseType().getFingerprint());
        assertTrue(((ComplexType)config.getSchemaType(fp("urn:p", "Text"))).isMixedContent());

        SimpleType sku = (SimpleType)config.getSchemaType(fp("urn:p", "Sku"));
        // validateContent returns null for a valid lexical value and a non-null failure otherwise:
        // ABC-12 satisfies the Sku facets, while ABC-12345678 does not.
        assertNull(sku.validateContent("ABC-12", null, config.getNameChecker()));
        assertNotNull(sku.validateContent("ABC-12345678", null, config.getNameChecker()));
        SimpleType codes = (SimpleType)config.getSchemaType(fp("urn:p", "Codes"));
        assertTrue(codes.isListType());
        // The list type Codes accepts repeated tokens such as A B A, but the whole list fails when
        // one token, C, is not allowed.
        assertNull(codes.validateContent("A B A", null, config.getNameChecker()));
        assertNotNull(codes.validateContent("A C", null, config.getNameChecker()));
        SimpleType size = (SimpleType)config.getSchemaType(fp("urn:p", "Size"));
        assertTrue(size.isUnionType());
        // The union Size accepts 12 through one of its members and rejects C.
        assertNull(size.validateContent("12", null, config.getNameChecker()));
        assertNotNull(size.validateContent("C", null, config.getNameChecker()));
    }

    @Test
    public void multipleAndInlineSchemasAreCompiled() throws Exception {
        SchemaCompiler compiler = new SchemaCompiler(config);
        String base = getClass().getResource("po-imp.xsd").toString();
        // The arguments are a base URI, a list of locations relative to it, and the namespace
        // expected, urn:q here.
        compiler.readMultipleSchemas(config.makePipelineConfiguration(), base, Arrays.asList(new String[]{"po-imp.xsd"}), "urn:q");
        assertNotNull(config.getElementDeclaration(fp("urn:q", "extra")));
        NodeInfo doc = config.buildDocument(new StreamSource(new StringReader("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' "
                + "targetNamespace='urn:i'><xs:element name='x' type='xs:int'/></xs:schema>"), "file:/inline.xsd"));
        // readInlineSchema compiles a schema tree that is already built and returns its
        // targetNamespace; the second call shows that null is accepted where the first passed an
        // empty string.
        assertEquals("urn:i", compiler.readInlineSchema(doc, "", null));
        NodeInfo doc2 = config.buildDocument(new StreamSource(new StringReader("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' "
                + "targetNamespace='urn:j'/>"), "file:/inline2.xsd"));
        assertEquals("urn:j", compiler.readInlineSchema(doc2, null, null));
        // An element declared with type xs:int gets the built-in type, found by its fingerprint in
        // the XML Schema namespace.
        assertEquals(fp("http://www.w3.org/2001/XMLSchema", "int"),
                ((ElementDecl)config.getElementDeclaration(fp("urn:i", "x"))).getType().getFingerprint());
    }

    @Test
    public void includedLocationWithASpace() throws Exception {
        // The temp-file prefix ends in a space, so the include's schemaLocation contains a space
        // and has to resolve against the inline tree's base URI, which is the temp directory.
        File inc = File.createTempFile("inc ", ".xsd");
        inc.deleteOnExit();
        FileWriter w = new FileWriter(inc);
        w.write("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='e' type='xs:int'/></xs:schema>");
        w.close();
        NodeInfo doc = config.buildDocument(new StreamSource(new StringReader("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:include schemaLocation='" + inc.getName() + "'/></xs:schema>"), inc.getParentFile().toURI() + "main.xsd"));
        new SchemaCompiler(config).readInlineSchema(doc, "", null);
        assertNotNull(config.getElementDeclaration(fp("", "e")));
    }

    @Test(expected = SchemaException.class)
    public void invalidSchemaAmongMultipleSchemas() throws Exception {
        String base = getClass().getResource("po-imp.xsd").toString();
        // With po-inc.xsd in the list, the combined read must throw SchemaException.
        new SchemaCompiler(config).readMultipleSchemas(config.makePipelineConfiguration(), base,
                Arrays.asList(new String[]{"po-imp.xsd", "po-inc.xsd"}), null);
    }

    /** Write a schema document for a namespace, made of the given lines inside xs:schema; p: is urn:e */
    private static String write(String ns, String body) throws Exception {
        File f = File.createTempFile("err", ".xsd");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:p='urn:e' targetNamespace='" + ns + "'>\n"
                + body + "\n</xs:schema>\n");
        w.close();
        return f.toURI().toString();
    }

    /**
     * Compile a schema document made of the given lines inside xs:schema (which is line 1)
     * and check that the first error reported names the fault and its line
     */
    private void assertSchemaError(String body, String message, int line) throws Exception {
        try {
            // write returns an absolute file URI, so no base URI is given.
            compile(null, write("urn:e", body));
            fail("schema error not detected");
        } catch (SchemaException e) {
            // expected
        }
        // Only the first reported error is checked, and it must be there: get(0) throws if the
        // listener received nothing.
        TransformerException first = (TransformerException)errors.get(0);
        assertTrue(first.getMessage(), first.getMessage().indexOf(message) >= 0);
        assertEquals(line, first.getLocator().getLineNumber());
    }

    @Test
    public void undeclaredType() throws Exception {
        assertSchemaError("<xs:element name='a' type='p:missing'/>", "missing", 2);
    }

    @Test
    public void invalidFacetValue() throws Exception {
        assertSchemaError("<xs:simpleType name='t'>\n <xs:restriction base='xs:string'>\n"
                + "  <xs:maxLength value='ten'/>\n </xs:restriction>\n</xs:simpleType>", "ten", 4);
    }

    @Test
    public void contentModelNotDeterministic() throws Exception {
        assertSchemaError("<xs:element name='a' type='xs:string'/>\n<xs:complexType name='t'>\n <xs:sequence>\n"
                + "  <xs:element ref='p:a' minOccurs='0'/>\n  <xs:any namespace='##any'/>\n"
                + " </xs:sequence>\n</xs:complexType>", "not deterministic", 3);
    }

    @Test
    public void restrictionAllowsMoreThanBase() throws Exception {
        assertSchemaError("<xs:complexType name='b'>\n <xs:sequence><xs:element name='x' type='xs:string'/></xs:sequence>\n"
                + "</xs:complexType>\n<xs:complexType name='r'>\n <xs:complexContent><xs:restriction base='p:b'>\n"
                + "  <xs:sequence><xs:element name='x' type='xs:string' maxOccurs='2'/></xs:sequence>\n"
                + " </xs:restriction></xs:complexContent>\n</xs:complexType>", "not a valid restriction", 5);
    }

    @Test
    public void emptyGroupUsedTwice() throws Exception {
        assertSchemaError("<xs:group name='g'/>\n<xs:complexType name='t'>\n <xs:sequence><xs:group ref='p:g' maxOccurs='2'/></xs:sequence>\n"
                + "</xs:complexType>", "should contain", 2);
    }

    @Test
    public void duplicateDeclaration() throws Exception {
        assertSchemaError("<xs:element name='a' type='xs:string'/>\n<xs:element name='a' type='xs:int'/>", "already contains", 3);
    }

    @Test
    public void secondDocumentForANamespaceAddsItsComponents() throws Exception {
        // Two separate documents for urn:e both compile, and element a from the first is still
        // found after the second.
        compile(null, write("urn:e", "<xs:element name='a' type='xs:int'/>"));
        compile(null, write("urn:e", "<xs:element name='b' type='xs:int'/>"));
        assertNotNull(config.getElementDeclaration(fp("urn:e", "a")));
    }

    @Test
    public void failedReadLeavesNoPlaceholder() throws Exception {
        // undeclaredType leaves a failed read of urn:e behind; a later import of a fresh urn:e
        // document must still compile and supply the substitution head p:a.
        undeclaredType();
        compile(null, write("urn:m", "<xs:import namespace='urn:e' schemaLocation='"
                + write("urn:e", "<xs:element name='a' type='xs:int'/>") + "'/><xs:element name='m' substitutionGroup='p:a'/>"));
    }

    @Test
    public void occurrenceFaults() throws Exception {
        assertSchemaError("<xs:complexType name='t'>\n <xs:all><xs:element name='a' maxOccurs='unbounded'/></xs:all>\n"
                + "</xs:complexType>", "@maxOccurs equal to 0 or 1", 3);
        errors.clear();
        assertSchemaError("<xs:complexType name='t'>\n <xs:sequence><xs:element name='a' minOccurs='2'/></xs:sequence>\n"
                + "</xs:complexType>", "must not be less than minOccurs", 3);
        errors.clear();
        // With the listener removed, compiling a maxOccurs of 9999999999, past the int range, must
        // return without throwing for the test to pass.
        config.setErrorListener(null);
        new SchemaCompiler(config).readSchema(config.makePipelineConfiguration(), null, write("urn:e", "<xs:complexType name='t'>"
                + "<xs:sequence><xs:element name='a' maxOccurs='9999999999'/></xs:sequence></xs:complexType>"), null);
    }

    @Test
    public void restrictionOfAWildcardInAnIncludedDocument() throws Exception {
        // The base type with a ##other wildcard lives in a separate document brought in by
        // xs:include; restricting it with the same wildcard must compile.
        String base = write("urn:e", "<xs:complexType name='b'><xs:sequence><xs:any namespace='##other'/></xs:sequence></xs:complexType>");
        compile(null, write("urn:e", "<xs:include schemaLocation='" + base + "'/><xs:complexType name='r'><xs:complexContent>"
                + "<xs:restriction base='p:b'><xs:sequence><xs:any namespace='##other'/></xs:sequence></xs:restriction>"
                + "</xs:complexContent></xs:complexType>"));
    }

    @Test
    public void cardinalityOfAnElementInAGroup() throws Exception {
        compile(null, write("urn:e", "<xs:element name='h' type='xs:int'/><xs:element name='m' substitutionGroup='p:h'/>"
                + "<xs:group name='g'><xs:sequence><xs:element ref='p:h' minOccurs='2' maxOccurs='3'/></xs:sequence></xs:group>"));
        // getListOfParticles(false) on the group yields its sequence as the first particle.
        Particle seq = (Particle)config.getSuperSchema().getGroup(fp("urn:e", "g")).getListOfParticles(false).get(0);
        // With minOccurs 2 and maxOccurs 3, h's cardinality comes out as one-or-more; m, a member
        // of h's substitution group, gets the same value as its head.
        assertEquals(StaticProperty.ALLOWS_ONE_OR_MORE, seq.getElementParticleCardinality(fp("urn:e", "h")));
        assertEquals(StaticProperty.ALLOWS_ONE_OR_MORE, seq.getElementParticleCardinality(fp("urn:e", "m")));
    }
}
