package com.welromex.schema;

import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.SchemaReader;
import com.welromex.sdoc.XSDSchema;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.ISchemaCompiler;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaURIResolver;
import net.sf.saxon.type.ValidationException;

/**
 * This class coordinates the compilation of schema components into a loaded schema.
 */

public class SchemaCompiler implements ISchemaCompiler {

    /**
     * Holds the schema whose components are being validated. The read and validate methods set it
     * for the duration of a validation and clear it afterwards, so getPreparedSchema() returns
     * null between compilations.
     */
    private PreparedSchema preparedSchema;
    private SchemaAwareConfiguration config;
    /**
     * Pair {minimum, maximum}. It starts as the configuration's array and is replaced by
     * setOccurrenceLimits.
     */
    private int[] occurrenceLimits;

    private SchemaURIResolver schemaURIResolver;
    private ErrorListener listener;
    private HashMap identityConstraintsAwaitingTypeChecking = null;
    private int errorCount = 0;
    /**
     * Keyed by systemId + "##" + targetNamespace. The same location read under two different
     * target namespaces therefore gets two separate entries.
     */
    private HashMap documentsAlreadyRead = new HashMap(10);
    /**
     * Holds documents that setBeingRead has recorded and markAsRead has not yet removed.
     */
    private HashSet documentsBeingRead = new HashSet(10);
    private PipelineConfiguration pipelineConfiguration;

    public SchemaCompiler(SchemaAwareConfiguration config) {
        this.config = config;
        listener = config.getErrorListener();
        schemaURIResolver = config.getSchemaURIResolver();
        occurrenceLimits = config.getOccurrenceLimits();
    }

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    /**
     * Set the schema being compiled.
     *
     * @param schema the schema being compiled.
     */

    public void setPreparedSchema(PreparedSchema schema) {
        preparedSchema = schema;
    }


    public PreparedSchema getPreparedSchema() {
        return preparedSchema;
    }


    /**
     * Get the ErrorListener being used to report errors in the schema
     *
     * @return the ErrorListener
     */

    public ErrorListener getErrorListener() {
        // Created lazily, so this method never returns null.
        if (listener == null) {
            listener = new StandardErrorListener();
        }
        return listener;
    }

    /**
     * Set the ErrorListener to be used to report errors in the schema
     *
     * @param listener the ErrorListener to be used
     */

    public void setErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Get the number of errors reported to the error listener
     *
     * @return the number of errors reported
     */

    public int getErrorCount() {
        return errorCount;
    }


    /**
     * Set the occurrence limits to be imposed on numeric ranges
     *
     * @param minimum the smallest value permitted in a range before it is expanded; must be at least 1
     * @param maximum the largest value permitted; must be greater than the minimum
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        // Equal values are rejected as well: (5, 5) fails, while (1, 2) is the smallest pair
        // accepted.
        if (minimum < 1 || minimum >= maximum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
     * Get the occurrence limits
     *
     * @return the occurrence limits as a pair of integers: the smallest value
     *         permitted in a range before it is expanded, and the largest value permitted.
     */

    public int[] getOccurrenceLimits() {
        // Returns the stored array itself, so a caller that changes an element changes the limits
        // used by this compiler.
        return occurrenceLimits;
    }

    /**
     * Note that a particular schema document is currently being read.
     */

    public void setBeingRead(String systemId) {
        documentsBeingRead.add(systemId);
    }

    /**
     * Ask if a particular schema document is currently being read.
     */

    public boolean isBeingRead(String systemId) {
        return documentsBeingRead.contains(systemId);
    }

    /**
     * Removes the document from the in-progress set and records it under the same
     * "systemId##namespace" key that getExistingSchemaDocument builds. A null namespace becomes
     * the text "null" in the key, both here and in the lookup, so the two still match.
     */
    public void markAsRead(String systemId, XSDSchema schema) {
        documentsBeingRead.remove(systemId);
        documentsAlreadyRead.put(systemId + "##" + schema.getTargetNamespace(), schema);
    }

    public XSDSchema getExistingSchemaDocument(String systemId, String targetNamespace) {
        return (XSDSchema) documentsAlreadyRead.get(systemId + "##" + targetNamespace);
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipelineConfiguration) {
        this.pipelineConfiguration = pipelineConfiguration;
    }

    public SchemaURIResolver getSchemaURIResolver() {
        return schemaURIResolver;
    }

