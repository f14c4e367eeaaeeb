package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Value;

/**
 * An ExpressionCompiler to compile a literal. A special case is an empty sequence,
 * which always has a null value.
 */

public class LiteralCompiler extends ExpressionCompiler {

    private ValueCompiler valueCompiler;

    public LiteralCompiler(ValueCompiler valueCompiler) {
        this.valueCompiler = valueCompiler;

    }

    /**
     * Compile the expression for push mode
     */

    public void compilePush(CompilerService compiler, Expression exp) {
        valueCompiler.compilePush(compiler, ((Literal)exp).getValue());
    }

    /**
     * Compile the expression
     */

    public String compileToItem(
            CompilerService compiler,
            Expression exp)
    {
        try {
            // Reducing lets a one-item sequence be recognised as a plain atomic value.
            Value v = ((Literal)exp).getValue().reduce();
            // Per the class contract, an empty sequence is compiled as the Java literal null.
            if (v instanceof EmptySequence) {
                return "null";
            } else if (v instanceof AtomicValue) {
                return valueCompiler.compileToItem(compiler, (AtomicValue)v);
            }

        } catch (Exception err) {
           // fall through
        }
        throw new UnsupportedOperationException("compileToItem called on non-atomic value");
    }

    /**
     * Compile the expression to produce an iterator
     */

    public String compileToIterator(
            CompilerService compiler,
            Expression exp)
    {
        return valueCompiler.compileToIterator(compiler, ((Literal)exp).getValue());
    }

    /**
     * Compile the expression to produce an effective boolean value
     */

    public String compileToEffectiveBooleanValue(
            CompilerService compiler,
            Expression exp,
            ReturnAction result)
    {
        return valueCompiler.compileToEffectiveBooleanValue(compiler, ((Literal)exp).getValue(), result);
    }

    /**
     * Compile the expression to produce a CharSequence
     */

    public String compileToCharSequence(CompilerService compiler, Expression exp) {
        if (Literal.isEmptySequence(exp)) {
            // An empty literal becomes an empty Java string literal.
            return "\"\"";
        } else {
            // This assumes the literal is a single atomic value. Any other value fails the cast.
            return CompilerService.javaEscape(((AtomicValue)((Literal)exp).getValue()).getStringValue());
        }
    }
}
