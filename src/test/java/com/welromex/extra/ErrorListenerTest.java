/*
 * Builds an XPathException whose context chain runs from a function call, through the evaluation
 * of a global variable, to a call-template. It checks the text that the XSLT and XQuery listeners
 * print for that error. Both listeners print to one buffer through anonymous subclasses that set
 * errorOutput, and report returns the whole buffer. The expected traces walk the chain from the
 * innermost context outward and end with the line for the context that has no origin.
 */
package com.welromex.extra;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.CallTemplate;
import net.sf.saxon.instruct.GeneralVariable;
import net.sf.saxon.instruct.InstructionDetails;
import net.sf.saxon.instruct.Template;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/**
 * The stack traces the XSLT and XQuery error listeners print from the caller chain of an error's context.
 */
public class ErrorListenerTest {

    /**
     * The buffer is never reset within a test, so a second report also returns the output of the
     * first.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /** An error raised in a function called while evaluating a global variable, called from the application */
    private static XPathException error() {
        // This outermost context has no origin; its frame prints as "Called from external
        // application".
        XPathContext top = new XPathContext(new Controller(new Configuration()));
        GeneralVariable var = new GeneralVariable(new StructuredQName("", "", "total"));
        var.setLineNumber(3);
        var.setSystemId("test.xsl");
        CallTemplate callTemplate = new CallTemplate(new Template(new StructuredQName("", "", "main")));
        callTemplate.setLineNumber(1);
        callTemplate.setSystemId("test.xsl");
        // Each newContext adds a frame. Its construct type chooses how the listener words the
        // frame, and its origin supplies the name, line and system id.
        top = top.newContext();
        top.setOriginatingConstructType(133);
        top.setOrigin(callTemplate);
        XPathContext varContext = top.newContext();
        varContext.setOriginatingConstructType(185);
        varContext.setOrigin(var);
        UserFunction fn = new UserFunction();
        fn.setFunctionName(new StructuredQName("f", "urn:f", "square"));
        InstructionDetails call = new InstructionDetails();
        // The "target" property carries the called function, whose name f:square appears in the
        // first trace line.
        call.setProperty("target", fn);
        call.setLineNumber(12);
        call.setSystemId("test.xsl");
        XPathContext callContext = varContext.newContext();
        callContext.setOriginatingConstructType(2009);
        callContext.setOrigin(call);
        // callContext is the innermost frame, and the listener walks outward from it.
        return new XPathException("Division by zero", "FOAR0001", callContext);
    }

    private String report(StandardErrorListener listener) throws Exception {
        listener.fatalError(error());
        // Carriage returns are stripped so the expected strings can use \n on any platform.
        return buffer.toString("UTF-8").replace("\r", "");
    }

    private XSLTErrorListener xslt() {
        // The instance initializer of the anonymous subclass points the listener's errorOutput
        // field at the shared buffer.
        return new XSLTErrorListener() {{
            errorOutput = new PrintStream(buffer);
        }};
    }

    private XQueryErrorListener xquery() {
        return new XQueryErrorListener() {{
            errorOutput = new PrintStream(buffer);
        }};
    }

    @Test
    public void xsltTrace() throws Exception {
        assertEquals("Error FOAR0001: Division by zero\n"
                + "    In function f:square called from line 12 in test.xsl\n"
                + "    In evaluation of variable total at line 3 of test.xsl\n"
                + "    In template main called from line 1 of test.xsl\n"
                + "    Called from external application\n", report(xslt()));
    }

    @Test
    public void xqueryTrace() throws Exception {
        // The XQuery wording says "global variable" and prints no template frame, unlike the XSLT
        // trace.
        assertEquals("Error FOAR0001: Division by zero\n"
                + "    In function f:square called from line 12 in test.xsl\n"
                + "    In evaluation of global variable total at line 3 of test.xsl\n"
                + "    Called from external application\n", report(xquery()));
    }

    @Test
    public void noTraceWhenOff() throws Exception {
        XSLTErrorListener x = xslt();
        x.setProduceStackTrace(false);
        XQueryErrorListener q = xquery();
        q.setProduceStackTrace(false);
        // The first report writes one header into the buffer. The second report returns both, so
        // the expected text is two header lines and no trace lines.
        report(x);
        assertEquals("Error FOAR0001: Division by zero\nError FOAR0001: Division by zero\n", report(q));
    }
}
