package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * An ExpressionCompiler for an expression evaluated in push mode: the pull modes run the pushed code against a
 * new context whose receiver collects the items.
 */

public abstract class PushExpressionCompiler extends ExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression exp) {
        int n = compiler.getUniqueNumber();
        String context = compiler.declare(XPathContext.class, "c" + n, compiler.getContextVariableName() + ".newContext()", true);
        String collector = compiler.declare(CompiledExpression.Collector.class, "out" + n, "new Collector(" + context + ")", true);
        compiler.pushContextVariable(context);
        compilePush(compiler, exp);
        compiler.popContextVariable();
        return collector + ".iterate()";
    }

    public String compileToItem(CompilerService compiler, Expression exp) {
        return compiler.compileToIterator(exp) + ".next()";
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction result) {
        compiler.emit(result.output(compiler, "ExpressionTool.effectiveBooleanValue(" + compiler.compileToIterator(exp) + ")"));
        return result.getVariableName();
    }
}
