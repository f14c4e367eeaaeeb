package net.sf.saxon.om;

/**
 * Stand-in for the engine interface net.sf.saxon.om.AxisIterator: iterates the nodes of an axis.
 */
public interface AxisIterator extends UnfailingIterator {
}
