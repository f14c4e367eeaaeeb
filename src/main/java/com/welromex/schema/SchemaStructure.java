package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.Serializable;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Class SchemaStructure forms the base class for all classes in the schema model. It is mainly
 * responsible for tracking the phases of processing of the schema components.
 */

public abstract class SchemaStructure implements Serializable, SourceLocator {

    // System ID and line number where the thing being represented appear
    //  in the schema document.
    private String systemId;
    private int lineNumber;
    /**
     * Both statuses start at 0 and are only changed through their setters.
     */
    private int fixupStatus = 0;
    private int validationStatus = 0;
    private SchemaAwareConfiguration config;


    /**
     * Get the name of the XML document (or external entity)
     * containing the construct.
     */

    public String getSystemId() {
        return systemId;
    }

    /**
     * Get the public ID of the document entity containing the construct
     *
     * @return null (always)
     */

    public String getPublicId() {
        // No public ID is recorded.
        return null;
    }

    /**
     * Get the line number of the source file where this schema
     * construct appears.
     */

    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Get the column number.
     *
     * @return -1 (always)
     */

    public int getColumnNumber() {
        // Column positions are not recorded.
        return -1;
    }

    /**
     *  Record the locator information for this element
     */

    public void setLocator(SourceLocator locator) {
        // A null locator leaves the previous system ID and line number unchanged.
        if (locator != null) {
            systemId = locator.getSystemId();
            lineNumber = locator.getLineNumber();
        }
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * Get the validation status of this structure
     */

    public int getValidationStatus() {
        return validationStatus;
    }

    /**
     * Set the validation status of this structure
     */

    public void setValidationStatus(int status) {
        validationStatus = status;
    }

    /**
     * Get the fixup status of this structure
     */

    public int getFixupStatus() {
        return fixupStatus;
    }

    /**
     * Set the fixup status of this structure
     */

    public void setFixupStatus(int status) {
        fixupStatus = status;
    }

    public void setConfiguration(SchemaAwareConfiguration config) {
        this.config = config;
    }

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    /**
     * Check for cyclic references between schema components.
     */

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // Does nothing unless defined by the subclass
    }

    /**
     * Fix up references to other components
     * @return true if fixup is successful
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // The default reports success because there are no references to resolve. Subclasses with
        // references override this method.
        return true;
    }

    /**
     * Elaborate the schema component.
     */

    public void elaborate() throws SchemaException {
        // Default implementation for components that don't require any action at this stage
    }


}
