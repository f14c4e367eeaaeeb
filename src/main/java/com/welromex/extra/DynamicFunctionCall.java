/*
 * Calls a function item dynamically: the first argument supplies the function and the remaining
 * arguments are its parameters.
 */
package com.welromex.extra;

import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

/**
 * The function call(f, args...): invokes the function item f with the remaining arguments.
 */
public class DynamicFunctionCall extends SystemFunction {

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The number of remaining arguments sets the required arity, so call(f, 1, 2) needs a
        // two-argument f or fails with XPTY0004.
        FirstClassFunction f = FirstClassFunction.getFunction(argument[0], argument.length - 1, context);
        ValueRepresentation[] args = new ValueRepresentation[argument.length - 1];
        for (int i = 0; i < args.length; i++) {
            // Each argument is fully evaluated before the call.
            args[i] = ExpressionTool.eagerEvaluate(argument[i + 1], context);
        }
        return Value.asIterator(f.invoke(args, context));
    }
}
