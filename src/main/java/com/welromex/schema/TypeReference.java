/*
 * Refers to a schema type by fingerprint, always in symbol space 803. During compilation,
 * tryToResolve fills the target from the compiled schema. Later, getTarget falls back to the
 * configuration's type lookup and caches what it finds, throwing if neither source gives a type.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.Serializable;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference to a type by its fingerprint. A reference that was never resolved during compilation
 * (as made by the model loader) finds its target through the configuration when first used.
 */

public class TypeReference implements ComponentReference, Serializable {

    private int fingerprint;
    /**
     * When config is null, getTarget has no fallback lookup, so the target must already have been
     * set or resolved.
     */
    SchemaAwareConfiguration config;
    SourceLocator locator;
    private SchemaType target;

    public TypeReference(int fingerprint, SchemaAwareConfiguration config, SourceLocator locator) {
        this.fingerprint = fingerprint;
        this.config = config;
        this.locator = locator;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public int getSymbolSpace() {
        return 803;
    }

    public void setTarget(SchemaType target) {
        this.target = target;
    }

    public boolean isResolved() {
        return target != null;
    }

    public void tryToResolve(SchemaCompiler compiler) {
        if (target == null) {
            // The cast requires whatever is found in symbol space 803 to be a SchemaType.
            target = (SchemaType)PreparedSchema.find(compiler, 803, fingerprint);
        }
    }

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        // A successful lookup is cached, so the configuration is consulted at most once per
        // reference that resolves.
        if (target == null && config != null) {
            target = config.getSchemaType(fingerprint);
        }
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }
}
