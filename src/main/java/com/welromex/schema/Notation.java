package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Iterator;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * This class represents a top-level notation declaration
 */

public class Notation extends SchemaStructure
    implements UserSchemaComponent, SerializableSchemaComponent {

    private String notationSystemId;
    private int nameCode;
    private String notationPublicId;

    public Notation(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    /**
     * Set the name of the notation
     * @param nameCode the name, as an integer in the name pool
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * The fingerprint is the low 20 bits of the name code. For example, 0x00300005 gives 5.
     */
    public int getFingerprint() {
        return nameCode & NamePool.FP_MASK;
    }

    public void setNotationSystemId(String systemId) {
        notationSystemId = systemId;
    }

    public void setNotationPublicId(String publicId) {
        notationPublicId = publicId;
    }

    public String getNotationSystemId() {
        return notationSystemId;
    }

    public String getNotationPublicId() {
        return notationPublicId;
    }

    /**
     * Get the local name of the notation
     *
     * @return the local name as a string
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the target namespace of the notation
     *
     * @return the namespace URI as a string
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Validate the notation. A notation is always considered valid.
     *
     * @param compiler the Schema Compiler
     * @return true
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // There is nothing to check, so a notation never fails validation.
        return true;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A notation holds no references to other components, so fixup succeeds straight away.
        setFixupStatus(3);
        return true;
    }

    /**
     * This returns null rather than an empty iterator, so callers must test for null.
     */
    public Iterator getContainedComponents() {
        return null;
    }

    /**
     * This returns null rather than an empty iterator, so callers must test for null.
     */
    public Iterator getComponentReferences() {
        return null;
    }

    public void elaborate() throws SchemaException {}

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("notation");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        // An identifier that is absent (null) is not written; the loader reads it back as null.
        if (notationPublicId != null) {
            serializer.emitAttribute("publicId", notationPublicId);
        }
        if (notationSystemId != null) {
            serializer.emitAttribute("systemId", notationSystemId);
        }
        serializer.endElement();
    }
}
