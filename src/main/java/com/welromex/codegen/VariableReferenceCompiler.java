/*
 * Compiles a variable reference into code that reads the local variable's slot into a Java
 * variable once and then iterates over that value. Item, boolean and push code come from the
 * sequence base class.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.om.ValueRepresentation;

/**
 * An ExpressionCompiler for a reference to a local variable bound outside the compiled expression: its value is
 * read from the variable's slot in the dynamic context.
 */

public class VariableReferenceCompiler extends SequenceExpressionCompiler {

    /** @return the name of a Java variable (a ValueRepresentation) declared to hold the variable's value */
    public static String getJavaVariableName(CompilerService compiler, VariableReference ref) {
        int slot = ref.getBinding().getLocalSlotNumber();
        // A negative slot number means the binding has no local slot, so the reference is refused.
        if (slot < 0) {
            throw new UnsupportedOperationException("Cannot compile a reference to a global variable: " + ref);
        }
        // Each call declares its own variable named var plus a unique number, for example var7,
        // which reads the slot through the current context variable.
        return compiler.declare(ValueRepresentation.class, "var" + compiler.getUniqueNumber(),
                compiler.getContextVariableName() + ".evaluateLocalVariable(" + slot + ")", true);
    }

    public String compileToIterator(CompilerService compiler, Expression exp) {
        // exp must be a VariableReference; any other expression fails here with
        // ClassCastException.
        return "Value.asIterator(" + getJavaVariableName(compiler, (VariableReference)exp) + ")";
    }
}
