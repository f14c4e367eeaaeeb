package com.welromex.fsa;

import com.welromex.schema.AllModelGroup;
import com.welromex.schema.ChoiceModelGroup;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.SequenceModelGroup;
import com.welromex.schema.Term;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.sort.IntRangeSet;
import net.sf.saxon.sort.IntSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Represents a Finite State Machine. <p/>
 *
 * @see AutomatonState<br>
 * @see Edge
 */

public class FiniteStateMachine {

    private int statesUsed = 0;
    private AutomatonState initialState;
    private AutomatonState[] states = new AutomatonState[20];
    private Set alphabet = new HashSet(20);


    /**
     * The constructor of this class creates an automaton with a single initial
     * state.
     *
     * @param determinized indicates whether the initial state is to be a
     *                     DeterminizedState, or a NonDeterminizedState.
     */
    public FiniteStateMachine(boolean determinized) {
        if (determinized) {
            initialState = new DeterminizedState(this);
        } else {
            initialState = new NonDeterminizedState(this);
        }
    }


    /**
     * State numbers are handed out in allocation order and equal the index in states, which is
     * what getState and containsFinalState rely on. When the array is full it is doubled; for
     * example, the 21st state grows it from 20 to 40 slots.
     */
    public void allocateStateNumber(AutomatonState state) {
        if (statesUsed > states.length - 1) {
            AutomatonState[] newStates = new AutomatonState[statesUsed * 2];
            System.arraycopy(states, 0, newStates, 0, statesUsed);
            states = newStates;
        }
        states[statesUsed] = state;
        state.stateNumber = statesUsed++;
    }


    /**
     * Return the total number of states in the automaton
     *
     * @return the number of states (including the initial state)
     */

    public int getNumberOfStates() {
        return statesUsed;
    }


    /**
     * Get the initial state of the automaton
     *
     * @return the initial state
     */

    public AutomatonState getInitialState() {
        return initialState;
    }


    /**
     * Set the initial state of the automaton. This takes effect immediately, and if a
     * state numbering has already been done (or begun), then the renumbering will be lost
     * @param initialState the initial state of the automaton
     */

    public void setInitialState(AutomatonState initialState) {
        this.initialState = initialState;
    }

    /**
     * Get the n'th state in the automaton.
     *
     * @param number identifies which state is required (the initial state is 0)
     * @return the requested state
     */


    public AutomatonState getState(int number) {
        return states[number];
    }


    /**
     * Compile a particle into an automaton. <p/>
     * A Particle contains a Term and min/max bounds. <p/>
     * This function compiles the non-NFSA construct Particle into the NFSA graph.
     *
     * @param compiler      The schema compiler, supplying occurrence limits and receiving warnings.
     * @param particle      The Particle to be compiled.
     * @param endState      The end state of the partial FiniteStateMachine represented by the Term.
     * @param subjectType   Used for data collection to ensure that elements
     *                      knows from whence they came.
     * @param machine       The not-yet-finished FiniteStateMachine under construction
     * @return A NonDeterminizedState which is a partial FiniteStateMachine created by the Particle.
     */

