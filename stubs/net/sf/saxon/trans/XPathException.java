package net.sf.saxon.trans;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.expr.XPathContext;

/**
 * Stand-in for the engine class net.sf.saxon.trans.XPathException: a checked error with an optional error code,
 * dynamic context and locator.
 */
public class XPathException extends TransformerException {

    private String errorCodeNamespace;
    private String errorCodeLocalPart;
    private transient XPathContext context;
    private boolean reported;

    public XPathException(String message) {
        super(message);
    }

    public XPathException(Throwable cause) {
        super(cause);
    }

    public XPathException(String message, Throwable cause) {
        super(message, cause);
    }

    public XPathException(String message, SourceLocator locator) {
        super(message, locator);
    }

    public XPathException(String message, String errorCode, XPathContext context) {
        super(message);
        setErrorCode(errorCode);
        this.context = context;
    }

    /** Set the error code as a local name in the standard error namespace, or a Clark name {uri}local. */
    public void setErrorCode(String code) {
        if (code == null) {
            errorCodeNamespace = null;
            errorCodeLocalPart = null;
        } else if (code.startsWith("{")) {
            int close = code.indexOf('}');
            errorCodeNamespace = code.substring(1, close);
            errorCodeLocalPart = code.substring(close + 1);
        } else {
            errorCodeNamespace = "http://www.w3.org/2005/xqt-errors";
            errorCodeLocalPart = code;
        }
    }

    public String getErrorCodeLocalPart() {
        return errorCodeLocalPart;
    }

    public String getErrorCodeNamespace() {
        return errorCodeNamespace;
    }

    public void setXPathContext(XPathContext context) {
        this.context = context;
    }

    public XPathContext getXPathContext() {
        return context;
    }

    public void setHasBeenReported() {
        reported = true;
    }

    public boolean hasBeenReported() {
        return reported;
    }
}
