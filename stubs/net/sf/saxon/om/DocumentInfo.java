package net.sf.saxon.om;

/**
 * Stand-in for the engine interface net.sf.saxon.om.DocumentInfo: a document node.
 */
public interface DocumentInfo extends NodeInfo {
}
