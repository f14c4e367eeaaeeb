/*
 * Builds its message from PreparedSchema's description of the reference that could not be
 * resolved.
 */
package com.welromex.schema;

import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Thrown when the target of a component reference is needed but has not been resolved.
 */

public class UnresolvedReferenceExceptionImpl extends UnresolvedReferenceException {

    public UnresolvedReferenceExceptionImpl(ComponentReference ref) {
        super("Unresolved reference to " + PreparedSchema.describe(ref));
    }
}