    /**
     * Validate a given schema document and add it to the set of schema components
     *
     * @param pipe           The pipeline configuration
     * @param baseURI        The base URI of the schema file being read, if applicable
     * @param schemaLocation The location of the schema to be read
     * @param expected       The target namespace expected for the schema: null if it can be anything
     */

    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
            throws SchemaException {

        // Resolves the location against the base URI. A null result means nothing could be loaded,
        // and that is reported as a schema error.
        Source source = SchemaReader.getSource(baseURI, schemaLocation, pipe, expected);
        if (source == null) {
            throw new SchemaException("No schema could be loaded at location " + schemaLocation);
        }
        // Reads with a fresh pipeline from the configuration, not with the supplied pipe.
        SchemaDocument schemadoc = SchemaReader.read(source, this, config.makePipelineConfiguration(), null);
        // Set before validate() so that components being validated can reach the schema through
        // getPreparedSchema().
        preparedSchema = schemadoc.getXSDSchema().getSchema();
        String targetNamespace = schemadoc.getTargetNamespace();
        try {
            validate(schemadoc);
        } catch (SchemaException e) {
            // The placeholder registered while the document was read goes with the failed read
            if (config.getSchema(targetNamespace) instanceof SchemaAwareConfiguration.SurrogateSchema) {
                config.removeSchema(targetNamespace);
            }
            throw e;
        }
        preparedSchema = null;
        // The namespace is checked only after validation, so a document with the wrong target
        // namespace is still validated before it is rejected.
        if (expected != null && !expected.equals(targetNamespace)) {
            throw new SchemaException("Schema at location " + schemaLocation +
                    " has target namespace \"" + targetNamespace +
                    "\" but requested namespace was \"" + expected + '\"');
        }
        return targetNamespace;
    }

    /**
     * Validate a set of candidate schema components indicated by a set of schemaLocation URIs
     *
     * @param pipe            The pipeline configuration
     * @param baseURI         The base URI of the schema file being read, if applicable
     * @param locations       The locations of the schema to be read
     * @param expectedTargetNS the namespace that the caller requires to find in the target schema.
     */

    public void readMultipleSchemas(
            PipelineConfiguration pipe,
            String baseURI,
            List locations, String expectedTargetNS)
            throws SchemaException {

        // Copies the list into an array. Every element must be a String, or the cast fails.
        String[] schemaLocations = new String[locations.size()];
        for (int i = 0; i < locations.size(); i++) {
            schemaLocations[i] = (String) locations.get(i);
        }
        Source[] sources = SchemaReader.getSources(baseURI, schemaLocations, pipe, expectedTargetNS);

        boolean success = false;
        SchemaException lastException = null;
        PreparedSchema mergedSchema = null;
        // Each source is read and merged in list order. A failure in one source does not stop the
        // remaining ones from being read.
        for (int i = 0; i < sources.length; i++) {
            try {
                SchemaDocument schemadoc = SchemaReader.read(sources[i], this, pipe, null);
                success = true;
                PreparedSchema ps = schemadoc.getXSDSchema().getSchema();
                if (mergedSchema == null) {
                    mergedSchema = ps;
                } else {
                    mergedSchema = PreparedSchema.merge(mergedSchema, ps);
                }
                String targetNamespace = schemadoc.getTargetNamespace();
                // A mismatch thrown here is caught by the handler below and kept as lastException,
                // so the loop still reads the remaining sources before it is rethrown.
                if (expectedTargetNS != null && !expectedTargetNS.equals(targetNamespace)) {
                    throw new SchemaException("Schema at " + schemaLocations[i] +
                            " has target namespace \"" + targetNamespace +
                            "\" but requested namespace was \"" + expectedTargetNS + '\"');
                }
            } catch (SchemaException e) {
                // IO failures become warnings and that source is skipped. If every source fails
                // this way, success stays false and "No valid schema was found" is thrown.
                if (e.getException() instanceof IOException) {
                    // treat IO errors when trying to dereference the URI as warnings
                    try {
                        pipe.getErrorListener().warning(e);
                    } catch (SchemaException e2) {
                        throw e2;
                    } catch (TransformerException e2) {
                        throw new SchemaException(e2);
                    }
                } else {
                    // Only the last non-IO failure is kept and rethrown. Earlier ones are
                    // discarded.
                    lastException = e;
                }
            }
        }
        if (lastException != null) {
            throw lastException;
        }
        if (!success) {
            throw new SchemaException("No valid schema was found");
        }

        // Only reached when at least one document was read, so mergedSchema is non-null here.
        try {
            preparedSchema = mergedSchema;
            if (!mergedSchema.validate(this)) {
                throw new SchemaException("The schema is invalid");
            }
            preparedSchema = null;
        } catch (ValidationException err) {
            error(err.getMessage(), err.getLocator());
        }

    }

    /**
     * Read a schema represented as a parsed schema document
     *
     * @param root        the document node at the root of a schema document
     * @param expected    the expected target namespace, if one is specified
     * @param errorListener the listener for schema errors. If null the listener
     *                    currently registered with the compiler is used.
     * @return the target namespace of the schema
     * @throws SchemaException if there is an error in the schema
     */

