package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;
import java.util.HashSet;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
* xs:redefine element in the schema
*/

public class XSDRedefine extends SchemaElement {

    /**
     * Set in prepareAttributes only when the document is read or the IOException fallback applies;
     * it stays null after a recursion or already-imported error.
     */
    private PreparedSchema externalSchema; // the schema document being redefined
    private PreparedSchema redefinedSchema; // a copy of externalSchema prior to the copying in of the components

    /**
     * Get and validate the attributes of this node
     *
     * @throws net.sf.saxon.type.SchemaException if any attribute is invalid
     */

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);
        processId();

        String schemaLocation = atts.getValue("", "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            throw new SchemaException("Processing abandoned");
        }

        String documentBase = getBaseURI();

        PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();

        SchemaCompiler manager = getXSDSchema().getSchemaCompiler();

        // The resolved system id drives the recursion check and the already-imported lookup below.
        Source source = SchemaReader.getSource(documentBase, schemaLocation, pipe, null);

        // In this branch and the next, externalSchema stays null, so validate and postValidate do
        // nothing for this element.
        if (manager.isBeingRead(source.getSystemId())) {
            error("The schema document " + source.getSystemId() + " includes or redefines itself recursively");
            // we're already reading the schema; no need for further action here

        } else if (manager.getExistingSchemaDocument(source.getSystemId(),
                getXSDSchema().getTargetNamespace()) != null) {
            error("Saxon can't handle redefinition of a schema document that has already been imported");
        } else {
            try {
                // read and parse the external schema; the components are not copied in at this stage
                SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
                // Passing this element as referrer lets the redefined document check its
                // targetNamespace against ours, or adopt it as a chameleon.
                SchemaDocument schemaDoc = SchemaReader.read(source, compiler, pipe, this);
                externalSchema = schemaDoc.getXSDSchema().getSchema();
            } catch (SchemaException e) {
                Throwable t = e.getException();
                // Only an IOException cause is downgraded; every other SchemaException propagates.
                if (t instanceof IOException) {
                    // Failure to locate the redefined schema document is a warning, not an error
                    warning("Failed to locate redefined schema document " + schemaLocation);
                    // An empty schema lets validate still check the children and build an empty
                    // copy.
                    externalSchema = new PreparedSchema((SchemaAwareConfiguration) getConfiguration());
                } else {
                    throw e;
                }
            }
        }
    }

    /**
    * Get the schema being redefined.
    * @return the redefined schema, that is, a copy of externalSchema to which the redefinitions
    * have been added
    */

    public PreparedSchema getRedefinedSchema() {
        return redefinedSchema;
    }

    /**
     * Get the schema document being redefined.
     *
     * @return the redefined schema document, that is, the external schema (prior to the redefinitions being added)
     */

    public PreparedSchema getExternalSchema() {
        return externalSchema;
    }

    /**
     * Validate this element
     *
     * @param compiler - the schema compiler
     * @throws SchemaException if invalid
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // Null after any of the errors reported in prepareAttributes; redefinedSchema then stays
        // null too.
        if (externalSchema == null) {
            return;
        }

        // Simple and complex types share one set because they share one name space, so redefining
        // a name as both is also rejected.
        HashSet redefinedTypes = new HashSet();
        HashSet redefinedAttributeGroups = new HashSet();
        HashSet redefinedModelGroups = new HashSet();

        // Fingerprint of the unprefixed "name" attribute.
        int nameFP = getNamePool().allocate("", "", "name");

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();
            switch (fp) {
                case 583: // xs:annotation
                    break;
                case 588: { // xs:attributeGroup
                    String attributeGroupName = child.getAttributeValue(nameFP);
                    // Children without a name are not counted here.
                    if (attributeGroupName != null) {
                        if (!redefinedAttributeGroups.add(attributeGroupName)) {
                            error("Attempting to redefine the same attribute group more than once");
                        }
                    }
                    break;
                }
                case 593: // xs:complexType
                case 625: { // xs:simpleType
                    String typeName = child.getAttributeValue(nameFP);
                    if (typeName != null) {
                        if (!redefinedTypes.add(typeName)) {
                            error("Attempting to redefine the same type more than once");
                        }
                    }
                    break;
                }
                case 600: { // xs:group
                    String modelGroupName = child.getAttributeValue(nameFP);
                    if (modelGroupName != null) {
                        if (!redefinedModelGroups.add(modelGroupName)) {
                            error("Attempting to redefine the same named model group more than once");
                        }
                    }
                    break;
                }
                default :
                    // Reported per child; the loop continues, so every illegal child is reported.
                    illegalElement(child);
                    break;
            }
        }

        // Make a copy of the external schema for redefining

        redefinedSchema = new PreparedSchema(externalSchema.getConfiguration());
        // XSDSimpleType.postValidate returns early while the redefined schema is null, so this
        // copy must exist before the children are post-validated. The redefinitions go into the
        // copy, leaving externalSchema holding the original definitions.
        externalSchema.copyTo(redefinedSchema, compiler);
    }

    /**
     * Do post-validation - which involves copying the redefined schema into the containing schema.
     *
     * @param compiler the schema compiler
     * @throws SchemaException
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (redefinedSchema != null) {
            // Skipped when validate returned early.
            redefinedSchema.copyTo(getSchema(), compiler);
        }
    }
}
