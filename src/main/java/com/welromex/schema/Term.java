package com.welromex.schema;

import net.sf.saxon.type.SchemaComponent;

/**
 * A term of a content model: an element declaration, a wildcard or a model group.
 */

public interface Term extends SchemaComponent {
}
