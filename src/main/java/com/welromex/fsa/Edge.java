/*
 * Holds one labelled transition of a finite state machine. It also checks, for derivation by
 * restriction, whether a derived edge is allowed by this base edge. matches compares the two terms
 * by kind, then compares the final flags of their targets. It returns a reason as text, or null
 * when the derived edge is allowed.
 */
package com.welromex.fsa;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.Term;
import com.welromex.schema.Wildcard;

import net.sf.saxon.type.SchemaException;

/**
 * A transition of a finite state machine, labelled by a term (an element declaration or a wildcard).
 */

public class Edge {

    private Term term;
    private AutomatonState targetState;

    public Term getTerm() {
        return term;
    }

    public void setTerm(Term term) {
        this.term = term;
    }

    public AutomatonState getTargetState() {
        return targetState;
    }

    public void setTargetState(AutomatonState targetState) {
        this.targetState = targetState;
    }

    /**
     * Check that an edge of a type derived by restriction is allowed by this edge of the base type
     *
     * @return null if it is; "Not final" if the derived edge may end the content where this one may not;
     *         otherwise the reason why not
     */
    public String matches(Edge derived, SchemaCompiler compiler) {
        Term d = derived.getTerm();
        // A base wildcard accepts any derived element declaration with no check here. Only a
        // derived wildcard is compared, for its namespaces and its processContents.
        if (term instanceof Wildcard) {
            if (d instanceof Wildcard) {
                Wildcard w = (Wildcard)d;
                if (!w.isIntensionalSubset((Wildcard)term)) {
                    return "The wildcard allows namespaces that the base wildcard does not";
                }
                if (!Wildcard.isNotStronger(((Wildcard)term).getProcessContents(), w.getProcessContents())) {
                    return "The wildcard has a weaker processContents than the base wildcard";
                }
            }
        } else if (d instanceof ElementDecl && d != term) {
            ElementDecl e = (ElementDecl)d;
            ElementDecl b = (ElementDecl)term;
            if (e.isNillable() && !b.isNillable()) {
                return "The element is nillable but the base element is not";
            }
            try {
                // When the type derivation check fails, the exception's message is returned as the
                // reason.
                compiler.getConfiguration().checkTypeDerivationIsOK(e.getType(), b.getType(), 0);
            } catch (SchemaException err) {
                return err.getMessage();
            }
        }
        // This is checked last, so any reason about the terms is returned in preference to "Not
        // final".
        if (derived.getTargetState().isFinalState() && !targetState.isFinalState()) {
            return "Not final";
        }
        return null;
    }
}
