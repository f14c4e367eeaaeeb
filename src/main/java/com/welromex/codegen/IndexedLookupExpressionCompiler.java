/*
 * Generates Java that yields true when the indexed base value holds at least one item whose
 * atomized value matches a value of the lookup expression. The lookup goes through findItems with
 * the expression's own atomic comparer.
 */
package com.welromex.codegen;

import com.welromex.extra.IndexedLookupExpression;
import com.welromex.extra.IndexedValue;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.om.SequenceIterator;

/**
 * An ExpressionCompiler to compile an IndexedLookupExpression.
 */

public class IndexedLookupExpressionCompiler extends ToBooleanCompiler {

    /**
     * Compile the expression
     */

    public String compileToEffectiveBooleanValue(
            CompilerService compiler,
            Expression expr,
            ReturnAction result)
    {
        IndexedLookupExpression exp = (IndexedLookupExpression)expr;
        String baseVar = compiler.compileToValueRepresentation(exp.getBaseExpression());
        int n = compiler.getUniqueNumber();
        String useVar = "use" + n;
        // The use iterable atomizes the context item itself, so each indexed item is keyed by its
        // own typed value. It is built once, when the generated instance is initialized.
        compiler.emitInstanceVariable(SequenceIterable.class, useVar,
                "new Atomizer(new ContextItemExpression(), config)", false, false, null, null);
        String contextVar = compiler.getContextVariableName();

        Expression searchExp = exp.getLookupExpression();
        String searchVar = compiler.compileToIterator(searchExp);
        String resultVar = "s" + n;
        // The conversion flag is fixed at true here rather than taken from a comparison.
        compiler.declare(SequenceIterator.class, resultVar, compiler.cast(baseVar, IndexedValue.class) + ".findItems(" + useVar + ", " + searchVar +
                ", " + true + ", " + compiler.compileAtomicComparer(exp.getAtomicComparer()) + ", " + contextVar + ")", true);
        // Only the first match is fetched: any non-null item makes the result true, and an empty
        // result makes it false.
        compiler.emit(result.output(compiler, resultVar + ".next() != null"));
        return result.getVariableName();
    }
}
