package com.welromex.codegen;

import net.sf.saxon.expr.Expression;

/**
 * Compiles one class of expression to Java source. Each method emits statements through the CompilerService
 * and returns Java code (often a variable name) for the result.
 */

public abstract class ExpressionCompiler {

    /** Emit code that pushes the result to the outputter */
    public abstract void compilePush(CompilerService compiler, Expression exp);

    /** @return Java code for the result as an Item, null if it is empty */
    public abstract String compileToItem(CompilerService compiler, Expression exp);

    /** @return Java code for a SequenceIterator over the result */
    public abstract String compileToIterator(CompilerService compiler, Expression exp);

    /**
     * Emit code that hands the effective boolean value to the result action
     * @return the name of the variable that holds the value
     */
    public abstract String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction result);
}
