package net.sf.saxon.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.Type;

/**
 * Stand-in for the engine class net.sf.saxon.tree.NodeImpl: a node of the linked tree (parent link, child list),
 * with the axes computed on request.
 */
public abstract class NodeImpl implements NodeInfo {

    protected NodeImpl parent;
    /** Children of a document or element, in document order; null for other nodes. */
    protected List children;
    /** Set on the root node of a tree only. */
    Configuration rootConfig;

    void addChild(NodeImpl child) {
        if (children == null) {
            children = new ArrayList();
        }
        child.parent = this;
        children.add(child);
    }

    public NodeInfo getParent() {
        return parent;
    }

    public NodeInfo getRoot() {
        NodeImpl n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n;
    }

    public DocumentInfo getDocumentRoot() {
        NodeInfo root = getRoot();
        return root instanceof DocumentInfo ? (DocumentInfo)root : null;
    }

    public Configuration getConfiguration() {
        return ((NodeImpl)getRoot()).rootConfig;
    }

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    public int getNameCode() {
        return -1;
    }

    public int getFingerprint() {
        int nc = getNameCode();
        return nc == -1 ? -1 : nc & NamePool.FP_MASK;
    }

    public String getLocalPart() {
        int nc = getNameCode();
        return nc == -1 ? "" : getNamePool().getLocalName(nc);
    }

    public String getPrefix() {
        int nc = getNameCode();
        return nc == -1 ? "" : getNamePool().getPrefix(nc);
    }

    public String getDisplayName() {
        int nc = getNameCode();
        return nc == -1 ? "" : getNamePool().getDisplayName(nc);
    }

    public int getTypeAnnotation() {
        return -1;
    }

    public String getAttributeValue(int fingerprint) {
        return null;
    }

    public int[] getDeclaredNamespaces(int[] buffer) {
        return new int[0];
    }

    public boolean isSameNodeInfo(NodeInfo other) {
        return this == other;
    }

    public int compareOrder(NodeInfo other) {
        if (isSameNodeInfo(other)) {
            return 0;
        }
        List a = path();
        List b = ((NodeImpl)other).path();
        // In this stub, nodes in separate trees are ordered by the identity hash of their roots.
        // The engine orders them by document number instead.
        if (a.get(0) != b.get(0)) {
            return System.identityHashCode(a.get(0)) < System.identityHashCode(b.get(0)) ? -1 : 1;
        }
        for (int i = 1; i < a.size() && i < b.size(); i++) {
            NodeImpl x = (NodeImpl)a.get(i);
            NodeImpl y = (NodeImpl)b.get(i);
            if (!x.isSameNodeInfo(y)) {
                return x.siblingPosition() < y.siblingPosition() ? -1 : 1;
            }
        }
        return a.size() < b.size() ? -1 : 1;
    }

    /** The nodes from the root down to this one. */
    private List path() {
        List p = new ArrayList();
        for (NodeImpl n = this; n != null; n = n.parent) {
            p.add(0, n);
        }
        return p;
    }

    /** Position among the parent's children; attributes come first (negative). */
    int siblingPosition() {
        return siblings().indexOf(this);
    }

    public String getStringValue() {
        StringBuilder sb = new StringBuilder();
        AxisIterator texts = iterateAxis(Axis.DESCENDANT);
        for (NodeInfo n; (n = (NodeInfo)texts.next()) != null; ) {
            if (n.getNodeKind() == Type.TEXT) {
                sb.append(n.getStringValueCS());
            }
        }
        return sb.toString();
    }

    public CharSequence getStringValueCS() {
        return getStringValue();
    }

    public String getSystemId() {
        return parent == null ? null : parent.getSystemId();
    }

    public void setSystemId(String systemId) {
    }

    public String getBaseURI() {
        return parent == null ? getSystemId() : parent.getBaseURI();
    }

    public String getPublicId() {
        return null;
    }

    public int getLineNumber() {
        return parent == null ? -1 : parent.getLineNumber();
    }

    public int getColumnNumber() {
        return -1;
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, null);
    }

    /** The nodes of the axis, in axis order, that match the test (all nodes when the test is null). */
    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        List nodes = new ArrayList();
        List siblings = axisNumber == Axis.FOLLOWING_SIBLING || axisNumber == Axis.PRECEDING_SIBLING
                ? siblings() : Collections.EMPTY_LIST;
        int pos = siblings.indexOf(this);
        switch (axisNumber) {
            case Axis.ANCESTOR_OR_SELF:
                nodes.add(this);
                // fall through
            case Axis.ANCESTOR:
                for (NodeImpl n = parent; n != null; n = n.parent) {
                    nodes.add(n);
                }
                break;
            case Axis.ATTRIBUTE:
                addAttributes(nodes);
                break;
            case Axis.CHILD:
                if (children != null) {
                    nodes.addAll(children);
                }
                break;
            case Axis.DESCENDANT_OR_SELF:
                nodes.add(this);
                // fall through
            case Axis.DESCENDANT:
                addDescendants(nodes);
                break;
            case Axis.FOLLOWING:
                for (NodeImpl n = this; n.parent != null; n = n.parent) {
                    List sibs = n.siblings();
                    for (int i = sibs.indexOf(n) + 1; i < sibs.size(); i++) {
                        NodeImpl s = (NodeImpl)sibs.get(i);
                        nodes.add(s);
                        s.addDescendants(nodes);
                    }
                }
                break;
            case Axis.FOLLOWING_SIBLING:
                if (pos >= 0) {
                    nodes.addAll(siblings.subList(pos + 1, siblings.size()));
                }
                break;
            case Axis.PARENT:
                if (parent != null) {
                    nodes.add(parent);
                }
                break;
            case Axis.PRECEDING:
            case Axis.PRECEDING_OR_ANCESTOR:
                for (NodeImpl n = this; n.parent != null; n = n.parent) {
                    List sibs = n.siblings();
                    for (int i = sibs.indexOf(n) - 1; i >= 0; i--) {
                        NodeImpl s = (NodeImpl)sibs.get(i);
                        List sub = new ArrayList();
                        sub.add(s);
                        s.addDescendants(sub);
                        Collections.reverse(sub);
                        nodes.addAll(sub);
                    }
                    if (axisNumber == Axis.PRECEDING_OR_ANCESTOR) {
                        nodes.add(n.parent);
                    }
                }
                break;
            case Axis.PRECEDING_SIBLING:
                for (int i = pos - 1; i >= 0; i--) {
                    nodes.add(siblings.get(i));
                }
                break;
            case Axis.SELF:
                nodes.add(this);
                break;
            // Any axis not handled above, including the namespace axis, gives an empty iterator in
            // this stub. The engine returns the element's in-scope namespace nodes on the
            // namespace axis.
            default:
                break;
        }
        if (nodeTest != null) {
            for (Iterator it = nodes.iterator(); it.hasNext(); ) {
                NodeInfo n = (NodeInfo)it.next();
                if (!nodeTest.matches(n.getNodeKind(), n.getNameCode(), n.getTypeAnnotation())) {
                    it.remove();
                }
            }
        }
        return new ListIterator(nodes);
    }

    /** The list holding this node and its siblings (empty for an attribute or a root). */
    List siblings() {
        return parent == null || parent.children == null ? Collections.EMPTY_LIST : parent.children;
    }

    void addAttributes(List nodes) {
    }

    private void addDescendants(List nodes) {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                NodeImpl c = (NodeImpl)children.get(i);
                nodes.add(c);
                c.addDescendants(nodes);
            }
        }
    }
}
