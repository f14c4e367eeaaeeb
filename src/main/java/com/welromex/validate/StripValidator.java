package com.welromex.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * The StripValidator is used when the schema tells us that everything is untyped
 */

public class StripValidator extends ContentValidator  {

    boolean stripIdProperty = false;
    TypeHierarchy typeHierarchy;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // For XQuery, the ID and IDREFS property bits are never added.
        stripIdProperty = (pipe.getHostLanguage() == Configuration.XQUERY);
        typeHierarchy = pipe.getConfiguration().getTypeHierarchy();
    }

    public SchemaType getSchemaType() {
        return null;
    }

    /**
     * Start of an element node. Strip the type annotation (630) and pass the event on.
     * If the original type is an ID or IDREFS type, the corresponding property bit
     * (0x800 or 0x1000) is set, and 0x2000 marks the node as already stripped.
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // Skipped when the type is already 630 or the node already carries 0x2000, so each node's
        // original type is examined only once, before the code is replaced.
        if (!stripIdProperty && typeCode != 630 && (properties & 0x2000)==0) {
            if (typeHierarchy.isIdCode(typeCode)) {
                properties = properties | 0x800;
            } else if (typeHierarchy.isIdrefsCode(typeCode)) {
                properties = properties | 0x1000;
            }
            properties = properties | 0x2000;
        }
        super.startElement(nameCode, 630, locationId, properties);
    }

    protected ContentValidator getChildValidator() {
        // The same validator handles the whole subtree, so every descendant is stripped as well.
        return this;
    }

    /**
     * Notify an attribute. Strip the attribute type annotation (631) and pass the event on,
     * unless the type code carries the 0x40000000 bit, in which case it is kept.
     * If the original type is an ID or IDREFS type, the corresponding property bit is set.
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
        int newTypeCode = 631;
        if ((typeCode & 0x40000000) != 0) newTypeCode = typeCode;
        if (!stripIdProperty && typeCode != 631 && (properties & 0x2000)==0) {
            if (typeHierarchy.isIdCode(typeCode)) {
                properties = properties | 0x800;
            } else if (typeHierarchy.isIdrefsCode(typeCode)) {
                properties = properties | 0x1000;
            }
            properties = properties | 0x2000;
        }
        // Attributes go straight to the next receiver, bypassing ProxyReceiver's attribute
        // handling.
        nextReceiver.attribute(nameCode, newTypeCode, value, locationId, properties);
    }
}
