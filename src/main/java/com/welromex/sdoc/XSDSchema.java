package com.welromex.sdoc;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.Notation;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.UserComplexType;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

/**
* Node in the schema tree representing the xsd:schema element
*/

public class XSDSchema extends SchemaElement {

    /**
     * Must be set before prepareAttributes, which dereferences it.
     */
    private PreparedSchema schema = null;
    private SchemaCompiler manager;
    private int errorCount = 0;
    /**
     * Null for a top-level document. XSDInclude or XSDRedefine triggers the namespace check or
     * chameleon handling.
     */
    private SchemaElement referrer;
    private String attributeFormDefault = null;
    private int blockDefault = 0;
    private String elementFormDefault = null;
    private int finalDefault = 0;
    private String targetNamespace;
    private boolean isChameleon = false;

    private Set importedNamespaces = null;
    // The set of (unique) namespaces imported by this schema. This
    // is initially constructed on demand, to find out whether a particular namespace
    // can be accessed from a schema

    /**
     * Get the schema to which the components of this schema document are added
     *
     * @return the schema
     */

    public PreparedSchema getSchema() {
        return schema;
    }

    /**
     * Set the schema to which the components of this schema document are added
     *
     * @param schema the schema
     */

    public void setSchema(PreparedSchema schema) {
        this.schema = schema;
    }

    /**
     * Set the schema compiler
     *
     * @param manager the schema compiler
     */

    public void setSchemaCompiler(SchemaCompiler manager) {
        this.manager = manager;
    }

    /**
     * Get the schema compiler
     *
     * @return the schema compiler
     */


    public SchemaCompiler getSchemaCompiler() {
        return manager;
    }

    /**
     * Set the element that refers this schema, if any.
     */

    public void setReferrer(SchemaElement referrer) {
        this.referrer = referrer;
    }

    /**
     * Ask whether this schema document is a chameleon, that is, it has no targetNamespace and
     * takes the target namespace of the including or redefining schema
     *
     * @return true if this is a chameleon schema document
     */

    public boolean isChameleon() {
        return isChameleon;
    }

    /**
     * Get and validate the attributes of this node
     *
     * @throws net.sf.saxon.type.SchemaException if invalid
     */

