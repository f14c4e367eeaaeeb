/*
 * Reads the document named by an xs:include's schemaLocation and keeps the resulting
 * PreparedSchema for getIncludedSchema. A document the compiler already holds for this document's
 * target namespace is reused, and one still being read is reported as recursive. Otherwise the
 * document is read with this element as referrer and registered with the compiler. If the source
 * cannot be built or the file cannot be located, an empty PreparedSchema is used after an error or
 * warning; any other read failure is reported and rethrown.
 */
package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * Include handler for xs:include elements in the schema
 */

public class XSDInclude extends AnnotationParent {

    /**
     * Stays null when schemaLocation is missing or the include is recursive.
     */
    private PreparedSchema includedSchema;

    /**
	 * Process attributes.
	 */

    public void prepareAttributes() throws SchemaException {
    	AttributeCollection atts = getAttributeList();
		String[] allowed = {"id", "schemaLocation"};
		allowAttributes(atts, allowed);

		processId();

		String schemaLocation = atts.getValue("", "schemaLocation");
		if (schemaLocation == null) {
			missingAttribute("schemaLocation");
            return;
		}

		SchemaCompiler manager = getXSDSchema().getSchemaCompiler();
        Source source;

        try {
            // No expected namespace is passed here, unlike in import.
            source = SchemaReader.getSource(getBaseURI(), schemaLocation,
					manager.getPipelineConfiguration(), null);
        } catch (SchemaException e) {
            // The locator is set to this element so that the reported error points at the
            // xs:include.
            e.setLocator(this);
            error(e);
            includedSchema = new PreparedSchema((SchemaAwareConfiguration)getConfiguration());
            return;
        }

        // The lookup is keyed by both the system id and the including document's target namespace.
        XSDSchema existing =
				manager.getExistingSchemaDocument(source.getSystemId(), getXSDSchema().getTargetNamespace());
		if (existing != null) {
            includedSchema = existing.getSchema();
		    return;
		}

		// The finished-document check comes first, so a completed document is reused silently and
		// only one still in progress triggers this warning.
		if (manager.isBeingRead(source.getSystemId())) {
			warning("Module " + source.getSystemId()
					+ " includes itself recursively");
			return;
		}
        try {
            PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
            SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
            SchemaDocument inc = SchemaReader.read(source, compiler, pipe, this);
            XSDSchema includedXSDSchema = inc.getXSDSchema();
		    includedXSDSchema.setReferrer(this);
            includedSchema = includedXSDSchema.getSchema();
            // Registers the document with the compiler under its system id, the same key used by
            // the lookups above.
            manager.markAsRead(source.getSystemId(), includedXSDSchema);
        } catch (SchemaException e) {
            Throwable cause = e.getException();
            if (cause instanceof IOException) {
                warning("Included schema document " + schemaLocation +
                        " cannot be located: " + cause.getClass().getName() + " (" + cause.getMessage() + ")");
                includedSchema = new PreparedSchema((SchemaAwareConfiguration)getConfiguration());
            } else {
                error("Failed to process included schema document " + schemaLocation);
                // After reporting, the exception is rethrown so the failure reaches the caller of
                // prepareAttributes.
                throw e;
            }
        }
     }

	/**
     * Return the included schema
     */

    public PreparedSchema getIncludedSchema() {
        return includedSchema;
    }

}
