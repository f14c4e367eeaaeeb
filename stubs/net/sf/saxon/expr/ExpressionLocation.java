/*
 * A source position of system id and line, fixed at construction, where Saxon's ExpressionLocation
 * also has setters.
 */
package net.sf.saxon.expr;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.SaxonLocator;

/**
 * Stand-in for the engine class net.sf.saxon.expr.ExpressionLocation: a fixed location (system id and line).
 */
public class ExpressionLocation implements SaxonLocator {

    private final String systemId;
    private final int lineNumber;

    public ExpressionLocation(String systemId, int lineNumber) {
        this.systemId = systemId;
        this.lineNumber = lineNumber;
    }

    /** @return the location that the provider gives for the location id (the provider may be null) */
    public static SaxonLocator getSourceLocator(long locationId, LocationProvider provider) {
        return provider == null ? new ExpressionLocation(null, -1)
                : new ExpressionLocation(provider.getSystemId((int)locationId), provider.getLineNumber((int)locationId));
    }

    public String getSystemId() {
        return systemId;
    }

    public String getPublicId() {
        return null;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return -1;
    }
}
