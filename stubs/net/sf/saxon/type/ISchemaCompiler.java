package net.sf.saxon.type;

import java.util.List;

import javax.xml.transform.ErrorListener;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NodeInfo;

/**
 * Stand-in for the engine interface net.sf.saxon.type.ISchemaCompiler: reads schema documents into the
 * configuration's schema.
 */
public interface ISchemaCompiler {

    /** Read a schema document; returns its target namespace. */
    String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
            throws SchemaException;

    void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, List locations, String expectedTargetNS)
            throws SchemaException;

    String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener) throws SchemaException;

    ErrorListener getErrorListener();

    void setErrorListener(ErrorListener listener);
}
