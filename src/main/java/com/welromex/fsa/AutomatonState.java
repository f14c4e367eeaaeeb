/*
 * Represents one state of a content-model automaton: a final flag and an ordered list of outgoing
 * edges, each labelled by an element declaration or a wildcard. Both kinds of edge share one list,
 * so every lookup scans it in insertion order. getTransition matches a child element against the
 * state. listAllowedElements and displayState describe the state for messages and debugging, and
 * serialize writes it as a state element with nested edge elements. The state number is assigned
 * from outside the class.
 */
package com.welromex.fsa;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.Wildcard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Err;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;

/**
 * A state of a finite state machine, with its outgoing edges labelled by element declarations
 * (specific transitions) or wildcards.
 */

public abstract class AutomatonState {

    /**
     * The number of the state within its machine, set by FiniteStateMachine.allocateStateNumber
     */
    int stateNumber;
    private boolean finalState;
    /**
     * Holds Edge objects whose terms are ElementDecl or Wildcard; any other term kind would fail
     * the casts in getTransition.
     */
    protected List edges = new ArrayList(4);

    public int getStateNumber() {
        return stateNumber;
    }

    public boolean isFinalState() {
        return finalState;
    }

    public void setFinalState(boolean finalState) {
        this.finalState = finalState;
    }

    /**
     * Add an edge labelled with an element declaration
     */
    public void addSpecificTransition(Edge edge) {
        edges.add(edge);
    }

    /**
     * Add an edge labelled with a wildcard
     */
    public void addWildcardTransition(Edge edge) {
        edges.add(edge);
    }

    public Iterator getEdges() {
        return edges.iterator();
    }

    /**
     * Returns a new array on each call, which is empty, never null, when the state has no wildcard
     * edge.
     */
    public Edge[] getWildcardEdges() {
        List list = new ArrayList(2);
        for (int i = 0; i < edges.size(); i++) {
            if (((Edge)edges.get(i)).getTerm() instanceof Wildcard) {
                list.add(edges.get(i));
            }
        }
        return (Edge[])list.toArray(new Edge[list.size()]);
    }

    /**
     * Get the edge to follow for an element: the one for its declaration, else a wildcard that
     * allows its namespace
     *
     * @return the edge, or null if the element is not allowed in this state
     */
    public Edge getTransition(int fingerprint, NamePool pool) {
        // A matching declaration wins over any wildcard, wherever the wildcard sits, and among
        // wildcards the first one that allows the namespace is kept. For example, with edges
        // [any-namespace wildcard, declaration of p:x], looking up p:x returns the second edge.
        Edge wild = null;
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge)edges.get(i);
            if (e.getTerm() instanceof ElementDecl) {
                if (((ElementDecl)e.getTerm()).getFingerprint() == fingerprint) {
                    return e;
                }
            } else if (wild == null && ((Wildcard)e.getTerm()).matches(pool.getURI(fingerprint))) {
                wild = e;
            }
        }
        return wild;
    }

    /**
     * Say which elements may come next, for use in error messages
     */
    public CharSequence listAllowedElements() {
        // For edges a and b in a final state this builds "Expected a, b or the end of the
        // content". With no edges it gives only the closing text when the state is final, and an
        // empty text otherwise.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < edges.size(); i++) {
            sb.append(i == 0 ? "Expected " : ", ").append(describe(((Edge)edges.get(i)).getTerm()));
        }
        if (isFinalState()) {
            sb.append(edges.isEmpty() ? "No further element is allowed here" : " or the end of the content");
        }
        return sb;
    }

    private static String describe(Object term) {
        return term instanceof ElementDecl ?
                Err.wrap(((ElementDecl)term).getDisplayName(), Err.ELEMENT) : "an element from " + term;
    }

    /**
     * Print the state and its edges to System.err
     */
    public void displayState() {
        System.err.println("State " + stateNumber + (finalState ? " (final)" : ""));
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge)edges.get(i);
            System.err.println("  " + describe(e.getTerm()) + " -> " + e.getTargetState().getStateNumber());
        }
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("state");
        // Edge targets are written as state numbers, so every state must have its number allocated
        // before it is serialized.
        serializer.emitAttribute("nr", "" + stateNumber);
        serializer.emitAttribute("final", "" + finalState);
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge)edges.get(i);
            serializer.startElement("edge");
            // The term is written as an identifier obtained from the serializer, not inline.
            serializer.emitAttribute("term", serializer.getId(e.getTerm(), false));
            serializer.emitAttribute("to", "" + e.getTargetState().getStateNumber());
            serializer.endElement();
        }
        serializer.endElement();
    }
}