    public void prepareAttributes() throws SchemaException {

        Configuration config = getDocumentRoot().getConfiguration();

        AttributeCollection atts = getAttributeList();
        String[] allowed = {"attributeFormDefault", "blockDefault", "elementFormDefault", "finalDefault",
                "id", "targetNamespace", "version"};
        allowAttributes(atts, allowed);

        String nsURI = atts.getValue("", "targetNamespace");
        // A zero-length value is reported and then treated as absent, so it falls into the
        // chameleon or no-namespace branch below.
        if (nsURI != null && nsURI.length() == 0) {
            error("The zero-length string is not a legal namespace URI");
            nsURI = null;
        }

        // If this is a schema invoked via <xsd:include> or <xsd:redefine>, the schema may or may
        // not have a targetNamespace. If it has a targetNamespace, it must match the value declared
        // in the referring schema.

        if (nsURI != null) {
            if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) {
                // Never null, because getTargetNamespace replaces null by "".
                String includingNamespace = referrer.getXSDSchema().getTargetNamespace();
                if (!includingNamespace.equals(nsURI)) {
                    error("The target namespace of the included schema must be the same as " +
                            "the target namespace of the including schema");
                    // Returning here skips processId, version, location and the form, block and
                    // final defaults. They keep their initial values.
                    return;
                }
            }
            // Only an explicit targetNamespace is recorded on the schema and registered as a
            // surrogate; a chameleon does neither.
            schema.setTargetNamespace(nsURI);
            ((SchemaAwareConfiguration) config).addSurrogateSchema(nsURI);
            // Register the schema-declared namespace with the Configuration as a surrogate schema

            targetNamespace = nsURI;
        } else if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) {
            targetNamespace = referrer.getXSDSchema().getTargetNamespace();
            // The namespace is taken from the including or redefining document.
            isChameleon = true;
        } else {
            // No targetNamespace given.
            targetNamespace = "";
            ((SchemaAwareConfiguration) config).addSurrogateSchema("");
        }


        processId();


        schema.setVersion(atts.getValue("", "version"));
        schema.setSchemaLocation(getSystemId());

        String form = atts.getValue("", "attributeFormDefault");
        if (form != null) {
            // An invalid value is reported and the default stays null.
            if (!(form.equals("qualified") || form.equals("unqualified"))) {
                invalidAttributeValue("attributeFormDefault", form, "Must be 'qualified' or 'unqualified'");
            } else {
                setAttributeFormDefault(form);
            }
        }
        form = atts.getValue("", "elementFormDefault");
        if (form != null) {
            if (!(form.equals("qualified") || form.equals("unqualified"))) {
                invalidAttributeValue("elementFormDefault", form, "Must be 'qualified' or 'unqualified'");
            } else {
                setElementFormDefault(form);
            }
        }

        String attValue = atts.getValue("", "blockDefault");
        if (attValue != null) {
            // allowed: substitution, extension, restriction
            setBlockDefault(parseFinalOrBlock("blockDefault", attValue, 19));
        }
        attValue = atts.getValue("", "finalDefault");
        if (attValue != null) {
            // allowed: extension, list, restriction, union
            setFinalDefault(parseFinalOrBlock("finalDefault", attValue, 15));
        }

        attValue = atts.getValue("", "version");
        if (attValue != null) {
            schema.setVersion(attValue);
        }
    }

    /**
     * Ask if a given namespace has been imported by this schema document.
     *
     * @param uri The namespace URI being tested
     * @return true if this schema has imported this namespace
     */

    public boolean isImportedNamespace(String uri) {
        // Built on the first call and never refreshed, so it reflects only the children present
        // then. Duplicate imports of one namespace collapse to one entry.
        if (importedNamespaces == null) {
            importedNamespaces = new HashSet(10);
            AxisIterator kids = iterateAxis(Axis.CHILD);
            while (true) {
                NodeInfo child = (NodeInfo) kids.next();
                if (child == null) {
                    break;
                }
                if (child instanceof XSDImport) {
                    String targetNamespace = ((XSDImport) child).getTargetNamespace();
                    importedNamespaces.add(targetNamespace);
                }
            }
        }
        return importedNamespaces.contains(uri);
    }

    /**
     * Validate this element
     *
     * @param compiler the schema compiler
     * @throws SchemaException if invalid
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Returning skips the child check, so children of a misplaced schema element are not
        // reported.
        if (getParent().getNodeKind() != Type.DOCUMENT) {
            error(Err.wrap(getDisplayName(), Err.ELEMENT) +
                    " must be the outermost element in a schema document");
            return;
        }

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }

            int childfp = child.getFingerprint();
            // The permitted top-level children; anything else is reported, and the loop goes on to
            // the remaining children.
            switch (childfp) {
                case 583: // xs:annotation
                case 587: // xs:attribute
                case 588: // xs:attributeGroup
                case 593: // xs:complexType
                case 595: // xs:element
                case 600: // xs:group
                case 602: // xs:import
                case 603: // xs:include
                case 616: // xs:notation
                case 618: // xs:redefine
                case 625: // xs:simpleType
                    break;
                default:
                    illegalElement(child);
                    break;
            }
        }
    }

    /**
     * Prepare the components of this schema for use. The effect is to copy all components declared within
     * the schema element itself into the PreparedSchema object.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if an error is reported in any component of the schema
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Children are processed in document order. Each duplicate check sees what earlier
        // children, including imported, included and redefined schemas, have already added. So the
        // later of two clashing components is the one reported.
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            PreparedSchema includedSchema;
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }

            int childfp = child.getFingerprint();
            switch (childfp) {
                case 583: // xs:annotation
                    break;
                case 616: {
                    // Code for xs:notation
                    Notation n = ((XSDNotation) child).getNotation();
                    // The first notation is kept; the duplicate is not added.
                    if (schema.getNotation(n.getFingerprint()) != null) {
                        ((SchemaElement) child).duplicate("notation", getNamePool().getDisplayName(n.getFingerprint()));
                        break;
                    }
                    schema.addNotation(n);
                    break;
                }
                case 595: {
                    // Code for xs:element
                    ElementDecl element = ((XSDElement) child).getElementDeclaration();
                    String elname = element.getName();
                    if (schema.getElementDecl(element.getFingerprint()) != null) {
                        ((SchemaElement) child).duplicate("element declaration", elname);
                        break;
                    }
                    schema.addElementDecl(element);
                    break;
                }
                case 587: {
                    // Code for xs:attribute
                    AttributeDecl att = ((XSDAttribute) child).getAttributeDeclaration();
                    // Null when the attribute's own checks failed.
                    if (att == null) {
                        break;      // ignore error (already reported)
                    }
                    if (schema.getAttributeDecl(att.getFingerprint()) != null) {
                        ((SchemaElement) child).duplicate("attribute declaration", att.getDisplayName());
                        break;
                    }
                    schema.addAttributeDecl(att);
                    break;
                }
                case 593: {
                    // Code for xs:complexType
                    UserComplexType complexType = ((XSDComplexType) child).getComplexType();
                    int fpt = complexType.getFingerprint();
                    // A complex type whose fingerprint is 1023 or below is never reported as a
                    // duplicate and is still added.
                    if (schema.getSchemaType(fpt) != null && fpt > 1023) {
                        // fingerprint numbers < 1024 are used for built-in types
                        ((SchemaElement) child).duplicate("complex type", complexType.getName());
                        break;
                    }
                    schema.addType(complexType);
                    break;
                }
                case 625: {
                    // Code for xs:simpleType
                    SimpleTypeDefinition typeDef;
                    try {
                        typeDef = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    } catch (SchemaException e) {
                        error(e.getMessage());
                        // Returning abandons the loop, so children after this one are not copied
                        // into the schema.
                        return;
                    }
                    int fingerprint = typeDef.getFingerprint();
                    if (schema.getSchemaType(fingerprint) != null && fingerprint > 1023) {
                        // fingerprint numbers < 1024 are used for built-in types
                        ((SchemaElement) child).duplicate("simple type", getNamePool().getDisplayName(fingerprint));
                        break;
                    }
                    schema.addSimpleType(typeDef);
                    break;
                }
                case 600: {
                    // Code for xs:group
                    ModelGroupDefinition group = ((XSDGroup) child).getGroupDeclaration();
                    String groupName = group.getName();

                    // groups at top level in a schema are always named: no need
                    // to imagine anonymous names

                    if (groupName == null) break;
                    if (schema.getGroup(group.getFingerprint()) != null) {
                        ((SchemaElement) child).duplicate("group", groupName);
                        break;
                    }
                    schema.addGroup(group);
                    break;
                }
                case 588: {
                    // Code for xs:attributeGroup
                    AttributeGroupDecl ag = ((XSDAttributeGroup) child).getAttributeGroupDecl();
                    if (ag == null) {
                        break;  // error already reported
                    }
                    int fp = ag.getFingerprint();
                    if (schema.getAttributeGroup(fp) != null) {
                        ((SchemaElement) child).duplicate("attribute group", ag.getDisplayName());
                        break;
                    }
                    schema.addAttributeGroup(ag);
                    break;
                }
                case 602: {
                    // Code for xs:import
                    includedSchema = ((XSDImport) child).getImportedSchema();
                    if (includedSchema != null) {
                        includedSchema.copyTo(schema, compiler);
                        // The error count covers the whole compilation, not only this copy, so any
                        // earlier error also triggers this message.
                        if (compiler.getErrorCount() > 0) {
                            // Errors found in the includedSchema will already have been notified...
                            ((XSDImport) child).error("The imported schema document resulted in conflicting components");
                        }
                    }
                    break;
                }
                case 603: {
                    // Code for xs:include
                    includedSchema = ((XSDInclude) child).getIncludedSchema();
                    if (includedSchema == null) {
                        break;  // no need to add a message
                    }
                    // Checked before copying, so an included document that produced errors is not
                    // merged at all.
                    if (compiler.getErrorCount() > 0) {
                        ((XSDInclude) child).error("Errors were found in the included schema document");
                        break;
                    }
                    includedSchema.copyTo(schema, compiler);
                    if (compiler.getErrorCount() > 0) {
                        ((XSDInclude) child).error("The included schema document resulted in conflicting components");
                    }
                    break;
                }
                case 618: {
                    // Code for xs:redefine
                    includedSchema = ((XSDRedefine) child).getRedefinedSchema();
                    // Null when the redefine element failed or returned early from validate.
                    if (includedSchema != null) {
                        includedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            // Errors found in the includedSchema will already have been notified...
                            ((XSDRedefine) child).error("The redefined schema document resulted in conflicting components");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Get the target namespace of the schema.
     *
     * @return the target namespace
     */

    public String getTargetNamespace() {
        // Null only before prepareAttributes has set it; callers always get a non-null string.
        if (targetNamespace == null) {
            targetNamespace = "";
        }
        return targetNamespace;
    }


    /**
     * Gets the value of the attributeFormDefault attribute.
     */

    public String getAttributeFormDefault() {
        return attributeFormDefault;
    }

    /**
     * Gets the value of the blockDefault attribute
     */

    public int getBlockDefault() {
        return blockDefault;
    }

    /**
     * Gets the value of the elementFormDefault attribute.
     */

    public String getElementFormDefault() {
        return elementFormDefault;
    }

    /**
     * Gets the value of the finalDefault attribute
     */

    public int getFinalDefault() {
        return finalDefault;
    }

    /**
     * Sets the value of the attributeFormDefault attribute.
     * @param attributeFormDefault either "qualified" or "unqualified"
     */

    public void setAttributeFormDefault(String attributeFormDefault) {
        this.attributeFormDefault = attributeFormDefault;
    }

    /**
     * Sets the value of the blockDefault attribute
     * @param value the blockDefault as a bit-significant integer
     */

    public void setBlockDefault(int value) {
        blockDefault = value;
    }

    /**
     * Sets the value of the elementFormDefault attribute.
     * @param elementFormDefault either "qualified" or "unqualified"
     */

    public void setElementFormDefault(String elementFormDefault) {
        this.elementFormDefault = elementFormDefault;
    }

    /**
     * Sets the value of the finalDefault attribute
     * @param value the finalDefault as a bit-significant integer
     */

    public void setFinalDefault(int value) {
        finalDefault = value;
    }

    /**
     * Get the number of errors recorded against this schema
     * @return the number of errors recorded
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Increment the error count - to be called when an error is found in this schema document.
     */

    public void incrementErrorCount() {
        errorCount++;
    }

}
