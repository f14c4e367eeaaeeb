/*
 * Compiles a schema into a schema-aware configuration and builds the instance document with
 * validation switched on. It then writes the configuration's schema components to a .scm file. The
 * order matters: validation can only use a schema that has already been read, and the serializer
 * writes whatever components the configuration holds at that point. The default paths are relative
 * to the working directory.
 */
package com.welromex.schema;

import java.io.File;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.welromex.validate.SchemaAwareConfiguration;

/**
 * Compiles a schema, validates a document against it, and writes the compiled schema as a schema
 * component model (.scm) that SchemaModelLoader reads back.
 * Usage: SchemaExample [schema.xsd [instance.xml [model.scm]]] (default: the files in examples/)
 */
public class SchemaExample {

    public static void main(String[] args) throws Exception {
        File xsd = new File(args.length > 0 ? args[0] : "examples/po.xsd");
        File instance = new File(args.length > 1 ? args[1] : "examples/po-valid.xml");
        File scm = new File(args.length > 2 ? args[2] : "examples/po.scm");

        SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        // readSchema adds the compiled components to config, which the validation and
        // serialization steps below share.
        new SchemaCompiler(config).readSchema(config.makePipelineConfiguration(),
                xsd.toURI().toString(), xsd.getName(), null);

        // strict validation while the document is built: an invalid one ends in a ValidationException
        config.setSchemaValidationMode(1);
        // The built tree is discarded; only the success of validation matters here.
        config.buildDocument(new StreamSource(instance));
        System.out.println(instance + " is valid against " + xsd);

        Properties props = new Properties();
        props.setProperty("method", "xml");
        props.setProperty("indent", "yes");
        // The model is written as indented XML through the configuration's own serializer factory.
        new SchemaModelSerializer(config, config.getSerializerFactory().getReceiver(
                new StreamResult(scm), config.makePipelineConfiguration(), props)).serialize();
        System.out.println("schema component model written to " + scm);
    }
}
