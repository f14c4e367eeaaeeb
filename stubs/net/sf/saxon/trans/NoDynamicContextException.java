package net.sf.saxon.trans;

/**
 * Stand-in for the engine class net.sf.saxon.trans.NoDynamicContextException: raised when an operation needs the
 * dynamic context and none is available.
 */
public class NoDynamicContextException extends XPathException {

    public NoDynamicContextException(String message) {
        super(message);
    }
}
