/*
 * Compiles a schema and exports it with SchemaModelSerializer to an indented XML file in the
 * schema component model. That file is loaded with SchemaModelLoader into a fresh configuration,
 * and the test checks that both configurations validate instance documents alike. Each table row
 * rewrites a base instance by plain string replacement. It then names a substring the validation
 * message must contain, or null when the document must be valid. The loaded configuration is
 * exported and loaded once more, which checks that a loaded schema can itself be exported.
 */
package com.welromex.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.trans.XPathException;

import org.junit.Test;

/**
 * Exporting compiled schemas as the schema component model, loading the model back, and the
 * SchemaModelLoader program.
 */
public class SchemaModelTest {

    /**
     * The default namespace is urn:p, and total is taken out of it by xmlns=''.
     */
    private static final String ORDER = "<order xmlns='urn:p' xmlns:p='urn:p' xmlns:q='urn:q' xmlns:z='urn:z' "
            + "id='o1' p:lang='en'><item codes='A B'><qty>5</qty><sku>ABC-1</sku></item><memo>hi</memo>"
            + "<total xmlns='' currency='EUR'>1.50</total><z:any/></order>";

    /** Replacements in ORDER, each with a fault the result must report (null: still valid) */
    private static final String[][] ORDER_CASES = {
        {"", "", null},
        {"<memo>hi</memo>", "<q:extra>x</q:extra>", null},
        {"<item ", "<item xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='p:GiftItem' wrap='true' ", null},
        {">5<", ">500<", "maxExclusive facet \"100\" of the type of element qty"},
        {"ABC-1", "abc-1", "pattern"},
        {"A B", "A C", "enumeration"},
        {"1.50", "x", "decimal"},
        {"<memo>hi</memo>", "", "does not allow element <total>"},
        {"<memo>hi</memo>", "<memo>hi</memo><memo/>", "does not allow element <memo>"},
        {"p:lang=", "foo=", "@foo is not allowed"},
        {" codes='A B'", "", "Required attribute @codes"},
        {"<item ", "<item xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='p:Pair' ", "not validly derived"},
    };

    private static final String SHOP = "<shop xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"
            + "<book isbn='1'><title>A</title><copies/></book><book isbn='2' xsi:type='Ebook'><title>B</title>"
            + "<copies>2</copies><format>paper</format><url>http://x</url></book><loan isbn='2'/></shop>";

    /**
     * The expected messages cover referenced values, a fixed value, incomplete and empty content,
     * a blocked derivation and a disallowed attribute; all of these must survive the round trip of
     * model.xsd.
     */
    private static final String[][] SHOP_CASES = {
        {"", "", null},
        {"loan isbn='2'", "loan isbn='3'", "No referenced value"},
        {"isbn='2'", "isbn='1'", "More than one referenced value"},
        {">paper<", ">ebook<", "fixed value"},
        {"<book isbn='1'", "<book isbn='1' rate='1.00'", null},
        {"<url>http://x</url>", "", "incomplete"},
        {"<loan isbn='2'/>", "<loan isbn='2'>x</loan>", "empty content model"},
        {"<loan ", "<loan xsi:type='LongLoan' ", "blocked derivation"},
        {"<loan ", "<loan xsi:type='ShortLoan' ", "@isbn is not allowed"},
    };

    private static SchemaAwareConfiguration compile(String xsd) throws Exception {
        SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        // The resource URL is the base and the file name the location, so documents the schema
        // brings in resolve beside it.
        new SchemaCompiler(config).readSchema(config.makePipelineConfiguration(),
                SchemaModelTest.class.getResource(xsd).toString(), xsd, null);
        return config;
    }

    private static File export(SchemaAwareConfiguration config) throws Exception {
        File scm = File.createTempFile("model", ".scm");
        scm.deleteOnExit();
        Properties props = new Properties();
        props.setProperty("method", "xml");
        props.setProperty("indent", "yes");
        // The serializer writes the configuration's schemas through an XML receiver with
        // indentation, producing a plain text file that read() can later load and patch.
        new SchemaModelSerializer(config, config.getSerializerFactory().getReceiver(
                new StreamResult(scm), config.makePipelineConfiguration(), props)).serialize();
        return scm;
    }

    private static SchemaAwareConfiguration load(File scm) throws Exception {
        SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        // The loader builds a schema from the model file, and addSchema registers it with the
        // fresh configuration.
        config.addSchema(new SchemaModelLoader(config).load(new StreamSource(scm)));
        return config;
    }

    /** The message of the validation error, or null if the document is valid */
    private static String outcome(SchemaAwareConfiguration config, String doc) {
        // The validation mode set on the configuration makes buildDocument validate as it builds;
        // a failure arrives as an XPathException, whose message becomes the outcome.
        config.setSchemaValidationMode(1);
        try {
            config.buildDocument(new StreamSource(new StringReader(doc), "file:/doc.xml"));
            return null;
        } catch (XPathException e) {
            return e.getMessage();
        }
    }

    private static void assertSameOutcomes(String xsd, String doc, String[][] cases) throws Exception {
        SchemaAwareConfiguration original = compile(xsd);
        SchemaAwareConfiguration loaded = load(export(original));
        // Exporting and loading the loaded configuration only has to succeed; its result is not
        // compared.
        load(export(loaded));
        for (String[] c : cases) {
            String d = doc.replace(c[0], c[1]);
            // Each variant is validated by both configurations, and each result must match the
            // row: null where c[2] is null, otherwise a message containing c[2].
            String[] results = {outcome(original, d), outcome(loaded, d)};
            for (String r : results) {
                if (c[2] == null) {
                    // For a row that must be valid, the replacement text serves as the assertion
                    // message, so a failure shows which variant broke.
                    assertEquals(c[1], null, r);
                } else {
                    assertTrue(c[2] + ": " + r, r != null && r.contains(c[2]));
                }
            }
        }
    }

