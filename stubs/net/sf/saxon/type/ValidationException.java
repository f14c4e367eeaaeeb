package net.sf.saxon.type;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.type.ValidationException: an instance document is invalid. Carries a
 * reference to the violated constraint (schema part 1 or 2, constraint name, clause number).
 */
public class ValidationException extends XPathException {

    private int schemaPart = -1;
    private String constraintName;
    private String clause;

    public ValidationException(String message) {
        super(message);
    }

    /** Wraps another exception, keeping its message. */
    public ValidationException(Exception cause) {
        super(cause.getMessage(), cause);
    }

    public void setSourceLocator(SourceLocator locator) {
        setLocator(locator);
    }

    public void setConstraintReference(int schemaPart, String constraintName, String clause) {
        this.schemaPart = schemaPart;
        this.constraintName = constraintName;
        this.clause = clause;
    }

    /** Copy the constraint reference of another exception. */
    public void setConstraintReference(ValidationException e) {
        setConstraintReference(e.schemaPart, e.constraintName, e.clause);
    }

    public int getConstraintSchemaPart() {
        return schemaPart;
    }

    public String getConstraintName() {
        return constraintName;
    }

    public String getConstraintClauseNumber() {
        return clause;
    }
}
