package net.sf.saxon.om;

/**
 * Stand-in for the engine class net.sf.saxon.om.QNameException: a string is not a valid lexical QName.
 */
public class QNameException extends Exception {

    public QNameException(String message) {
        super(message);
    }
}
