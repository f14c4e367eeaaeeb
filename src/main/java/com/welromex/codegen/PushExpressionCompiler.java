/*
 * Gives push-mode compilers an iterator for pull mode. The generated code runs the pushed
 * statements against a fresh child context and then reads back whatever its Collector gathered.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * An ExpressionCompiler for an expression evaluated in push mode: its iterator runs the pushed code against a
 * new context whose receiver collects the items, and the other pull modes are derived from that iterator.
 */

public abstract class PushExpressionCompiler extends SequenceExpressionCompiler {

    public abstract void compilePush(CompilerService compiler, Expression exp);

    public String compileToIterator(CompilerService compiler, Expression exp) {
        int n = compiler.getUniqueNumber();
        // The child context is named c plus a unique number (for number 4 this gives c4 here and
        // out4 below) and is made from whatever context variable is current.
        String context = compiler.declare(XPathContext.class, "c" + n, compiler.getContextVariableName() + ".newContext()", true);
        String collector = compiler.declare(CompiledExpression.Collector.class, "out" + n, "new Collector(" + context + ")", true);
        // The push and pop must bracket compilePush, so the pushed code refers to the new context
        // and the code after it returns to the caller's.
        compiler.pushContextVariable(context);
        compilePush(compiler, exp);
        compiler.popContextVariable();
        // The iterator is only read after the pushed statements have been emitted above the point
        // where this expression is used.
        return collector + ".iterate()";
    }
}
