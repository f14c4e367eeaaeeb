package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Stack;

import net.sf.saxon.Err;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference to an attribute group by name fingerprint. The target is resolved lazily and, once
 * set, is never replaced.
 */
public final class AttributeGroupReference extends SchemaStructure implements ComponentReference, UserSchemaComponent {

    private int fingerprint;
    private AttributeGroupDecl target;

    /**
     * Construct a reference to the attribute group with the given name.
     *
     * @param fingerprint The fingerprint of the name of the attribute group being referenced
     * @param config      the schema configuration
     */

    public AttributeGroupReference(SchemaAwareConfiguration config, int fingerprint) {
        this.setConfiguration(config);
        setFingerprint(fingerprint);
    }

    /**
     * Determine whether the target has been set
     */

    public boolean isResolved() {
        return target != null;
    }

    public int getSymbolSpace() {
        return 805;
    }

    /**
     * Set the fingerprint.
     *
     * @param fingerprint The fingerprint value
     */

    public void setFingerprint(int fingerprint) {
        this.fingerprint = fingerprint;
    }

    /**
     * Get the fingerprint.
     *
     * @return the fingerprint
     */

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the attribute wildcard of the referenced attribute group, resolving the
     * reference first if necessary.
     *
     * @param sCompiler the schema compiler invoking this method
     * @return the attribute wildcard found, or null if there is none
     * @throws UnresolvedReferenceException
     *          if no such attribute group can be found
     */

    public AttributeWildcard getAttributeWildcard(SchemaCompiler sCompiler) throws UnresolvedReferenceException {
        // Resolves on demand. Still unresolved means an exception, never null.
        tryToResolve(sCompiler);
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target.getAttributeWildcard(sCompiler);
    }

    /**
     * Tries to resolve the name reference and checks for cycles.
     * We set the fixup status so we don't do this twice.
     */
    public boolean fixup(SchemaCompiler sCompiler) throws SchemaException {

        // Once the reference resolves, the cycle check starts from a fresh stack.
        AttributeGroupDecl decl = (AttributeGroupDecl)PreparedSchema.validateReference(this, sCompiler);
        if (decl == null) {
            setFixupStatus(4);
            return false;
        } else {
            lookForCycles(new Stack(), sCompiler);
        }
        // Success sets both statuses to 3, so a later validate returns true without repeating the
        // work.
        setFixupStatus(3);
        setValidationStatus(3);
        return true;
    }

    public boolean validate(SchemaCompiler sCompiler) throws SchemaException {
        // A reference not yet fixed up is fixed up now. A failed fixup keeps failing.
        if (getFixupStatus() == 0) {
            if (fixup(sCompiler)) {
                setFixupStatus(3);
                setValidationStatus(3);
                return true;
            } 
            setFixupStatus(4);
            setValidationStatus(4);
            return false;
        } else if (getFixupStatus() == 4) {
            setValidationStatus(4);
            return false;
        }
        setValidationStatus(3);
        return true;
    }

    /**
     * Look to see if we have a cycle, and if so, throw an error.
     *
     * @param references the current set of references in progress
     * @param sCompiler  the SchemaCompiler that represents the schema
     * @throws SchemaException
     *          if trouble is found
     */

    public void lookForCycles(Stack references, SchemaCompiler sCompiler) throws SchemaException {
        try {
            if (references.contains(this)) {
                throw new SchemaException("The definition of attribute group " +
                        Err.wrap(sCompiler.getNamePool().getDisplayName(getFingerprint())) + " is circular");
            }
            int fp = getFingerprint();
            // Set to -1 after an earlier cycle error. Returning here stops the same cycle from
            // being reported again.
            if (fp == -1) {
                return;
            }
            // Looks only in the prepared schema. An unknown name ends the check without error.
            AttributeGroupDecl group = sCompiler.getPreparedSchema().getAttributeGroup(fp);
            if (group != null) {
                references.push(this);
                group.lookForCycles(references, sCompiler);
                references.pop();
            }
        } catch (SchemaException err) {
            // disable further error messages on this reference
            setFingerprint(-1);
            throw err;
        }

    }

    public void tryToResolve(SchemaCompiler sCompiler) {
    	// With a null compiler, only the configuration's super-schema is consulted.
    	if(sCompiler != null){
	        PreparedSchema schema = sCompiler.getPreparedSchema();
	        if (target == null) {
	            target = schema.getAttributeGroup(getFingerprint());
	        }
    	}
        if (target == null) {
            target = getConfiguration().getSuperSchema().getAttributeGroup(getFingerprint());
        }

    }

    /**
     * Get the target component
     *
     * @return the target
     */

    public SchemaComponent getTarget() {
        // Does not try to resolve. Callers must have resolved the reference first, or this throws.
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Dummy, from UserSchemaComponent: does nothing
     */
    public void elaborate() throws SchemaException {
    }

}
