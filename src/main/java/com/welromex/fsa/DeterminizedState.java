/*
 * Builds and represents states of the deterministic machine made from a non-deterministic one.
 * Each state records as its provenance the numbers of the source states it stands for.
 * reachableStates follows the edges of all of those states for one term and gives the source
 * states of a successor. addEdge then links the state to that successor. addEdge also enforces
 * determinism: no two edges of one state may match the same element.
 */
package com.welromex.fsa;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.Term;
import com.welromex.schema.Wildcard;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.sort.IntSet;
import net.sf.saxon.type.SchemaException;

/**
 * A state of a deterministic machine. While the machine is being built from a non-deterministic one,
 * the state knows the set of states of that machine that it stands for (its provenance).
 */

public class DeterminizedState extends AutomatonState {

    /**
     * Null until setProvenance is called, and reachableStates needs it to be set.
     */
    private IntSet provenance;

    public DeterminizedState(FiniteStateMachine machine) {
        machine.allocateStateNumber(this);
    }

    public IntSet getProvenance() {
        return provenance;
    }

    public void setProvenance(IntSet provenance) {
        this.provenance = provenance;
    }

    /**
     * Get the states of the non-deterministic machine reached from the provenance states by an edge
     * labelled with a given term
     */
    public Set reachableStates(Term term, FiniteStateMachine nfsa) {
        Set result = new HashSet(8);
        for (IntIterator it = provenance.iterator(); it.hasNext();) {
            AutomatonState s = nfsa.getState(it.next());
            for (int i = 0; i < s.edges.size(); i++) {
                Edge e = (Edge)s.edges.get(i);
                // Terms are compared by identity, so two declarations with the same name that are
                // different objects count as different labels.
                if (e.getTerm() == term) {
                    result.add(e.getTargetState());
                }
            }
        }
        return result;
    }

    /**
     * Add the edge for a term
     *
     * @throws SchemaException if another edge of this state can match the same element, that is if
     *                         the content model is not deterministic
     */
    public void addEdge(Term term, DeterminizedState target) throws SchemaException {
        for (int i = 0; i < edges.size(); i++) {
            Term t = ((Edge)edges.get(i)).getTerm();
            // The check runs both ways because overlaps treats only its first argument as a
            // possible wildcard.
            if (overlaps(t, term) || overlaps(term, t)) {
                // The message names an element whenever either term is a declaration; two
                // wildcards get the generic wording.
                Term e = t instanceof ElementDecl ? t : term;
                throw new SchemaException("The content model is not deterministic: more than one particle can match " +
                        (e instanceof ElementDecl ? "element " + ((ElementDecl)e).getDisplayName() : "the same element"));
            }
        }
        Edge edge = new Edge();
        edge.setTerm(term);
        edge.setTargetState(target);
        edges.add(edge);
    }

    private static boolean overlaps(Term a, Term b) {
        if (a instanceof Wildcard && b instanceof Wildcard) {
            Iterator it = ((Wildcard)a).getAllowedNamespaces();
            // When the first wildcard has no namespace list, the two overlap only if the second
            // wildcard also has none.
            if (it == null) {
                return ((Wildcard)b).getAllowedNamespaces() == null;
            }
            while (it.hasNext()) {
                if (((Wildcard)b).matches((String)it.next())) {
                    return true;
                }
            }
            return false;
        }
        if (a instanceof Wildcard) {
            return ((Wildcard)a).matches(namespace((ElementDecl)b));
        }
        // Two declarations overlap when their fingerprints are equal, that is, when they have the
        // same expanded name.
        return b instanceof ElementDecl && ((ElementDecl)a).getFingerprint() == ((ElementDecl)b).getFingerprint();
    }

    private static String namespace(ElementDecl e) {
        // An absent target namespace is passed to the wildcard as the empty string.
        return e.getTargetNamespace() == null ? "" : e.getTargetNamespace();
    }
}
