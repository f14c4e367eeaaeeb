/*
 * Emits a declaration with an initializer, so a result lands in a new Java variable of the type
 * given at construction.
 */
package com.welromex.codegen;

/**
 * A ReturnAction that declares a new variable holding the result.
 */

public class JavaDeclaration extends ReturnAction {

    public JavaDeclaration(Class type, String variableName) {
        super(type, variableName);
    }

    public String output(CompilerService compiler, String value) {
        return compiler.getTypeName(type) + " " + variableName + " = " + value + ";";
    }
}