    public static NonDeterminizedState compileParticle(
            SchemaCompiler compiler,
            Particle particle,
            NonDeterminizedState endState,
            UserComplexType subjectType,
            FiniteStateMachine machine)
            throws SchemaException, UnresolvedReferenceException {

        // Construction runs backwards: n starts as the state that follows the particle, and each
        // compiled copy of the term is placed in front of it.
        NonDeterminizedState n = endState;
        int max = particle.getMaxOccurs();
        int min = particle.getMinOccurs();

        // if the minOccurs or maxOccurs values are very large, then an exception will occur when trying to
        // construct the state machine. So we cap them according to the limits defined by the schema compiler.

        int[] limits = compiler.getOccurrenceLimits();
        // A maxOccurs above limits[1] is widened to unbounded, which accepts more content than
        // declared. A minOccurs above limits[0] is lowered to limits[0].
        if (max > limits[1]) {
            compiler.warning("maxOccurs value of " + max + " treated as unbounded", subjectType);
            max = Particle.UNBOUNDED;
        }
        if (min > limits[0]) {
            compiler.warning("minOccurs value of " + min + " treated as " + limits[0], subjectType);
            min = limits[0];
        }

        // An unbounded particle becomes a loop. t is the target of one compiled copy of the term,
        // and its lambda edge back to b allows another occurrence. The lambda edge from b to n is
        // the exit, so the loop also permits zero occurrences. Any minOccurs copies are prepended
        // afterwards.
        if (max == Particle.UNBOUNDED) {
            NonDeterminizedState t = new NonDeterminizedState(machine);
            NonDeterminizedState b = compileTerm(compiler, particle.getTerm(), t, subjectType, machine);
            b.addLambdaTransition(n);
            t.addLambdaTransition(b);
            n = b;
        } else if (particle.getTerm() instanceof AllModelGroup) {

            // For an all group, the number of optional copies is the group's content model size
            // rather than max minus min. Each copy is compiled as a choice among the group's
            // particles and may exit to endState.
            int count = ((AllModelGroup) particle.getTerm()).getContentModelSize();
            for (int i = 0; i < count; i++) {
                NonDeterminizedState b = compileTerm(compiler, particle.getTerm(), n, subjectType, machine);
                b.addLambdaTransition(endState);
                n = b;
            }

        } else {
            // Bounded case: one optional copy for each occurrence above the minimum, chained from
            // the end backwards. Each copy has a lambda edge straight to endState, so content may
            // stop after any of them. For example, minOccurs=1 and maxOccurs=3 give two optional
            // copies here and one required copy below. The result accepts 1, 2 or 3 occurrences.
            int count = max - min;
            for (int i = 0; i < count; i++) {
                NonDeterminizedState b = compileTerm(compiler, particle.getTerm(), n, subjectType, machine);
                b.addLambdaTransition(endState);
                n = b;
            }
        }
        // Required occurrences go in front of whatever was built above, because the machine is
        // built backwards from endState. With minOccurs=0 and maxOccurs=0 no copy is made at all
        // and endState itself is returned.
        for (int i = 0; i < min; i++) {
            n = compileTerm(compiler, particle.getTerm(), n, subjectType, machine);
        }
        return n;
    }


    /**
     * Compile a term into an NDFSA construct. <p/>
     * This function compiles the term into the NFSA. The Term is either
     * a Wildcard, an ElementDecl or a ModelGroup. We create a new initial state and
     * attach edges to the end state. A ModelGroup contains its particles. <p/>
     * Elements and wildcards participate in the alphabet.
     *
     * @param compiler    The schema compiler
     * @param term        The Term to be compiled
     * @param endState    The end state of the partial NFSA represented by the Term.
     * @param subjectType Used for data collection to ensure that elements
     *                    knows from whence they came.
     * @param machine     The not-yet-finished NFSA under construction
     * @return A NonDeterminizedState which is a partial NFSA created by the Term.
     */

    private static NonDeterminizedState compileTerm(
            SchemaCompiler compiler,
            Term term,
            NonDeterminizedState endState,
            UserComplexType subjectType,
            FiniteStateMachine machine)
            throws SchemaException, UnresolvedReferenceException {

        Iterator parts;

        // Wildcards and element declarations are the only terms that become labelled edges. Each
        // one yields a fresh start state with a single transition to endState and is added to the
        // alphabet used by determinize.
        if (term instanceof Wildcard) {
            machine.alphabet.add(term);
            NonDeterminizedState b = new NonDeterminizedState(machine);
            Edge edge = new Edge();
            edge.setTerm(term);
            edge.setTargetState(endState);
            b.addWildcardTransition(edge);
            return b;
        }
        if (term instanceof ElementDecl) {
            machine.alphabet.add(term);
            NonDeterminizedState b = new NonDeterminizedState(machine);
            Edge edge = new Edge();
            edge.setTerm(term);
            edge.setTargetState(endState);
            b.addSpecificTransition(edge);
            // Above, we added the ElementDecl.  Now the concern is its substitutes.
            int fp = ((ElementDecl) term).getFingerprint();
            Iterator iter = ((ElementDecl) term).iterateSubstitutionGroup();
            while (iter.hasNext()) {
                ElementDecl elem = (ElementDecl) iter.next();
                // Skip the head element itself, whose edge was added above
                if (elem.getFingerprint() != fp) {
                    machine.alphabet.add(elem);
                    edge = new Edge();
                    edge.setTerm(elem);
                    edge.setTargetState(endState);
                    b.addSpecificTransition(edge);
                }
                // Register the subject type with every member of the substitution group
                elem.registerComplexTypeUsingThisElement(subjectType);
            }

            return b;
        }

        // Choice and all groups get a fresh start state with a lambda edge to the start of each
        // particle. All alternatives share the same endState.
        if (term instanceof ChoiceModelGroup || term instanceof AllModelGroup) {
            NonDeterminizedState b = new NonDeterminizedState(machine);
            parts = ((ModelGroup) term).iterateParticles();
            while (parts.hasNext()) {
                NonDeterminizedState c = compileParticle(compiler, (Particle) parts.next(), endState, subjectType, machine);
                b.addLambdaTransition(c);
            }
            return b;
        }

        if (term instanceof SequenceModelGroup || term instanceof ModelGroupDefinition) {
            NonDeterminizedState n = endState;
            // Particles are compiled from last to first, each one leading into the states built for its successors
            parts = ((ModelGroup) term).iterateParticles();
            // Inserting each particle at position 0 reverses the order. The last particle is
            // compiled first, against endState, and each earlier one then targets the start state
            // of its successor.
            List particleList = new ArrayList(10);
            while (parts.hasNext()) {
                particleList.add(0, parts.next());
            }
            parts = particleList.iterator();
            while (parts.hasNext()) {
                n = compileParticle(compiler, (Particle) parts.next(), n, subjectType, machine);
            }
            return n;
        }

        throw new IllegalStateException("Unknown type of term " + term.getClass());
    }


