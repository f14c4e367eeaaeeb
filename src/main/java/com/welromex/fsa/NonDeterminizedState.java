/*
 * Represents a state of a non-deterministic machine, which adds lambda transitions to the labelled
 * edges. The list of lambda transitions is created only when the first one is added.
 */
package com.welromex.fsa;

import java.util.ArrayList;
import java.util.List;

/**
 * A state of a non-deterministic machine: besides its labelled edges it may have lambda transitions,
 * taken without consuming an element.
 */

public class NonDeterminizedState extends AutomatonState {

    private List lambdaTransitions;

    public NonDeterminizedState(FiniteStateMachine machine) {
        machine.allocateStateNumber(this);
    }

    public void addLambdaTransition(NonDeterminizedState state) {
        // Because the list is created on demand, getLambdaTransitions returns null, not an empty
        // list, for a state with no lambda transitions.
        if (lambdaTransitions == null) {
            lambdaTransitions = new ArrayList(4);
        }
        lambdaTransitions.add(state);
    }

    /**
     * Get the states reached by lambda transitions, or null if there are none
     */
    public List getLambdaTransitions() {
        return lambdaTransitions;
    }
}
