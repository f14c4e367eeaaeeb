package net.sf.saxon.type;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerConfigurationException;

/**
 * Stand-in for the engine class net.sf.saxon.type.SchemaException: an error found in a schema.
 */
public class SchemaException extends TransformerConfigurationException {

    public SchemaException(String message) {
        super(message);
    }

    public SchemaException(String message, SourceLocator locator) {
        super(message, locator);
    }

    /** Wraps another exception, keeping its message. */
    public SchemaException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
