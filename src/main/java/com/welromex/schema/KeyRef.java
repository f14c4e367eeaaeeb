package com.welromex.schema;

import net.sf.saxon.Err;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * This class represents the element information item xs:keyref
 */

public class KeyRef extends IdentityConstraint implements ComponentReference {
    /**
     * Fingerprint of the name of the referenced key or unique constraint. The target field holds
     * the component once it is resolved.
     */
    private int referFingerprint;
    private IdentityConstraint target;

    public KeyRef() {

    }

    public KeyRef(int refer) {
        setReferFingerprint(refer);
    }

    /**
     * Get the name of the referenced key or uniqueness constraint
     * @return the name, as an int
     */

    public int getReferFingerprint() {
        return referFingerprint;
    }

    /**
     * Set the name of the referenced key or uniqueness constraint
     * @param referFingerprint the name, as an int
     */

    public void setReferFingerprint(int referFingerprint) {
        this.referFingerprint = referFingerprint;
    }

    /**
     * Set the resolved XML schema component (the key or unique constraint being referenced)
     *
     * @param key a Key or Unique object from the schema
     */

    public void setTargetKey(IdentityConstraint key) {
        target = key;
    }

    /**
     * Try to replace an unresolved ComponentReference with the object to which
     * it actually refers. This method may return without having done any resolution,
     * in which case the object is left in its unresolved state.
     *
     */

    public void tryToResolve(SchemaCompiler compiler) {
        // The schema being compiled is searched first, and the configuration's super-schema only
        // if nothing is found there. If neither has the name, target stays null.
        target = compiler.getPreparedSchema().
                getIdentityConstraint(referFingerprint);
        if (target == null) {
            target = compiler.getConfiguration().
                getSuperSchema().getIdentityConstraint(referFingerprint);
        }
    }

    /**
     * Test whether this ComponentReference is resolved
     */

    public boolean isResolved() {
        return target != null;
    }

    /**
     * When this is a ComponentReference: get the object to which this object currently
     * refers. Throw an UnresolvedReferenceException if there is no object to which it refers.
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Get the symbol space used for identity constraints
     */

    public int getSymbolSpace() {
        return 807;
    }

    /**
     * Resolve the name of the referenced key/unique constraint, and fix up that constraint.
     * @param compiler Used to access compile-time data structures
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Resolution happens only when the status is 0. Any other status skips straight to status
        // 3 and returns true. Status 2 is set before the referenced constraint is fixed up.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            IdentityConstraint key = (IdentityConstraint)PreparedSchema.
                    validateReference(this, compiler);
            if (key == null) {
                setFixupStatus(4);
                return false;
            }
            // A keyref may refer only to a key or a unique constraint. The target is cleared so
            // that isResolved reports false after this error.
            if (key instanceof KeyRef) {
                compiler.error("The key reference " +
                            Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                            " refers to a key reference, not to a key or unique constraint", this);
                target = null;
                setFixupStatus(4);
                return false;
            }
            key.fixup(compiler);
        }
        setFixupStatus(3);
        return true;
    }
    
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // A failure in the inherited checks does not stop the reference checks, so both kinds of
        // error can be reported together.
        boolean result = super.validate(compiler);
        // Resolution is retried here, so this check does not depend on fixup having run first.
        tryToResolve(compiler);
        if (target == null) {
            compiler.error("Identity constraint " +
                    Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                    " is referenced, but has not been declared", this);
            result = false;
        }
        else if (target instanceof KeyRef) {
            compiler.error("The key reference " +
                    Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                    " refers to a key reference, not to a key or unique constraint", this);
            result = false;
        }
        else if (getFields().size() != target.getFields().size()) {
            compiler.error("The key reference " +
                    Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                    " has a different number of fields from the identity constraint that it references", this);
            result = false;
        }

        return result;
    }

}
