package net.sf.saxon.tree;

import java.util.Arrays;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.AttributeCollectionImpl;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * Stand-in for the engine class net.sf.saxon.tree.TreeBuilder: builds a linked tree from Receiver events. Element
 * nodes come from the NodeFactory. A tree may be rooted at a document node or, without startDocument, at an element
 * (or other) node. After close() the builder can be opened again for the next tree.
 */
public class TreeBuilder extends SequenceReceiver {

    private static final NodeFactory DEFAULT_FACTORY = new NodeFactory() {
        public ElementImpl makeElementNode(NodeInfo parent, int nameCode, AttributeCollectionImpl attlist,
                                           int[] namespaces, int namespacesUsed, LocationProvider locator,
                                           int locationId, int sequence) {
            ElementImpl e = new ElementWithAttributes();
            e.setNamespaceDeclarations(namespaces, namespacesUsed);
            e.initialise(nameCode, attlist, parent, locator == null ? null : locator.getSystemId(locationId),
                    locator == null ? -1 : locator.getLineNumber(locationId), sequence);
            return e;
        }
    };

    private NodeFactory nodeFactory = DEFAULT_FACTORY;
    private boolean lineNumbering;
    private NodeImpl currentRoot;
    private NodeImpl currentNode;
    private int sequence;

    private int pendingNameCode = -1;
    private int pendingTypeCode;
    private int pendingLocationId;
    private AttributeCollectionImpl pendingAttributes;
    private int[] pendingNamespaces = new int[8];
    private int pendingNamespaceCount;

    public void setNodeFactory(NodeFactory factory) {
        nodeFactory = factory;
    }

    /** Whether the NodeFactory is given the pipeline's LocationProvider (for line numbers and system ids). */
    public void setLineNumbering(boolean lineNumbering) {
        this.lineNumbering = lineNumbering;
    }

    /** The root of the tree built (or being built) since the last open(). */
    public NodeInfo getCurrentRoot() {
        return currentRoot;
    }

    public void open() {
        currentRoot = null;
        currentNode = null;
    }

    private void addNode(NodeImpl node) {
        if (currentNode == null) {
            node.rootConfig = getConfiguration();
            if (currentRoot == null) {
                currentRoot = node;
            }
        } else {
            currentNode.addChild(node);
        }
    }

    public void startDocument(int properties) {
        DocumentImpl doc = new DocumentImpl();
        doc.setSystemId(systemId);
        addNode(doc);
        currentNode = doc;
    }

    public void endDocument() {
        currentNode = currentNode.parent;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) {
        pendingNameCode = nameCode;
        pendingTypeCode = typeCode;
        pendingLocationId = locationId;
        pendingAttributes = new AttributeCollectionImpl(getNamePool());
        pendingNamespaceCount = 0;
    }

    public void namespace(int namespaceCode, int properties) {
        if (pendingNamespaceCount == pendingNamespaces.length) {
            pendingNamespaces = Arrays.copyOf(pendingNamespaces, pendingNamespaceCount * 2);
        }
        pendingNamespaces[pendingNamespaceCount++] = namespaceCode;
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) {
        if (pendingNameCode != -1) {
            pendingAttributes.addAttribute(nameCode, typeCode, value.toString(), locationId, properties);
        } else {
            addNode(new AttributeImpl(null, nameCode, typeCode, value.toString()));
        }
    }

    public void startContent() {
        LocationProvider locator = lineNumbering ? getPipelineConfiguration().getLocationProvider() : null;
        ElementImpl e = nodeFactory.makeElementNode(currentNode, pendingNameCode, pendingAttributes,
                pendingNamespaces, pendingNamespaceCount, locator, pendingLocationId, sequence++);
        e.setTypeAnnotation(pendingTypeCode);
        if (e.getSystemId() == null) {
            e.setSystemId(systemId);
        }
        pendingNameCode = -1;
        addNode(e);
        currentNode = e;
    }

    public void endElement() {
        currentNode = currentNode.parent;
    }

    public void characters(CharSequence chars, int locationId, int properties) {
        if (chars.length() == 0) {
            return;
        }
        if (currentNode != null && currentNode.children != null && !currentNode.children.isEmpty()) {
            Object last = currentNode.children.get(currentNode.children.size() - 1);
            if (last instanceof TextImpl && ((TextImpl)last).getNodeKind() == Type.TEXT) {
                ((TextImpl)last).content += chars;
                return;
            }
        }
        addNode(new TextImpl(Type.TEXT, -1, chars.toString()));
    }

    public void processingInstruction(String name, CharSequence data, int locationId, int properties) {
        // Processing instructions and comments (see comment below) are both made as TextImpl nodes
        // in this stub and are told apart only by node kind. Saxon's linked tree uses its own
        // ProcInstImpl and CommentImpl classes for them.
        addNode(new TextImpl(Type.PROCESSING_INSTRUCTION, getNamePool().allocate("", "", name), data.toString()));
    }

    public void comment(CharSequence content, int locationId, int properties) {
        addNode(new TextImpl(Type.COMMENT, -1, content.toString()));
    }

    public void close() {
    }
}
