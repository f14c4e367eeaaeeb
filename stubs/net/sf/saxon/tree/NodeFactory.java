package net.sf.saxon.tree;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.om.AttributeCollectionImpl;
import net.sf.saxon.om.NodeInfo;

/**
 * Stand-in for the engine interface net.sf.saxon.tree.NodeFactory: lets the TreeBuilder's user choose the class of
 * each element node. The locator is null unless line numbering is on.
 */
public interface NodeFactory {

    ElementImpl makeElementNode(NodeInfo parent, int nameCode, AttributeCollectionImpl attlist, int[] namespaces,
                                int namespacesUsed, LocationProvider locator, int locationId, int sequence);
}
