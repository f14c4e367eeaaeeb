package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.HashMap;

import net.sf.saxon.Err;
import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollectionImpl;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.ElementImpl;
import net.sf.saxon.tree.NodeFactory;
import net.sf.saxon.type.SchemaException;

/**
  * This NodeFactory is used to create element nodes that are either
  * instances of the schema for schemas, or internal Saxon-specific extensions
  */

public class SchemaNodeFactory implements NodeFactory {

    /**
     * Holds the same PipelineConfiguration object passed to the constructor, so changes made to it
     * elsewhere are seen here.
     */
    private PipelineConfiguration pipe;
    private SchemaCompiler compiler;
    private SchemaAwareConfiguration config;
    /**
     * Maps id string to SchemaElement. There is one table per factory, so ids are checked for
     * uniqueness only among elements built by this factory.
     */
    private HashMap idTable = new HashMap(32);
    /**
     * Passed only to an XSDSchema element when one is created, as its referrer.
     */
    private SchemaElement referrer;

    /**
    * Create a SchemaNodeFactory
    */

    public SchemaNodeFactory(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer) {
        this.compiler = compiler;
        this.pipe = pipe;
        // A ClassCastException here means the configuration is not schema-aware; this factory
        // cannot work with any other kind.
        this.config = (SchemaAwareConfiguration)pipe.getConfiguration();
        this.referrer = referrer;
    }

    /**
     * Get the PipelineConfiguration
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Get the Schema Compiler
     */

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    /**
     * During the building of the document, create the element node for a new element.
     * @param parent    the parent node (an Element or a Document)
     * @param nameCode  the name of the element
     * @param attlist   the attributes of the element
     * @param namespaces the namespaces declared on the element
     * @param namespacesUsed the number of namespaces declared on this element
     * @return the new element node
     */

    public ElementImpl makeElementNode(NodeInfo parent,
                                  int nameCode,
                                  AttributeCollectionImpl attlist,
                                  int[] namespaces, int namespacesUsed,
                                  LocationProvider locator,
                                  int locationId,
                                  int sequence) {
        // Without a locator, the element gets a null base URI and line number -1.
        String baseURI = null;
        int lineNumber = -1;
        if (locator != null) {
            baseURI = locator.getSystemId(locationId);
            lineNumber = locator.getLineNumber(locationId);
        }
        // Keeps only the low 20 bits, so bits above them in the name code cannot affect the
        // switch. For example, 0x00100200 & 0xfffff = 0x200.
        int fingerprint = nameCode & NamePool.FP_MASK;
        // The parent's fingerprint is needed because some element kinds depend on the parent's
        // kind.
        SchemaElement e = makeXSDElement(fingerprint, parent.getFingerprint());
        // Registers this factory on the element before initialise, so the element can reach it,
        // for example to call registerId.
        e.setSchemaNodeFactory(this);
        e.setNamespaceDeclarations(namespaces, namespacesUsed);
        e.setLineNumber(lineNumber);
        e.initialise(nameCode, attlist, parent, baseURI, -1, sequence);
        return e;
    }

    /**
     * Maps a fingerprint to the SchemaElement subclass that handles it. Several fingerprints share
     * a class. Any fingerprint not listed gets an UnknownElement, so the result is never null and
     * the caller can set properties on it directly.
     */
    private SchemaElement makeXSDElement(int fingerprint, int parentFingerprint) {
        switch (fingerprint) {
            case 582:
            case 589:
            case 623:
                return new XSDCompositor();
            case 583:
                return new XSDAnnotation();
            case 584:
                return new XSDAny();
            case 585:
                return new XSDAnyAttribute();
            case 586:
            case 594:
                return new XSDDocumentation();
            case 636:
                return new XSDAssert();
            case 587:
                return new XSDAttribute();
            case 588:
                return new XSDAttributeGroup();
            case 592:
                return new XSDComplexContent();
            case 593:
                return new XSDComplexType();
            case 595:
                return new XSDElement();
            case 597:
                return new XSDExtension();
            case 598:
            case 622:
                return new XSDFieldOrSelector();
            case 600:
                return new XSDGroup();
            case 602:
                return new XSDImport();
            case 603:
                return new XSDInclude();
            case 604:
            case 605:
                return new XSDIdentityConstraint();
            case 628:
                return new XSDIdentityConstraint();
            case 607:
                return new XSDList();
            // facets
            case 531:
            case 596:
            case 599:
            case 606:
            case 608:
            case 609:
            case 612:
            case 613:
            case 614:
            case 615:
            case 617:
            case 626:
            case 629:
                return new XSDFacet();
            case 616:
                return new XSDNotation();
            case 618:
                return new XSDRedefine();
            case 619:
                // the kind of restriction depends on the parent: simple type, simple content or complex content
                if (parentFingerprint == 625) {
                    return new XSDSimpleTypeRestriction();
                } else if (parentFingerprint == 624) {
                    return new XSDSimpleContentRestriction();
                } else {
                    return new XSDComplexContentRestriction();
                }
            case 620:
                // Each schema element gets its own new PreparedSchema, built on the schema-aware
                // configuration, along with the compiler and referrer held by this factory.
                XSDSchema elem = new XSDSchema();
                PreparedSchema schema = new PreparedSchema(config);
                elem.setSchema(schema);
                elem.setSchemaCompiler(compiler);
                elem.setReferrer(referrer);
                return elem;
            case 624:
                return new XSDSimpleContent();
            case 625:
                return new XSDSimpleType();
            case 627:
                return new XSDUnion();
            default:
                return new UnknownElement();
        }
    }

    /**
    * Register an element with a specific ID value in the lookup table for element identifiers. If there
    * is already an element with a given ID, that's an error; return a SchemaException object describing
    * the error. Otherwise return null.
    */

    public SchemaException registerId(String id, SchemaElement element) {
        // The NCName check comes first, so an invalid id is never stored in the table.
        if (!element.getConfiguration().getNameChecker().isValidNCName(id)) {
            return new SchemaException("Invalid id value " + Err.wrap(id));
        }
        SchemaElement e = (SchemaElement)idTable.get(id);
        // On a duplicate, the element registered first stays in the table. Errors are returned,
        // not thrown, so the caller decides how to report them.
        if (e!=null) {
            return new SchemaException("Non-unique id value " + Err.wrap(id));
        } else {
            idTable.put(id, element);
            return null;
        }
    }

}
