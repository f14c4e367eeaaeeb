package net.sf.saxon.tree;

import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.type.Type;

/**
 * Stand-in for the engine class net.sf.saxon.tree.DocumentImpl: the document node of a linked tree.
 */
public class DocumentImpl extends NodeImpl implements DocumentInfo {

    private String systemId;

    public int getNodeKind() {
        return Type.DOCUMENT;
    }

    /** The outermost element, or null if there is none. */
    public ElementImpl getDocumentElement() {
        for (int i = 0; children != null && i < children.size(); i++) {
            if (children.get(i) instanceof ElementImpl) {
                return (ElementImpl)children.get(i);
            }
        }
        return null;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }
}
