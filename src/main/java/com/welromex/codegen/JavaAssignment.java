/*
 * Emits a plain assignment statement, so a result can be stored in a Java variable that is already
 * declared.
 */
package com.welromex.codegen;

/**
 * A ReturnAction that assigns the result to an existing variable.
 */

public class JavaAssignment extends ReturnAction {

    public JavaAssignment(Class type, String variableName) {
        super(type, variableName);
    }

    public String output(CompilerService compiler, String value) {
        return variableName + " = " + value + ";";
    }
}
