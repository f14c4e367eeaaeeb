package com.welromex.validate;

import com.welromex.schema.KeyRef;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Err;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * RefSelectorWatch checks a keyRef constraint: each referencing value must match
 * exactly one key value.
 */


public class RefSelectorWatch extends SelectorWatch {

    public RefSelectorWatch(ConstraintChecker checker, KeyRef constraint) {
        super(checker, constraint);
    }

    /**
     * Notify an actual key value found in the document.
     * Location information is retained for use if an error needs to be reported.
     */

    public void notifyActualKey(Value[] row, int locationId) throws ValidationException {
        checkRow(row, true, locationId);
    }

    public void close() throws ValidationException {
        // every referencing entry must match exactly one key value;
        // the number of matches is held in the high-order bits of the flags
        Iterator rs = table.values().iterator();
        while (rs.hasNext()) {
            List keyEntry = (List) rs.next();
            Iterator li = keyEntry.iterator();
            while (li.hasNext()) {
                ValueEntry v = (ValueEntry)li.next();
                // Only entries with bit 0 set are checked. For example, flags 0x20001 gives refs =
                // 2 and fails, while 0x10001 gives 1 and passes.
                if ((v.flags & 1) != 0) {
                    int refs = v.flags >> 16;
                    if (refs == 0) {
                        ValidationException err = new ValidationException(
                            "No referenced value found for keyRef " +
                                Err.wrap(identityConstraint.getName()) + ": " + displayRow(v.values));
                        err.setConstraintReference(1, "cvc-identity-constraint", "4.3");
                        // The first failing entry ends the check, so each close reports at most
                        // one error.
                        reportValidationError(err, v.locationId);
                        throw err;
                    } else if (refs > 1) {
                        // Unlike the zero-match case, no constraint reference is set here.
                        throw new ValidationException(
                            "More than one referenced value found for keyRef " +
                                Err.wrap(identityConstraint.getName()) + ": " + displayRow(v.values));
                    }
                }
            }
        }
    }

}
