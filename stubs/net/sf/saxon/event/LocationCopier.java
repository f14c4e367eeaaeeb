package net.sf.saxon.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine class net.sf.saxon.event.LocationCopier: used when a tree (rather than a parse) is sent
 * down a pipeline whose location provider it is: the Sender records each node's system id and line number here,
 * and the location ids of the events index these records.
 */
public class LocationCopier extends ProxyReceiver implements LocationProvider {

    private final List<String> systemIds = new ArrayList<String>();
    private final List<Integer> lines = new ArrayList<Integer>();

    public LocationCopier(Receiver next) {
        if (next != null) {
            setUnderlyingReceiver(next);
        }
    }

    /** Record a location; returns its location id. */
    public int record(String systemId, int lineNumber) {
        systemIds.add(systemId);
        lines.add(lineNumber);
        return lines.size() - 1;
    }

    public String getSystemId(int locationId) {
        return locationId >= 0 && locationId < lines.size() ? systemIds.get(locationId) : null;
    }

    public int getLineNumber(int locationId) {
        return locationId >= 0 && locationId < lines.size() ? lines.get(locationId) : -1;
    }
}
