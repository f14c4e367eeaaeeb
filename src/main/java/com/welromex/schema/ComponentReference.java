/*
 * Declares how a reference by name to a schema component is resolved and read.
 * PreparedSchema.validateReference calls tryToResolve only while isResolved is false, and calls
 * getTarget only once isResolved is true.
 */
package com.welromex.schema;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference by name to a schema component in one symbol space (801 element, 802 attribute,
 * 803 type, 804 model group, 805 attribute group, 807 identity constraint).
 */

public interface ComponentReference {

    /**
     * The code chosen here selects which of PreparedSchema's maps is searched.
     */
    public int getSymbolSpace();

    /**
     * Get the fingerprint of the name used by the reference
     */
    public int getFingerprint();

    public boolean isResolved();

    /**
     * Look for the target in the schema being compiled, then in the configuration's schemas
     */
    public void tryToResolve(SchemaCompiler compiler);

    public SchemaComponent getTarget() throws UnresolvedReferenceException;
}
