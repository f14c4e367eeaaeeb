package net.sf.saxon;

import java.io.PrintStream;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.StandardErrorListener: writes warnings and errors, with their
 * location, to errorOutput (System.err by default). It never throws: the caller decides what follows.
 */
public class StandardErrorListener implements ErrorListener {

    protected PrintStream errorOutput = System.err;

    /** Always 1: recover from recoverable errors with a warning (0 would be silent, 2 fatal). */
    public int getRecoveryPolicy() {
        // Fixed at 1 in this stub, while Saxon's StandardErrorListener returns the policy stored
        // by setRecoveryPolicy. That setting starts at the same value.
        return 1;
    }

    /** A new listener of the same kind for the given host language. */
    public StandardErrorListener makeAnother(int hostLanguage) {
        return new StandardErrorListener();
    }

    public void warning(TransformerException exception) throws TransformerException {
        errorOutput.println("Warning: " + message(exception));
    }

    public void error(TransformerException exception) throws TransformerException {
        errorOutput.println("Recoverable error " + message(exception));
    }

    public void fatalError(TransformerException exception) throws TransformerException {
        if (!(exception instanceof XPathException && ((XPathException)exception).hasBeenReported())) {
            errorOutput.println("Error " + message(exception));
        }
    }

    /** "at line N of URI:" (as far as known), then the message and the error code if any. */
    private static String message(TransformerException e) {
        SourceLocator loc = e.getLocator();
        StringBuilder sb = new StringBuilder();
        if (loc != null && loc.getLineNumber() != -1) {
            sb.append("at line ").append(loc.getLineNumber());
            if (loc.getSystemId() != null) {
                sb.append(" of ").append(loc.getSystemId());
            }
            sb.append(":\n  ");
        }
        String code = e instanceof XPathException ? ((XPathException)e).getErrorCodeLocalPart() : null;
        if (code != null) {
            sb.append(code).append(": ");
        }
        String msg = e.getMessage();
        if (msg == null && e.getException() != null) {
            msg = e.getException().toString();
        }
        return sb.append(msg).toString();
    }
}