    public String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener) throws SchemaException {
        ErrorListener listener;
        if (errorListener == null) {
            // Falls back to the compiler's own listener. This may create a StandardErrorListener
            // if none was set.
            listener = getErrorListener();
        } else {
            listener = errorListener;
        }
        final PipelineConfiguration pipe = config.makePipelineConfiguration();
        // The chosen listener applies only to this read, through its own pipeline.
        pipe.setErrorListener(listener);
        SchemaDocument schemadoc = SchemaReader.read(root, this, pipe, null);
        preparedSchema = schemadoc.getXSDSchema().getSchema();
        String targetNamespace = schemadoc.getTargetNamespace();
        validate(schemadoc);
        preparedSchema = null;
        // A null or empty expected namespace accepts any target namespace.
        if (expected != null && !expected.equals(targetNamespace) && expected.length() != 0) {
            throw new SchemaException("Target namespace of imported schema" +
                    " does not match requested namespace");
        }
        return targetNamespace;
    }

    /**
     * Validate a given Schema.
     *
     * @param doc the schema document to be validated
     */

    public PreparedSchema validate(SchemaDocument doc)
            throws SchemaException {

        XSDSchema schemaRoot = doc.getXSDSchema();
        preparedSchema = schemaRoot.getSchema();
        // Errors already counted while reading the document fail the compilation before any
        // component validation. For example, 1 error gives "One error was found...", and 3 errors
        // give "3 errors were found...".
        int errors = schemaRoot.getErrorCount();
        if (errors > 0) {
            String msg;
            if (errors == 1) {
                msg = "One error was";
            } else {
                msg = "" + errors + " errors were";
            }
            throw new SchemaException(msg + " found while processing the schema");
        }
        boolean valid = false;
        try {
            valid = preparedSchema.validate(this);
        } catch (ValidationException err) {
            // error() passes the problem to the listener, which may throw. If it does not, valid
            // stays false and "The schema is invalid" is thrown below.
            error(err.getMessage(), err.getLocator());
        }
        if (valid) {
            PreparedSchema ps = preparedSchema;
            preparedSchema = null;
            return ps;
        } else {
            throw new SchemaException("The schema is invalid");
        }
    }

    /**
     * Report an error in the schema.<BR>
     *
     * @param message describes the error in english.
     * @param locator typically the parsers locator object. The locator must be
     *                an object that implements javax.xml.transform.SourceLocator.
     */

    public void error(String message, SourceLocator locator) throws SchemaException {
        ErrorListener errorListener = getErrorListener();
        SchemaException exception = new SchemaException(message, locator);
        if (errorListener == null) {
            errorListener = this.config.getErrorListener();
        }
        // Counted before the listener is called, so the count includes errors whose reporting
        // throws.
        errorCount++;
        try {
            errorListener.fatalError(exception);
        } catch (TransformerException err) {
            // A SchemaException from the listener propagates unchanged. Other
            // TransformerExceptions are wrapped.
            if (err instanceof SchemaException) {
                throw (SchemaException) err;
            } else {
                throw new SchemaException(err);
            }
        }
    }

    /**
     * Report a warning in the schema.<BR>
     *
     * @param message describes the error in english.
     * @param locator typically the parsers locator object. The locator must be
     *                an object that implements javax.xml.transform.SourceLocator.
     */

    public void warning(String message, SourceLocator locator) {
        SchemaException exception = new SchemaException(message, locator);
        try {
            // Listener exceptions on warnings are discarded, so a warning never stops compilation.
            getErrorListener().warning(exception);
        } catch (TransformerException err) {
            // ignored
        }
    }


    /**
     * Add an identity constraint to the list of those awaiting type-checking, at the end
     * of the compilation process
     *
     * @param constraint  the identity constraint awaiting type-checking
     * @param contextItemType the type of the context item for this constraint
     */

    public void addPendingTypeCheck(IdentityConstraint constraint, SchemaType contextItemType) {
        // Created on first use. typeCheckIdentityConstraints resets it to null.
        if (identityConstraintsAwaitingTypeChecking == null) {
            identityConstraintsAwaitingTypeChecking = new HashMap(20);
        }
        // Keyed by constraint, so adding the same constraint again replaces its context type. Only
        // the last type supplied is used for checking.
        identityConstraintsAwaitingTypeChecking.put(constraint, contextItemType);
    }

    /**
     * Type-check all the identity-constraints awaiting type-checking, then clear the list.
     */

    public void typeCheckIdentityConstraints() {

        // Each pending constraint is checked once, in HashMap order. The map is then dropped, so a
        // second call does nothing until new constraints are added.
        if (identityConstraintsAwaitingTypeChecking != null) {
            Iterator iter = identityConstraintsAwaitingTypeChecking.keySet().iterator();
            while (iter.hasNext()) {
                IdentityConstraint constraint = (IdentityConstraint) iter.next();
                SchemaType contextItemType = (SchemaType) identityConstraintsAwaitingTypeChecking.get(constraint);
                constraint.typeCheck(this, contextItemType);
            }
            identityConstraintsAwaitingTypeChecking = null;
        }
    }

}
