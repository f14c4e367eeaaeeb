/*
 * Derives item, boolean and push code from a subclass's iterator code, and holds the shared loop
 * that appends an iterator's items to the outputter.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;

/**
 * An ExpressionCompiler for an expression evaluated by iteration: the other modes are derived from the iterator.
 */

public abstract class SequenceExpressionCompiler extends ExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression exp) {
        // Takes the first item, and an empty sequence gives the null that next() returns at the
        // end.
        return compiler.compileToIterator(exp) + ".next()";
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction result) {
        // The boolean is stored through the ReturnAction, so the text returned is the variable's
        // name, not the expression.
        compiler.emit(result.output(compiler, "ExpressionTool.effectiveBooleanValue(" + compiler.compileToIterator(exp) + ")"));
        return result.getVariableName();
    }

    public void compilePush(CompilerService compiler, Expression exp) {
        appendAll(compiler, compiler.compileToIterator(exp));
    }

    /** Emit a loop that appends the items of an iterator (a variable) to the outputter */
    static void appendAll(CompilerService compiler, String iterator) {
        String item = "item" + compiler.getUniqueNumber();
        // The iterator text appears twice in the header: for iterator it3 and number 5 the loop
        // reads for (Item item5 = it3.next(); item5 != null; item5 = it3.next()), stopping at the
        // null returned at the end.
        compiler.emit("for (Item " + item + " = " + iterator + ".next(); " + item + " != null; " + item + " = " + iterator + ".next()) {");
        compiler.emit(compiler.getOutputterVariableName() + ".append(" + item + ", 0, 0);");
        compiler.emit("}");
    }
}
