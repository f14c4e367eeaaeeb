package com.welromex.validate;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.SaxonLocator;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * This class is a superclass for filters that validate result documents.
 * It holds the error-reporting logic shared by its subclasses.
 */


public class ValidatingFilter extends ProxyReceiver {
    
    /**
     * Set only after a non-fatal report, because every fatal report throws.
     */
    private boolean invalid;   // Have we found any validation errors?
    private String errorCode;  // error code to be used when errors are reported
    private boolean isOutput;  // true if writing final output

    /**
    * Declare whether this is a filter to validate output, in order to control warnings.
    */

    protected void setIsOutput(boolean isOutput) {
        this.isOutput = isOutput;
    }

    /**
     * Ask whether this is a filter to validate output, in order to control warnings.
     */

    protected boolean isOutput() {
        return isOutput;
    }

    /**
     * Set the error code to be used on error messages.
     * @param errorCode the error code
     */

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Get the error code used on error messages.
     * @return the error code
     */

    protected String getErrorCode() {
        return errorCode;
    }

    /**
     * Record whether invalid nodes have been found.
     */

    protected void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * Ask whether invalid nodes have been found
     */

    protected boolean isInvalid() {
        return invalid;
    }

    /**
     * Report a validation error detected at compile time or during streamed validation. At this
     * stage the error is a fatal error if errors are fatal; otherwise it is a non-fatal error.
     * The ErrorListener can decide whether to recover or not.
     *
     * @throws ValidationException if the ErrorListener decides not to recover from a static error
     * @param err a description of the validation error
     * @param issueComment if true the function is to generate a comment into the result tree containing
     * the message text.
     * @param locationId identifies the location of the instruction in the original source stylesheet
     * @throws net.sf.saxon.trans.XPathException if the error cannot be recovered from, or if throwing
     * exceptions is the selected recovery policy
     */

    protected void reportValidationError(ValidationException err, boolean issueComment, int locationId) throws XPathException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        SaxonLocator locator = ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider());
        err.setSourceLocator(locator);
        // Replaces any code already on err. It is null when setErrorCode was never called.
        err.setErrorCode(errorCode);
        ErrorListener listener = pipe.getErrorListener();
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            // Fatal unless this filter writes final output and validation warnings are enabled.
            // The fatal path always throws, even when the listener returns normally.
            if (!isOutput || !pipe.getConfiguration().isValidationWarnings()) {
                listener.fatalError(err);
                err.setHasBeenReported();
                // ValidationException is a TransformerException, so this is caught below and
                // rethrown unchanged.
                throw err;
            } else {
                listener.error(err);
            }
        } catch (TransformerException e) {
            err.setHasBeenReported();
            if (e instanceof ValidationException) {
                throw (ValidationException)e;
            }
            if (e.getException() instanceof ValidationException) {
                throw (ValidationException)e.getException();
            }
            throw new ValidationException(e);
        }
        // Reached only on the warning path, so the marker comment appears only when validation
        // errors are not fatal.
        invalid = true;
        if (issueComment) {
            // The message goes into the result tree as a comment, surrounded by newlines so it
            // stands on its own lines.
            comment("\nVALIDATION ERROR: " + err.getMessage() + '\n', locationId, 0);
        }
    }

}
