/*
 * Generates Java that answers an indexed filter by calling findItems on the base variable's value,
 * viewed as an IndexedValue, instead of testing every item. The use expression is compiled into an
 * anonymous SequenceIterable held in an instance field, and the search expression is compiled into
 * an iterator. These are passed with the filter's untyped-conversion flag, its atomic comparer and
 * the current context, and the method returns the name of the iterator variable holding the
 * matches.
 */
package com.welromex.codegen;

import com.welromex.extra.IndexedFilterExpression;
import com.welromex.extra.IndexedValue;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

/**
 * An ExpressionCompiler to compile an IndexedFilterExpression.
 */

public class IndexedFilterExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * Compile the expression
     */

    public String compileToIterator(
            CompilerService compiler,
            Expression expr)
    {
        IndexedFilterExpression exp = (IndexedFilterExpression)expr;
        ComparisonExpression filter = exp.getFilter();
        VariableReference baseRef = exp.getBaseExpression();
        String baseVar = VariableReferenceCompiler.getJavaVariableName(compiler, baseRef);
        // One unique number suffixes the field, item and result names, so several indexed filters
        // in one generated class do not clash.
        int n = compiler.getUniqueNumber();
        String useVar = "use" + n;
        compiler.emitInstanceVariable(SequenceIterable.class, useVar, "null", false, false, null, null);
        String contextVar = compiler.getContextVariableName();

        // create a SequenceIterable for the values to be indexed

        Expression useExp = exp.getUseExpression();
        // The field starts null and is filled on first execution, so the iterable is built once
        // per instance and then reused.
        compiler.emit("if (" + useVar + " == null) " + useVar + " = new SequenceIterable() {");
        compiler.emit("public SequenceIterator iterate(final XPathContext context) throws XPathException {");
        // The inner context and item variables are pushed before the use expression is compiled,
        // so it refers to the iterate method's own context. Both are popped afterwards so that
        // later code sees the outer ones again.
        compiler.pushContextVariable("context");
        String itemVar = "item" + n;
        compiler.declare(Item.class, itemVar, "context.getContextItem()", true);
        compiler.pushContextItemVariable(itemVar);
        String useIterator = compiler.compileToIterator(useExp);
        compiler.emit("return " + useIterator + ";");
        compiler.popContextItemVariable();
        compiler.popContextVariable();
        compiler.emit("}");
        compiler.emit("};");

        // compile the expression that gets the search-value

        Expression searchExp = exp.getSearchExpression();
        String searchVar = compiler.compileToIterator(searchExp);
        boolean convertUntypedToOther = filter.convertsUntypedToOther();
        String resultVar = "s" + n;
        compiler.declare(SequenceIterator.class, resultVar, compiler.cast(baseVar, IndexedValue.class) + ".findItems(" + useVar + ", " + searchVar +
                ", " + convertUntypedToOther + ", " + compiler.compileAtomicComparer(filter.getAtomicComparer()) + ", " + contextVar + ")", true);
        return resultVar;
    }

}
