/*
 * Resolves an xs:import, while attributes are prepared, to the PreparedSchema for the imported
 * namespace, which getImportedSchema then returns. It checks, in turn, a document the compiler has
 * already read, a schema the configuration already holds, the built-in XML namespace schema, and
 * finally the document at schemaLocation. If a location is absent or unreadable, it warns or
 * reports an error and falls back to an empty PreparedSchema with the expected target namespace. A
 * newly read schema is checked for errors and namespace agreement and then added to the
 * configuration.
 */
package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * Import handler for xs:import elements in the schema
 */

public class XSDImport extends AnnotationParent {

    /**
     * Left unset when neither attribute is present, when the namespace clashes with the importing
     * schema, and on the circular-import returns.
     */
    private PreparedSchema importedSchema;

    /**
     * Process content and attributes.
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "namespace", "schemaLocation"};
        allowAttributes(atts, allowed);

        processId();

        String schemaLocation = atts.getValue("", "schemaLocation");
        String namespace = atts.getValue("", "namespace");
        if (schemaLocation == null && namespace == null) {
            return;       // a null import. Nothing to do.
        }

        XSDSchema thisSchemaDocument = getXSDSchema();

        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        SchemaCompiler manager = thisSchemaDocument.getSchemaCompiler();

        // Normalised so that the equals calls and lookups below never receive null.
        if (namespace == null) {
            namespace = "";
        }

        String documentBase = getBaseURI();
        Source source = null;
        // The location is resolved against this element's base URI, and the expected namespace is
        // passed along with it.
        if (schemaLocation != null) {
            source = SchemaReader.getSource(documentBase,
                    schemaLocation, manager.getPipelineConfiguration(), namespace);
        }

        // Importing one's own target namespace is an error even when no schemaLocation is given.
        if (namespace.equals(thisSchemaDocument.getTargetNamespace())) {
            error("The 'namespace' attribute in the 'import' element cannot " +
                "be the same as the 'targetNamespace' of the containing schema");
            return;
        }

        if (source != null) {
            // A document that is still being read means a circular import, so the method returns
            // without setting importedSchema.
            if (manager.isBeingRead(source.getSystemId())) {
                // It's a circular import
                return;
            }

            // See if we've already loaded this document

            XSDSchema existing = manager.getExistingSchemaDocument(source.getSystemId(), namespace);
            // A document that is already loaded supplies the schema, but the configuration lookup
            // below can still replace it.
            if (existing != null) {
                importedSchema = existing.getSchema();
            }
        }

        // Look also in the configuration, to see if it's already been loaded for some other reason

        PreparedSchema existingSchema = config.getSchema(namespace);
        if (existingSchema != null) {
            // A SurrogateSchema is also treated as a circular import; importedSchema keeps
            // whatever the document lookup above set.
            if (existingSchema instanceof SchemaAwareConfiguration.SurrogateSchema) {
              // Schema is already being read, so it's a circular import
              return;
            }
            importedSchema = existingSchema;
            return;
        }

        if (schemaLocation == null) {
            // Without a location, only the XML namespace can be supplied: its schema is built and
            // registered.
            if (namespace.equals("http://www.w3.org/XML/1998/namespace")) {
                // The XML namespace schema is built in
                importedSchema = XMLNamespaceSchema.buildSchema(config);
                config.addSchema(importedSchema);
                return;
            }
            // For any other namespace without a location, a warning is issued and an empty schema
            // carrying the imported namespace is used.
            warning("Cannot locate a schema for namespace " + namespace);
            importedSchema = new PreparedSchema((SchemaAwareConfiguration)getConfiguration());
            importedSchema.setTargetNamespace(namespace);
            return;
        }

        SchemaDocument importee = null;
        boolean valid = false;
        int errors = 0;
        try {
            PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
            SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
            // Unlike include, no referrer is passed when reading an imported document.
            importee = SchemaReader.read(source, compiler, pipe, null);

            XSDSchema s = importee.getXSDSchema();
            errors = importee.getXSDSchema().getErrorCount();
            importedSchema = s.getSchema();
            // Any error counted in the imported document makes the import invalid, and the import
            // throws below.
            valid = errors == 0;
        } catch (SchemaException e) {
            Throwable cause = e.getException();
            // A cause of IOException means the document could not be located, which is only a
            // warning; any other failure is an error. Both fall back to an empty schema.
            if (cause instanceof IOException) {
                warning("Imported schema document " + schemaLocation +
                        " cannot be located: " + cause.getClass().getName() + " (" + cause.getMessage() + ")");
            } else {
                error("Failed to process imported schema document: " + e.getMessage());
            }
            importedSchema = new PreparedSchema((SchemaAwareConfiguration)getConfiguration());
            importedSchema.setTargetNamespace(namespace);
            return;
        }
        // The configuration entry for the namespace is removed before the validity check, so an
        // invalid import leaves nothing registered under that namespace.
        config.removeSchema(namespace);
        if (!valid) {
            throw new SchemaException("Imported schema is invalid");
        }

        String importedNamespace = importee.getTargetNamespace();
        // Both namespace checks report errors but still let the schema be registered below.
        if ((thisSchemaDocument.getTargetNamespace()).equals(importedNamespace)) {
            error("The targetNamespace of the imported schema must not be the same "
                    + "as the targetNamespace of the importing schema");
        }

        if (!namespace.equals(importedNamespace)) {
            error("The namespace attribute in xs:import differs from the targetNamespace of the imported schema");
        }

        importedSchema.setSchemaLocation(schemaLocation);

        try {
            config.addSchema(importedSchema);
        } catch (TransformerConfigurationException e) {
            // addSchema declares this checked exception; here it is treated as impossible and
            // surfaces as an AssertionError.
            throw new AssertionError(e);
        }

    }

    /**
     * Get the Schema object representing the imported namespace
     *
     * @return the PreparedSchema object representing a schema for the imported namespace
     */

    public PreparedSchema getImportedSchema() {
        return importedSchema;
    }

    /**
     * Return the target namespace expected from the imported schema
     *
     * @return the target namespace from the schema
     */

    public String getTargetNamespace() {
        // Reads the attribute directly, so the result does not depend on prepareAttributes having
        // run; an absent attribute gives the empty string.
        String uri = getAttributeList().getValue("", "namespace");
        if (uri == null) {
            return "";
        } else {
            return uri;
        }
    }

}
