package net.sf.saxon.type;

import net.sf.saxon.value.AtomicValue;

/**
 * Stand-in for the engine class net.sf.saxon.type.ValidationFailure: a failed validation or conversion, returned
 * rather than thrown; makeException turns it into a ValidationException.
 */
public class ValidationFailure implements ConversionResult {

    private final String message;
    private int schemaPart = -1;
    private String constraintName;
    private String clause;

    public ValidationFailure(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setConstraintReference(int schemaPart, String constraintName, String clause) {
        this.schemaPart = schemaPart;
        this.constraintName = constraintName;
        this.clause = clause;
    }

    /**
     * Copies only the message and the constraint reference, unlike Saxon, whose ValidationFailure
     * also passes on an error code and location.
     */
    public ValidationException makeException() {
        ValidationException e = new ValidationException(message);
        e.setConstraintReference(schemaPart, constraintName, clause);
        return e;
    }

    public AtomicValue asAtomic() throws ValidationException {
        throw makeException();
    }

    public String toString() {
        return message;
    }
}
