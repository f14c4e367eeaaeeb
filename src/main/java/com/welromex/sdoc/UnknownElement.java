/*
 * Overrides the attribute and subtree steps with empty bodies, so neither this element's
 * attributes nor anything below it is examined.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

/**
 * An element that is not part of the schema for schemas (or not supported). The parent reports
 * it where it is not allowed; the element itself is neither processed nor checked.
 */

public class UnknownElement extends SchemaElement {

    public void prepareAttributes() {
    }

    public void processAllAttributes() {
    }

    public void validateSubtree(SchemaCompiler compiler) {
    }
}
