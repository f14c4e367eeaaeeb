/*
 * Builds item, iterator and push code for expressions with a single boolean value on top of their
 * effective-boolean-value code.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;

/**
 * An ExpressionCompiler for an expression whose value is one boolean: the other modes are derived from the
 * effective boolean value.
 */

public abstract class ToBooleanCompiler extends ExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression exp) {
        // The boolean goes into a fresh variable named b plus a unique number, declared with type
        // Boolean.TYPE, and that name is wrapped in BooleanValue.get to give one boolean item.
        return "BooleanValue.get(" + compileToEffectiveBooleanValue(compiler, exp,
                new JavaDeclaration(Boolean.TYPE, "b" + compiler.getUniqueNumber())) + ")";
    }

    public String compileToIterator(CompilerService compiler, Expression exp) {
        // Always a one-item sequence.
        return "SingletonIterator.makeIterator(" + compileToItem(compiler, exp) + ")";
    }

    public void compilePush(CompilerService compiler, Expression exp) {
        compiler.emit(compiler.getOutputterVariableName() + ".append(" + compileToItem(compiler, exp) + ", 0, 0);");
    }
}
