/*
 * Marks a component that can write itself, through the serializer it is given, into a schema
 * component model.
 */
package com.welromex.schema;

import net.sf.saxon.trans.XPathException;

/**
 * A schema component that can be written to the schema component model by a SchemaModelSerializer.
 */

public interface SerializableSchemaComponent {

    public void serialize(SchemaModelSerializer serializer) throws XPathException;
}
