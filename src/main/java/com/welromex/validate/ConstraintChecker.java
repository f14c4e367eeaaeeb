/*
 * Registers identity-constraint watches as elements start, and sends each completed key row to the
 * keyref watches that target that key. ValidationStack sets a declaration just before it passes a
 * start tag, and startElement consumes it. KeySelectorWatch calls notifyKey as each row completes.
 * The flag given to setInvalid decides whether endDocument fails.
 */
package com.welromex.validate;

import com.welromex.extra.WatchManager;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.KeyRef;

import java.util.Iterator;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * The filter after the ContentValidators of the validation pipeline. It checks the identity constraints
 * (xs:key, xs:unique, xs:keyref): when an element whose declaration has identity constraints starts, a watch
 * is registered for each, and the rows of keys are handed to the keyrefs that refer to them. At the end of
 * the document it fails if any error was reported.
 */
public class ConstraintChecker extends WatchManager {

    /**
     * Applies only to the next start tag and is cleared there, so later elements with no
     * declaration set register no watches.
     */
    private ElementDecl elementDecl;
    private boolean invalid;

    /**
     * Set the declaration of the element whose start tag comes next
     */
    void setElementDeclaration(ElementDecl decl) {
        elementDecl = decl;
    }

    /**
     * Record that a validation error has been reported
     */
    void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        if (elementDecl != null) {
            for (Iterator it = elementDecl.getIdentityConstraints(); it.hasNext();) {
                IdentityConstraint ic = (IdentityConstraint)it.next();
                // Keyrefs get a RefSelectorWatch, while keys and uniques get a KeySelectorWatch.
                // All of them are added before the start tag is passed to the WatchManager.
                addWatch(ic instanceof KeyRef ? new RefSelectorWatch(this, (KeyRef)ic) : new KeySelectorWatch(this, ic));
            }
            elementDecl = null;
        }
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Hand a completed row of a key or unique constraint to the watches of the keyrefs that refer to it
     */
    void notifyKey(IdentityConstraint key, Value[] row, int locationId) throws ValidationException {
        for (int i = 0; i < watchList.size(); i++) {
            Object w = watchList.get(i);
            // Targets are compared by identity, so every keyref watch whose target is this exact
            // constraint object receives the row.
            if (w instanceof RefSelectorWatch
                    && ((KeyRef)((RefSelectorWatch)w).getIdentityConstraint()).getTarget() == key) {
                ((RefSelectorWatch)w).notifyActualKey(row, locationId);
            }
        }
    }

    public void endDocument() throws XPathException {
        // The check comes first, so when it fails the end of the document is never passed on.
        if (invalid) {
            throw new ValidationException("One or more validation errors were reported");
        }
        super.endDocument();
    }
}
