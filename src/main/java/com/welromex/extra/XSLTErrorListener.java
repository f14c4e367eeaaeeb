/*
 * Reports XSLT warnings and errors through the inherited listener. For errors and fatal errors
 * that carry an XPathContext, it prints a trace by walking the context chain through getCaller
 * until null. Each frame's message is chosen by its originating construct type: template,
 * apply-templates, call-template and variable frames read names and locations from the origin
 * object or its InstructionInfo, while other recognised types print a fixed phrase. doStackTrace
 * and, for plain errors, the recovery policy decide whether the trace appears; warnings never get
 * one.
 */
package com.welromex.extra;

import java.io.PrintStream;

import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.ApplyTemplates;
import net.sf.saxon.instruct.CallTemplate;
import net.sf.saxon.instruct.GeneralVariable;
import net.sf.saxon.instruct.Template;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.InstructionInfo;
import net.sf.saxon.trace.InstructionInfoProvider;
import net.sf.saxon.trans.XPathException;

/**
 * Default Error Listener for XSLT: writes messages to the error output, with explanatory stack trace.
 */

public class XSLTErrorListener extends StandardErrorListener {


    /**
     * Starts true and changes only through setProduceStackTrace; both error paths check it before
     * printing a trace.
     */
    private boolean doStackTrace = true;


    /**
     * Make a clean copy of this ErrorListener.
     * @param hostLanguage used to select host language: Configuration.XQUERY selects XQuery, anything else XSLT
     */

    /*@NotNull*/
    public StandardErrorListener makeAnother(int hostLanguage) {
        // Only Configuration.XQUERY selects the XQuery listener; the result is newly constructed,
        // so it starts with traces on whatever this listener's setting is.
        if (hostLanguage == Configuration.XQUERY) {
            return new XQueryErrorListener();
        } else {
            return new XSLTErrorListener();
        }
    }

    public void setProduceStackTrace(boolean doIt) {
        doStackTrace = doIt;
    }

    public void warning(/*@NotNull*/ TransformerException exception) throws TransformerException {
        super.warning(exception);
    }

    public void error(/*@NotNull*/ TransformerException exception) throws TransformerException {
        // The superclass writes the message first, so the trace lines that follow stay next to it
        // on errorOutput.
        super.error(exception);
        if (exception instanceof XPathException) {
            XPathContext context = ((XPathException)exception).getXPathContext();
            // no stack trace when recovering silently (policy 0)
            if (context != null && doStackTrace && getRecoveryPolicy()!=0) {
                printStackTrace(errorOutput, context);
            }
        }
    }

    public void fatalError(/*@NotNull*/ TransformerException exception) throws TransformerException {
        // Fatal errors ignore the recovery policy: the trace depends only on having a context and
        // on doStackTrace.
        super.fatalError(exception);
        if (exception instanceof XPathException) {
            XPathContext context = ((XPathException)exception).getXPathContext();
            if (context != null && doStackTrace) {
                printStackTrace(errorOutput, context);
            }
        }
    }

    public static void printStackTrace(/*@NotNull*/ PrintStream out, /*@NotNull*/ XPathContext context) {
        while (context != null) {
            try {
                int construct = context.getOriginatingConstructType();
                Object locator = context.getOrigin();
                // info stays null unless the origin is an InstructionInfoProvider; the function
                // and template branches read it, and any exception there falls to the outer catch.
                InstructionInfo info = null;
                if (locator instanceof InstructionInfoProvider) {
                    info = ((InstructionInfoProvider)locator).getInstructionInfo();
                }
                if (construct == 2000) {
                    // called from an external application
                    out.println("    Called from external application");
                } else if (construct == 2010) {
                    out.println("    Called from built-in template rule");
                } else if (construct == 2009) {
                    // function call: report the name of the target
                    UserFunction function = (UserFunction)info.getProperty("target");
                    String functionName = function.getFunctionName().getDisplayName();
                    out.println("    In function " + functionName +
                                    " called from line " + info.getLineNumber() + " in " + info.getSystemId());
                } else if (construct == 181) {
                    // xsl:template
                    Template template = (Template)info.getProperty("template");
                    StructuredQName name = template.getTemplateName();
                    // An unnamed template yields an empty string, so the message reads "In
                    // template at line N in ..." with no name; a named one gets a leading space
                    // before its name.
                    String templateName = (name == null ? "" : " " + name.getDisplayName());
                    // A line number of -1 is reported as a simplified stylesheet, identified by
                    // system id alone.
                    if (info.getLineNumber() == -1) {
                        out.println("    In simplified stylesheet " + info.getSystemId());
                    } else {
                        out.println("    In template" + templateName + " at line " + info.getLineNumber() + " in " + info.getSystemId());
                    }
                } else if (construct == 130) {
                    // call to xsl:apply-templates
                    ApplyTemplates loc = (ApplyTemplates)locator;
                    // Here the origin itself is cast to ApplyTemplates and supplies the line and
                    // system id; info is not consulted.
                    out.println("    Applied from line " + loc.getLineNumber() +
                             " of " + loc.getSystemId());

                } else if (construct == 133) {
                    // call to xsl:call-template
                    CallTemplate loc = (CallTemplate)locator;
                    try {
                        // Resolving the target template needs the context and can throw
                        // XPathException; that is caught locally so only this frame reports an
                        // unknown template.
                        Template template = loc.getTargetTemplate(context);
                        out.println("    In template " + template.getTemplateName().getDisplayName() +
                                    " called from line " + loc.getLineNumber() +
                                    " of " + loc.getSystemId());
                    } catch (XPathException err) {
                        out.println("    In unknown template");
                    }
                } else if (construct == 185) {
                    // variable
                    GeneralVariable var = (GeneralVariable)locator;
                    // Name, line and system id all come from the GeneralVariable origin rather
                    // than from info.
                    String vname = var.getVariableQName().getDisplayName();
                    out.println("    In evaluation of variable " + vname + " at line " + var.getLineNumber() +
                                " of " + var.getSystemId());

                } else if (construct == 2024) {
                    out.println("    In predicate of filter expression");
                } else if (construct == 2025) {
                    out.println("    In step of path expression");
                } else if (construct == 2061) {
                    out.println("    In evaluation of sort key");
                } else if (construct == 2062) {
                    out.println("    In evaluation of grouping key");
                }
                // Unrecognised construct types print nothing for that frame; the walk moves to the
                // caller either way.
                context = context.getCaller();
            } catch (Exception err) {
                // The fallback line appends the exception's string form, so the reason this frame
                // could not be described is visible; the walk then continues with the caller.
                out.println("    In unidentified location (" + err + ')');
                context = context.getCaller();
            }
        }
    }

}
