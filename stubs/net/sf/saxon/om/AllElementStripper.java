package net.sf.saxon.om;

import net.sf.saxon.event.Stripper;

/**
 * Stand-in for the engine class net.sf.saxon.om.AllElementStripper: a Stripper that removes whitespace-only text
 * from every element.
 */
public class AllElementStripper extends Stripper {
}
