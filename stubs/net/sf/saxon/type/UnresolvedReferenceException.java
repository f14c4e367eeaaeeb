package net.sf.saxon.type;

/**
 * Stand-in for the engine class net.sf.saxon.type.UnresolvedReferenceException: unchecked; thrown when a
 * reference to a schema component cannot be resolved.
 */
public abstract class UnresolvedReferenceException extends RuntimeException {

    protected UnresolvedReferenceException(String message) {
        super(message);
    }
}
