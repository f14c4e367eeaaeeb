package net.sf.saxon.tree;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AttributeCollectionImpl;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * Stand-in for the engine class net.sf.saxon.tree.ElementImpl: an element of the linked tree, with its name, type
 * annotation, system id, line number, attributes and namespace declarations.
 */
public class ElementImpl extends NodeImpl implements NamespaceResolver {

    private static final int XML_BASE = 385;

    private int nameCode;
    private int typeCode = 630;
    private String systemId;
    private int lineNumber = -1;
    private AttributeCollectionImpl attributes;
    private int[] namespaces = new int[0];

    /**
     * Set the element's properties; called by the NodeFactory. The parent is recorded here; the builder adds the
     * element to the parent's children. systemId is the system id of the entity holding the element.
     */
    public void initialise(int nameCode, AttributeCollectionImpl atts, NodeInfo parent, String systemId,
                           int lineNumber, int sequenceNumber) {
        // The sequenceNumber argument is ignored in this stub. The engine's element stores it for
        // document order, whereas here compareOrder works out order by walking the tree.
        this.nameCode = nameCode;
        this.attributes = atts;
        this.parent = (NodeImpl)parent;
        this.systemId = systemId;
        this.lineNumber = lineNumber;
    }

    /** Record the first n namespace codes of the array as declared on this element. */
    public void setNamespaceDeclarations(int[] namespaces, int n) {
        this.namespaces = new int[n];
        System.arraycopy(namespaces, 0, this.namespaces, 0, n);
    }

    void setTypeAnnotation(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getNodeKind() {
        return Type.ELEMENT;
    }

    public int getNameCode() {
        return nameCode;
    }

    public int getTypeAnnotation() {
        return typeCode;
    }

    public String getSystemId() {
        return systemId != null ? systemId : super.getSystemId();
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    /** The xml:base attribute resolved against the parent's base URI, else the parent's base or the system id. */
    public String getBaseURI() {
        String inherited = parent == null || (systemId != null && !systemId.equals(parent.getSystemId()))
                ? getSystemId() : parent.getBaseURI();
        String xmlBase = getAttributeValue(XML_BASE);
        if (xmlBase == null) {
            return inherited;
        }
        try {
            return inherited == null ? xmlBase : new URI(inherited).resolve(xmlBase).toString();
        } catch (Exception e) {
            return xmlBase;
        }
    }

    public AttributeCollection getAttributeList() {
        if (attributes == null) {
            attributes = new AttributeCollectionImpl(getNamePool());
        }
        return attributes;
    }

    public String getAttributeValue(int fingerprint) {
        return attributes == null ? null : attributes.getValueByFingerprint(fingerprint);
    }

    void addAttributes(List nodes) {
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            nodes.add(new AttributeImpl(this, attributes.getNameCode(i), attributes.getTypeAnnotation(i),
                    attributes.getValue(i)));
        }
    }

    public int[] getDeclaredNamespaces(int[] buffer) {
        return namespaces;
    }

    /** The codes of all namespaces in scope (nearest declaration of each prefix; undeclarations left out). */
    public int[] getInScopeNamespaceCodes() {
        NamePool pool = getNamePool();
        List<Integer> codes = new ArrayList<Integer>();
        for (Iterator it = iteratePrefixes(); it.hasNext(); ) {
            String prefix = (String)it.next();
            if (!prefix.equals("xml")) {
                codes.add(pool.allocateNamespaceCode(prefix, getURIForPrefix(prefix, true)));
            }
        }
        int[] result = new int[codes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = codes.get(i);
        }
        return result;
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        return new InscopeNamespaceResolver(this).getURIForPrefix(prefix, useDefault);
    }

    public Iterator iteratePrefixes() {
        return new InscopeNamespaceResolver(this).iteratePrefixes();
    }
}
