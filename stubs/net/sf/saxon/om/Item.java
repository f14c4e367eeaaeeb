package net.sf.saxon.om;

/**
 * Stand-in for the engine interface net.sf.saxon.om.Item: a node or an atomic value.
 */
public interface Item extends ValueRepresentation {

    String getStringValue();

    CharSequence getStringValueCS();
}
