/*
 * Holds a name code and symbol space for a named component and, once resolved, the component
 * itself. Resolution looks the fingerprint up in the compiled schema. The target stays unset until
 * a lookup succeeds, so a later call can try again.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaComponent;

/**
 * A reference by name code to a component in one symbol space, resolved during schema compilation.
 * The target is null until the reference is resolved.
 */

public class SimpleComponentReference extends SchemaStructure implements ComponentReference {

    protected int symbolSpace;
    /**
     * -1 means no name code has been set. The no-argument constructor leaves it so until
     * setNameCode is called.
     */
    protected int nameCode = -1;
    protected SchemaComponent target;

    public SimpleComponentReference() {
    }

    public SimpleComponentReference(int symbolSpace, int nameCode, SchemaAwareConfiguration config) {
        this.symbolSpace = symbolSpace;
        this.nameCode = nameCode;
        setConfiguration(config);
    }

    public int getSymbolSpace() {
        return symbolSpace;
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public int getNameCode() {
        return nameCode;
    }

    public int getFingerprint() {
        // Masking with FP_MASK means name codes that differ only outside the mask give the same
        // fingerprint, and lookups use that fingerprint.
        return nameCode & NamePool.FP_MASK;
    }

    public void setTarget(SchemaComponent target) {
        this.target = target;
    }

    public SchemaComponent getTarget() {
        return target;
    }

    public boolean isResolved() {
        return target != null;
    }

    public void tryToResolve(SchemaCompiler compiler) {
        if (target == null) {
            // A target that is already set is never looked up again.
            target = PreparedSchema.find(compiler, symbolSpace, getFingerprint());
        }
    }
}
