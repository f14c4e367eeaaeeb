package net.sf.saxon.event;

/**
 * Stand-in for the engine interface net.sf.saxon.event.LocationProvider: maps the location ids passed with
 * Receiver events to a system id and line number.
 */
public interface LocationProvider {

    String getSystemId(int locationId);

    int getLineNumber(int locationId);
}
