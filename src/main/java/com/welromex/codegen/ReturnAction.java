/*
 * Base for the two ways generated code stores a result, keeping the target variable's Java type
 * and name.
 */
package com.welromex.codegen;

/**
 * What generated code does with a result: hand it to a Java variable.
 */

public abstract class ReturnAction {

    protected final Class type;
    protected final String variableName;

    protected ReturnAction(Class type, String variableName) {
        this.type = type;
        this.variableName = variableName;
    }

    /** @return the statement that hands the value (Java code) to the variable */
    public abstract String output(CompilerService compiler, String value);

    /**
     * Callers emit output(...) first and then use this name to refer to the stored result.
     */
    public String getVariableName() {
        return variableName;
    }
}
