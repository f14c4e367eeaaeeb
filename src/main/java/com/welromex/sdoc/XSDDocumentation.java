/*
 * Checks only that source is the sole attribute. processAllAttributes is limited to this element
 * and validateSubtree is empty, so nothing nested inside is prepared or validated.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:appinfo and xs:documentation elements. Their content is free: text and any
 * markup inside them is neither processed nor checked.
 */

public class XSDDocumentation extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        String[] allowed = {"source"};
        allowAttributes(getAttributeList(), allowed);
    }

    /**
     * Process only this element's attributes, not those of the elements inside it
     */

    public void processAllAttributes() throws SchemaException {
        // There is no processId call here, and id is not in the allowed list.
        prepareAttributes();
    }

    /**
     * The content is not validated
     */

    public void validateSubtree(SchemaCompiler compiler) {
    }
}
