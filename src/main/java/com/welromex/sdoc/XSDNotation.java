/*
 * Builds a Notation from a notation element: its name is taken in the target namespace, and its
 * public and system identifiers are stored. Missing or bad attributes are reported, but the
 * Notation is still built and returned by getNotation.
 */
package com.welromex.sdoc;

import com.welromex.schema.Notation;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:notation elements in a schema document
 */

public class XSDNotation extends AnnotationParent {

    private Notation notation;

    public void prepareAttributes() throws SchemaException {
        // The notation always exists, even after an error, because XSDSchema adds it unchecked
        notation = new Notation((SchemaAwareConfiguration)getConfiguration(), this);
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "name", "public", "system"};
        allowAttributes(atts, allowed);
        processId();
        String name = atts.getValue("", "name");
        if (name == null) {
            missingAttribute("name");
        } else {
            try {
                // If the name fails to resolve in the target namespace, the error is reported and
                // the notation keeps no name code.
                notation.setNameCode(getNameCode(name, REQUIRE_TARGET_NS));
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }
        String pub = atts.getValue("", "public");
        String sys = atts.getValue("", "system");
        if (pub == null && sys == null) {
            // Either attribute alone is enough. Both are stored even when null, so after this
            // error the notation has neither identifier.
            error("An xs:notation must have a 'public' or a 'system' attribute");
        }
        notation.setNotationPublicId(pub);
        notation.setNotationSystemId(sys);
    }

    public Notation getNotation() {
        return notation;
    }
}
