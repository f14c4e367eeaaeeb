/*
 * Reuses XSDExtension for attributes and content, then marks the containing complex type's
 * derivation as restriction.
 */
package com.welromex.sdoc;

import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:restriction within xs:complexContent. Attributes, content model and the
 * components handed to the complex type are those of xs:extension; only the derivation differs.
 */

public class XSDComplexContentRestriction extends XSDExtension {

    public void prepareAttributes() throws SchemaException {
        super.prepareAttributes();
        try {
            // If no containing complex type is found, the exception is swallowed and no derivation
            // name is set.
            getContainingComplexType().setDerivationMethodName("restriction");
        } catch (SchemaException e) {
            // no containing complex type: already reported
        }
    }
}
