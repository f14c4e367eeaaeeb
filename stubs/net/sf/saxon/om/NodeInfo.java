package net.sf.saxon.om;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.NodeTest;

/**
 * Stand-in for the engine interface net.sf.saxon.om.NodeInfo: a node of a tree, navigated by axes. Node kinds are
 * the Type constants (ELEMENT 1, ATTRIBUTE 2, TEXT 3, PROCESSING_INSTRUCTION 7, COMMENT 8, DOCUMENT 9).
 */
public interface NodeInfo extends Source, SourceLocator, Item {

    int getNodeKind();

    /** The name code in the name pool, or -1 for an unnamed node. */
    int getNameCode();

    /** The fingerprint (name code & 0xfffff), or -1 for an unnamed node. */
    int getFingerprint();

    String getLocalPart();

    String getPrefix();

    String getDisplayName();

    /** The type annotation (a type fingerprint); 630 xs:untyped for an unvalidated element, 631 for an attribute. */
    int getTypeAnnotation();

    NodeInfo getParent();

    NodeInfo getRoot();

    /** The document node at the root, or null when the tree is not rooted at a document. */
    DocumentInfo getDocumentRoot();

    AxisIterator iterateAxis(byte axisNumber);

    AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest);

    /** The value of the attribute with the given fingerprint, or null. */
    String getAttributeValue(int fingerprint);

    /** The namespace codes declared on this element (empty for other nodes). */
    int[] getDeclaredNamespaces(int[] buffer);

    boolean isSameNodeInfo(NodeInfo other);

    /** Negative, zero or positive as this node is before, the same as, or after the other in document order
     * (nodes of different trees are in a stable but arbitrary order). */
    int compareOrder(NodeInfo other);

    String getBaseURI();

    Configuration getConfiguration();

    NamePool getNamePool();
}