    /**
     * Display <CODE>this</CODE> in the System.err stream.
     */

    public void display() {
        System.err.println("Initial state: " + initialState.stateNumber);
        // States are listed from the highest number down to 0.
        for (int i = statesUsed - 1; i >= 0; i--) {
            states[i].displayState();
        }
    }


    /**
     * Verify that the derived FiniteStateMachine is a restriction of the base.
     * This method determines this by building a product automaton.
     *
     * @param base        This is the automaton for the base type. Derived types must contain no elements in their
     *                    contentModels which are not also in this base type.
     * @param sub         This is the derived type for which a restriction is being checked.
     * @param compiler    The schema compiler
     * @return returns a String describing the reason why a restriction is
     *         disallowed in derived type, or null if the restriction is legal.
     */

    public static String subsumesMachine(FiniteStateMachine base, FiniteStateMachine sub, SchemaCompiler compiler) {
        List unprocessed = new ArrayList(30);
        List processed = new ArrayList(30);
        Set finalDerivedStates = new HashSet(30);

        // Empty content must be checked separately, because the pair search below only records
        // final states reached through an edge.
        if (sub.initialState.isFinalState()) {
            finalDerivedStates.add(sub.initialState);
            if (!base.initialState.isFinalState()) {
                return "The derived type permits empty content, but the base type does not";
            }
        }

        AutomatonState[] initialPair = {base.getInitialState(), sub.getInitialState()};
        unprocessed.add(initialPair);

        while (!unprocessed.isEmpty()) {
            AutomatonState[] pair = (AutomatonState[]) unprocessed.get(0);
            Iterator derivedEdges;
            derivedEdges = pair[1].getEdges();

            while (derivedEdges.hasNext()) {
                Edge derivedEdge = (Edge) derivedEdges.next();

                if (derivedEdge.getTargetState().isFinalState())
                    finalDerivedStates.add(derivedEdge.getTargetState());

                Edge baseEdge = null;

                if (!(derivedEdge.getTerm() instanceof ElementDecl)) {
                    // If derivedEdge is linked to a wildcard term...
                    // for each of the outgoing edges of the base automaton linked to a wildcard (likely only one)...
                    Edge[] baseEdges = pair[0].getWildcardEdges();

                    boolean foundWildcard = false;
                    // match the wildcard edges..

                    String s = "The base type allows no wildcard here";
                    // s keeps the reason from the last base wildcard that was tried (or that there is
                    // none), and that reason is appended to the error if none of them matches.
                    for (int e = 0; e < baseEdges.length; e++) {
                        baseEdge = baseEdges[e];

                        // matches() returns null for a match, or the reason for the match failure otherwise
                        s = baseEdge.matches(derivedEdge, compiler);

                        if (s == null) {
                            foundWildcard = true;
                            break;
                        }
                    }

                    if (!foundWildcard) {
                        return "Restricted type allows xs:any content that is not allowed by the base type. " + s;
                    }

                } else {
                    baseEdge =
                            pair[0].getTransition(
                                    ((ElementDecl) derivedEdge.getTerm()).getFingerprint(),
                                    compiler.getNamePool());
                    // "No match" serves as the result when the base state has no transition for
                    // this element name. It is told apart from the other reasons that matches()
                    // can return, such as "Not final".
                    String s = "No match";
                    if (baseEdge != null) {
                        s = baseEdge.matches(derivedEdge, compiler);
                    }
                    if (s != null) {
                        if (s.equals("No match")) {
                            return "Restricted type allows element " +
                                            compiler.getNamePool().getDisplayName(((ElementDecl) derivedEdge.getTerm()).getFingerprint()) +
                                            " where the base type does not";
                        } else if (s.equals("Not final")) {
                            return "Restricted type allows the content to finish after element " +
                                            compiler.getNamePool().getDisplayName(((ElementDecl) derivedEdge.getTerm()).getFingerprint()) +
                                            " where the base type does not";
                        } else {
                            return "Definition of element " +
                                            compiler.getNamePool().getDisplayName(((ElementDecl) derivedEdge.getTerm()).getFingerprint()) +
                                            " differs between the restricted type and the base type. " + s;
                        }
                    }
                }

                // Pairs are compared by identity on both the base and derived state. Each distinct
                // pair is queued once, which is what makes this product search terminate on cyclic
                // machines.
                boolean foundExistingPair = false;
                // baseEdge is non-null here because every branch above that fails to find a
                // matching base edge has already returned.
                AutomatonState[] end = {baseEdge.getTargetState(), derivedEdge.getTargetState()};
                for (int i = 0; i < unprocessed.size(); i++) {
                    AutomatonState[] s = (AutomatonState[]) unprocessed.get(i);

                    if (s[0] == end[0] && s[1] == end[1]) {
                        foundExistingPair = true;
                        break;
                    }
                }
                for (int i = 0; i < processed.size(); i++) {
                    AutomatonState[] s = (AutomatonState[]) processed.get(i);

                    if (s[0] == end[0] && s[1] == end[1]) {
                        foundExistingPair = true;
                        break;
                    }
                }

                if (!foundExistingPair) {
                    // Pair not yet seen, so queue it for processing
                    unprocessed.add(end);
                }
            }
            // The pair is removed only after all its edges are examined, so an edge that leads
            // straight back to the same pair (a loop such as an unbounded particle) finds it in
            // the unprocessed list and is not queued again.
            unprocessed.remove(0);
            processed.add(pair);
        }

        // Every final state of the derived automaton must appear in some processed pair
        // whose base state is also final; otherwise the derived type can end where the base cannot.

        Iterator endStatesIter = finalDerivedStates.iterator();
        // A derived final state is accepted if at least one processed pair pairs it with a final
        // base state. Every queued pair has been processed by this point, because the loop above
        // runs until the queue is empty.
        while (endStatesIter.hasNext()) {
            AutomatonState e = (AutomatonState) endStatesIter.next();
            Iterator processedPairIterator = processed.iterator();
            boolean found = false;
            while (processedPairIterator.hasNext()) {
                AutomatonState[] pair = (AutomatonState[]) processedPairIterator.next();
                if (pair[1] == e) {
                    if (pair[0].isFinalState()) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                return "Restricted type allows a final state that is not allowed by the base type";
            }
        }
        return null;
    }


    /**
     * Transform a Non-Deterministic FSA to a Deterministic FSA. <p/>
     * The algorithm is  :<br/>
     * 1. Set d0 = the e-closure(s0). Leave d0 unmarked. set D = {d0} <br/>
     * 2. While there is an unmarked dstate d in D, do <br/>
     * 3.    Mark d. <br/>
     * 4.   For each valid token Ti in the input alphabet do <br/>
     * 5.      u = e-closure(move(d,Ti)). <br/>
     * 6.      If u not in D, add u to D. <br/>
     * 7.         unmark. <br/>
     * 8.      Dtran[d,Ti] = u <br/>
     *
     * @param nfsa Not-Determinized FSA.
     * @return A FiniteStateMachine which is the Deterministic equivalent of nfsa.
     */

    public static FiniteStateMachine determinize(FiniteStateMachine nfsa)
            throws SchemaException {

        FiniteStateMachine dfsa = new FiniteStateMachine(true);

        // Step 1.  Set d0 = the e-closure(s0). set D = {d0}

        Set unmarkedStatesOfD = new HashSet(20);
        // Keys are the IntSet of NFSA state numbers returned by lambdaClosure. Lookup relies on
        // that set's equals and hashCode, so two closures with the same members map to the same
        // deterministic state.
        HashMap statesOfD = new HashMap(20);
        // key: IntSet - value: DeterminizedState

        DeterminizedState initialD = (DeterminizedState) dfsa.getInitialState();

        // Not an explicit step, but effectively "Get me states reachable via a lambda edge"
        initialD.setProvenance(lambdaClosure(new MonoIterator(nfsa.getInitialState())));
        initialD.setFinalState(containsFinalState(nfsa, initialD.getProvenance()));
        unmarkedStatesOfD.add(initialD);                        // Forget mark-as-visited, make a set.
        statesOfD.put(initialD.getProvenance(), initialD);

        // Step 2. While there is an unmarked dstate d in D, do

        while (!unmarkedStatesOfD.isEmpty()) {

            // In other words, d is assigned with an unmarked dstate x.

            DeterminizedState x = (DeterminizedState) unmarkedStatesOfD.iterator().next();

            unmarkedStatesOfD.remove(x);

            // Making a dstate a member of D and not unmarked... is just a conjunction
            // of the two rules below.

            // Step 3. Mark d.

            // Step 4.   For each valid token Ti in the input alphabet do

            Iterator alphabetIter = nfsa.alphabet.iterator();

            while (alphabetIter.hasNext()) {
                Term term = (Term) alphabetIter.next();

                // Step 5.      u = e-closure(move(d,Ti)).

                Set reachable = x.reachableStates(term, nfsa);

                // When no NFSA state is reachable on this term, no edge is added and no empty
                // state is created. Input on that term then has no transition from x.
                if (!reachable.isEmpty()) {

                    IntSet key = lambdaClosure(reachable.iterator());
                    DeterminizedState dy = (DeterminizedState) statesOfD.get(key);

                    // Step 6.      If u not in D, add u to D, unmarked.

                    if (dy == null) {
                        // These steps can be done together - D and unmarkedStatesOfD need the same value.
                        dy = new DeterminizedState(dfsa);
                        dy.setProvenance(key);
                        dy.setFinalState(containsFinalState(nfsa, key));
                        unmarkedStatesOfD.add(dy);
                        statesOfD.put(key, dy);
                    }

                    // Step 8.      Dtran[d,Ti] = u

                    x.addEdge(term, dy);

                }

            }
        }

        // Provenance sets are only needed to identify subsets during construction. Clearing them
        // means the finished machine does not keep them.
        for (int i = dfsa.getNumberOfStates() - 1; i >= 0; i--) {
            ((DeterminizedState) dfsa.getState(i)).setProvenance(null);
        }

        return dfsa;
    }

    /**
     * For an IntSet of AutomatonState numbers, returns true if any of the
     * identified states in the machine is a final state.
     *
     * @param machine the machine owning the states
     * @param states  the numbers of the states to examine
     * @return true if at least one of the states is final
     */

    private static boolean containsFinalState(FiniteStateMachine machine, IntSet states) {
        IntIterator i = states.iterator();
        while (i.hasNext()) {
            int state = i.next();
            // states[state] is an AutomatonState in machine.
            if (machine.getState(state).isFinalState()) return true;
        }
        return false;
    }


    /**
     * Lambda (e-closure) algorithm for finite automata.
     *
     * @param T_iter An iterator into a Set of NonDeterminizedState.
     * @return The e-closure (a set of stateNumbers) of the states in T.
     */

    private static IntSet lambdaClosure(Iterator T_iter) {

        Stack stack = new Stack();
        IntRangeSet result = new IntRangeSet();

        // Step 1. Push all elements of T onto STACK.
        // Step 2. Initialize e_closure to T.

        // In this code, these steps are combined; boolean returns from the IntSet
        // are used to make sure a member state is only on the stack once.

        while (T_iter.hasNext()) {
            NonDeterminizedState state = (NonDeterminizedState) T_iter.next();
            // The input states themselves belong to the closure, even if they have no lambda
            // edges.
            result.add(state.stateNumber);
            stack.push(state);
        }

        // Step 3. While STACK is not empty, do the following.

        while (!stack.isEmpty()) {
            // Step 4. Pop t, the top element, off STACK.
            NonDeterminizedState s = (NonDeterminizedState) stack.pop();

            // Step 5. For each state u with an edge from s to u labeled lambda, do the following
            if (s.getLambdaTransitions() != null) {
                Iterator lambdaIter = s.getLambdaTransitions().iterator();

                // Step 6.   if u is not already on e_closure,
                while (lambdaIter.hasNext()) {
                    AutomatonState t = (AutomatonState) lambdaIter.next();
                    // (add it to e_closure then) Step 7. push u onto STACK.
                    if (result.add(t.stateNumber)) stack.push(t);

                }
            }
        }

        return result;

    }


    /**
     * Write a serialized representation of the machine.
     *
     * @param serializer The Schema Model Serializer
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("finiteStateMachine");
        serializer.emitAttribute("initialState", "" + initialState.getStateNumber());
        // States are written in numbering order. initialState is written as a number that refers
        // to one of them.
        for (int s = 0; s < statesUsed; s++) {
            states[s].serialize(serializer);
        }
        serializer.endElement();
    }
}
