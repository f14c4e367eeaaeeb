/*
 * Builds one Facet from a facet element: the local name selects the kind, and the value attribute
 * supplies its value, parsed with the element's in-scope namespaces. Any error leaves the facet
 * null, and XSDSimpleContentRestriction skips null facets. The fixed flag is applied only after
 * the facet exists.
 */
package com.welromex.sdoc;

import com.welromex.schema.Facet;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * Handler for the facet elements (xs:length, xs:pattern, xs:enumeration, ...) in a schema document.
 * The facet kind is decided by the element's local name.
 */

public class XSDFacet extends AnnotationParent {

    private Facet facet = null;

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String name = getLocalPart();
        // enumeration and pattern cannot be fixed
        if (name.equals("enumeration") || name.equals("pattern")) {
            String[] allowed = {"id", "value"};
            // The allowed list is chosen before the name is checked, so an unknown facet name
            // still has its attributes checked against the second list.
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"fixed", "id", "value"};
            allowAttributes(atts, allowed);
        }
        processId();
        String value = atts.getValue("", "value");
        if (value == null) {
            // A missing value stops processing here, before the name is checked, and leaves facet
            // null.
            missingAttribute("value");
            return;
        }
        if (!Facet.isFacetName(name)) {
            error("Unknown facet " + Err.wrap(getDisplayName(), Err.ELEMENT));
            return;
        }
        try {
            facet = Facet.makeFacet(name, value, (SchemaAwareConfiguration)getConfiguration(), makeNamespaceContext());
        } catch (SchemaException err) {
            // A failure from Facet.makeFacet is reported with its own message and leaves facet
            // null.
            error(err.getMessage());
            return;
        }
        String fixed = Whitespace.trim(atts.getValue("", "fixed"));
        if (fixed != null) {
            // After trimming, "true" or "1" sets fixed and "false" or "0" leaves the default. Any
            // other value is reported, but the facet is kept.
            if (fixed.equals("true") || fixed.equals("1")) {
                facet.setFixed(true);
            } else if (!fixed.equals("false") && !fixed.equals("0")) {
                invalidAttributeValue("fixed", fixed, "Must be true(1) or false(0)");
            }
        }
    }

    /**
     * Get the facet, or null if it could not be built because of an error
     */

    public Facet getFacet() {
        return facet;
    }
}
