package net.sf.saxon.om;

/**
 * Stand-in for the engine interface net.sf.saxon.om.ValueRepresentation: anything that can be the value of a
 * variable (a Value or a NodeInfo).
 */
public interface ValueRepresentation {

    ValueRepresentation[] EMPTY_VALUE_ARRAY = new ValueRepresentation[0];
}
