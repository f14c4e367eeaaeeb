/*
 * Reports XQuery warnings and errors through the inherited listener. For errors and fatal errors
 * that carry an XPathContext, it then walks the chain of calling contexts via getCaller until null
 * and prints one line per recognised frame to errorOutput. Each frame's message is chosen by its
 * originating construct type, with names and locations read from the origin's InstructionInfo when
 * it has one. setProduceStackTrace switches the trace off for both error paths; warnings never get
 * one.
 */
package com.welromex.extra;

import java.io.PrintStream;

import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.InstructionInfo;
import net.sf.saxon.trace.InstructionInfoProvider;
import net.sf.saxon.trans.XPathException;

/**
 * Default Error Listener for XQuery: writes messages to the error output, with explanatory stack trace.
 */

public class XQueryErrorListener extends StandardErrorListener {

    /**
     * Starts true, so a new listener prints traces until setProduceStackTrace(false) is called.
     */
    private boolean doStackTrace = true;

    public void setProduceStackTrace(boolean doIt) {
        doStackTrace = doIt;
    }


    public void warning(/*@NotNull*/ TransformerException exception) throws TransformerException {
        super.warning(exception);
    }

    public void error(/*@NotNull*/ TransformerException exception) throws TransformerException {
        // The superclass writes the message first, so the trace lines follow it on the same
        // errorOutput.
        super.error(exception);
        if (exception instanceof XPathException) {
            XPathContext context = ((XPathException)exception).getXPathContext();
            if (context != null && doStackTrace) {
                printStackTrace(errorOutput, context);
            }
        }
    }

    public void fatalError(/*@NotNull*/ TransformerException exception) throws TransformerException {
        super.fatalError(exception);
        if (exception instanceof XPathException) {
            XPathContext context = ((XPathException)exception).getXPathContext();
            if (context != null && doStackTrace) {
                printStackTrace(errorOutput, context);
            }
        }
    }

    public static void printStackTrace(/*@NotNull*/ PrintStream out, /*@NotNull*/ XPathContext context) {
        // The name pool is fetched once from the innermost context, before the loop replaces
        // context with its callers, and is later used to resolve global variable names.
        NamePool pool = context.getNamePool();
        while (context != null) {
            try {
                int construct = context.getOriginatingConstructType();
                Object locator = context.getOrigin();
                // info stays null unless the origin is an InstructionInfoProvider; any exception
                // raised while reading it or casting its properties is handled by the catch below.
                InstructionInfo info = null;
                if (locator instanceof InstructionInfoProvider) {
                    info = ((InstructionInfoProvider)locator).getInstructionInfo();
                }

                if (construct == 2000) {
                    // called from an external application
                    out.println("    Called from external application");
                } else if (construct == 2009) {
                    // function call: report the name of the target
                    UserFunction function = (UserFunction)info.getProperty("target");
                    String fname = function.getFunctionName().getDisplayName();
                    out.println("    In function " + fname + " called from line " +
                                    info.getLineNumber() + " in " + info.getSystemId());
                } else if (construct == 185) {
                    // global variable
                    StructuredQName var = info.getObjectName(pool);
                    String vname = (var==null ? "" : var.getDisplayName());
                    out.println("    In evaluation of global variable " + vname + " at line " + info.getLineNumber() +
                                " of " + info.getSystemId());
                } else if (construct == 2024) {
                    out.println("    In predicate of filter expression");
                } else if (construct == 2025) {
                    out.println("    In step of path expression");
                } else if (construct == 2061) {
                    out.println("    In evaluation of sort key");
                }
                // Construct types matching no branch print nothing, but the walk still moves to
                // the caller.
                context = context.getCaller();
            } catch (Exception err) {
                out.println("    In unidentified location");
                context = context.getCaller();
            }
        }
    }

    /**
     * Make a clean copy of this ErrorListener.
     * @param hostLanguage used to select host language: Configuration.XQUERY selects XQuery, anything else XSLT
     */

    /*@NotNull*/
    public StandardErrorListener makeAnother(int hostLanguage) {
        // Only Configuration.XQUERY yields an XQueryErrorListener; the returned listener is newly
        // constructed, so it does not carry over this one's stack trace setting.
        if (hostLanguage == Configuration.XQUERY) {
            return new XQueryErrorListener();
        } else {
            return new XSLTErrorListener();
        }
    }
}
