package com.welromex.extra;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.GeneralVariable;
import net.sf.saxon.instruct.InstructionDetails;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/**
 * Does the host's part for issue 12: raises an XPathException in a dynamic context whose caller chain holds a
 * function call made while evaluating a global variable, and reports it through each error listener (to stderr).
 */
public class ErrorListenerExample {

    public static void main(String[] args) throws Exception {
        XPathContext top = new XPathContext(new Controller(new Configuration()));

        GeneralVariable var = new GeneralVariable(new StructuredQName("", "", "total"));
        var.setLineNumber(3);
        var.setSystemId("example.xq");
        // newContext makes varContext the child of top, and callContext below it the child of
        // varContext; this parent chain is what a listener walks outward from the error.
        XPathContext varContext = top.newContext();
        varContext.setOriginatingConstructType(185);
        varContext.setOrigin(var);

        UserFunction fn = new UserFunction();
        fn.setFunctionName(new StructuredQName("f", "urn:example", "average"));
        InstructionDetails call = new InstructionDetails();
        // The target property carries the function being called, which is how f:average is tied to
        // this call site.
        call.setProperty("target", fn);
        call.setLineNumber(7);
        call.setSystemId("example.xq");
        XPathContext callContext = varContext.newContext();
        callContext.setOriginatingConstructType(2009);
        callContext.setOrigin(call);

        // The exception is bound to callContext, the innermost context, so the chain starts at the
        // function call and leads out to the variable.
        XPathException err = new XPathException("Decimal division by zero", "FOAR0001", callContext);
        System.err.println("XSLTErrorListener:");
        new XSLTErrorListener().fatalError(err);
        System.err.println("XQueryErrorListener:");
        new XQueryErrorListener().fatalError(err);
    }
}