    @Test
    public void loadedModelValidatesLikeTheCompiledSchema() throws Exception {
        assertSameOutcomes("po.xsd", ORDER, ORDER_CASES);
    }

    @Test
    public void identityConstraintsDefaultsBlocksAndNotationsSurviveTheRoundTrip() throws Exception {
        assertSameOutcomes("model.xsd", SHOP, SHOP_CASES);
    }

    @Test
    public void facetsAreConvertedBeforeValuesAreTypedThroughThem() throws Exception {
        assertSameOutcomes("facets.xsd", "<r a='5'><s>5</s></r>", new String[][] {{"", "", null}});
    }

    @Test
    public void unionMembersKeepTheirOrder() throws Exception {
        // A single f with value 05 is accepted, while adding k 01 next to k 1 must fail
        // validation.
        assertSameOutcomes("facets.xsd", "<r><f>05</f><k>1</k></r>",
                new String[][] {{"", "", null}, {"<k>1</k>", "<k>1</k><k>01</k>", "validation errors"}});
    }

    @Test
    public void patternsOfOneDerivationStepAreAlternatives() throws Exception {
        assertSameOutcomes("facets.xsd", "<r><c>red</c><c>green</c><d>red</d></r>",
                new String[][] {{"", "", null}, {">green<", ">blue<", "pattern"}, {"<d>red", "<d>grn", "pattern"}});
    }

    @Test
    public void patternsMatchTheValueAsWritten() throws Exception {
        // The pattern must see the value as written: 1.50 passes and 1.5 fails.
        assertSameOutcomes("facets.xsd", "<r><p>1.50</p></r>", new String[][] {{"", "", null}, {"1.50", "1.5", "pattern"}});
    }

    @Test
    public void qNamesWithSurroundingSpaceAreTyped() throws Exception {
        // A q with spaces around a:x is still typed and accepted; making both q values a:x makes
        // validation fail.
        assertSameOutcomes("facets.xsd", "<r xmlns:a='urn:a'><q> a:x </q><q>a:y</q></r>",
                new String[][] {{"", "", null}, {"a:y", "a:x", "validation errors"}});
    }

    private static String write(String content, String suffix) throws Exception {
        File f = File.createTempFile("doc", suffix);
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(content);
        w.close();
        return f.getPath();
    }

    @Test
    public void programValidatesAnInstanceAgainstTheModel() throws Exception {
        String scm = export(compile("po.xsd")).getPath();
        // main takes the model path and then the instance path; a valid instance returns normally.
        SchemaModelLoader.main(new String[]{scm, write(ORDER, ".xml")});
        try {
            // An invalid instance makes main throw an XPathException that quotes the offending
            // value 500.
            SchemaModelLoader.main(new String[]{scm, write(ORDER.replace(">5<", ">500<"), ".xml")});
            fail("invalid instance accepted");
        } catch (XPathException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("\"500\" violates the maxExclusive facet"));
        }
    }

    @Test
    public void unknownElementInModelIsReported() throws Exception {
        // notation C0 is read without complaint, and the unknown gadget element must be named in
        // the message.
        String scm = write("<scm:schema xmlns:scm='http://ns.welromex.com/schema-component-model'>"
                + "<scm:notation id='C0' name='n'/><scm:gadget id='C1'/></scm:schema>", ".scm");
        try {
            new SchemaModelLoader(new SchemaAwareConfiguration()).load(new StreamSource(new File(scm)));
            fail("unknown element ignored");
        } catch (XPathException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("gadget"));
        }
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void particlesWithoutMaxOccursOccurOnce() throws Exception {
        // an extension compiled against a loaded type builds its content model from the loaded particles
        SchemaAwareConfiguration config = load(new File(write(read(export(compile("po.xsd"))).replace(" maxOccurs=\"1\"", ""), ".scm")));
        String xsd = write("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:p='urn:p'><xs:import namespace='urn:p'/>"
                + "<xs:element name='x'><xs:complexType><xs:complexContent><xs:extension base='p:Pair'/></xs:complexContent>"
                + "</xs:complexType></xs:element></xs:schema>", ".xsd");
        // The import has no schemaLocation, so the compile relies on urn:p already being in the
        // loaded configuration.
        new SchemaCompiler(config).readSchema(config.makePipelineConfiguration(), null, new File(xsd).toURI().toString(), null);
        assertEquals(null, outcome(config, "<x xmlns:p='urn:p'><p:a/></x>"));
        String r = outcome(config, "<x xmlns:p='urn:p'><p:a/><p:a/></x>");
        // The extension of Pair built from the loaded particles allows one p:a and rejects a
        // second.
        assertTrue(r, r != null && r.contains("does not allow element <p:a>"));
    }

    @Test
    public void defaultNamespaceOfASelectorIsExported() throws Exception {
        // After compile, export, load and export again, the text must still declare xmlns="urn:d"
        // for the selector.
        assertTrue(read(export(load(export(compile("model.xsd"))))).contains("xmlns=\"urn:d\""));
    }
}
