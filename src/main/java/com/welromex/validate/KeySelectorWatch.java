/*
 * Passes each completed row of a key or unique constraint to the keyref watches, after the
 * superclass has handled it.
 */
package com.welromex.validate;

import com.welromex.schema.IdentityConstraint;

import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * The watch of an xs:key or xs:unique constraint: each completed row is checked for uniqueness and then
 * handed to the keyrefs that refer to the constraint.
 */
public class KeySelectorWatch extends SelectorWatch {

    public KeySelectorWatch(ConstraintChecker checker, IdentityConstraint constraint) {
        super(checker, constraint);
    }

    public void deactivate(int locationId) throws ValidationException {
        // Read before super.deactivate, so the row handed on is the one built for this element. If
        // that call throws, no keyref is notified.
        Value[] row = currentRow;
        super.deactivate(locationId);
        constraintChecker.notifyKey(identityConstraint, row, locationId);
    }
}
