package net.sf.saxon.tree;

/**
 * Stand-in for the engine class net.sf.saxon.tree.ElementWithAttributes: the element class of the linked tree that
 * the default NodeFactory makes and that user node classes extend (all element behaviour is in ElementImpl here).
 */
public class ElementWithAttributes extends ElementImpl {
}
