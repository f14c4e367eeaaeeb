/*
 * Wraps a built document tree and exposes its document node, its root element as an XSDSchema, and
 * that element's target namespace. getXSDSchema casts the document element, so a root of any other
 * class raises ClassCastException.
 */
package com.welromex.sdoc;

import net.sf.saxon.tree.DocumentImpl;

/**
 * A schema document that has been read and built as a tree of SchemaElement nodes.
 */

public class SchemaDocument {

    private DocumentImpl doc;

    public SchemaDocument(DocumentImpl doc) {
        this.doc = doc;
    }

    /**
     * Get the document node of the tree
     */

    public DocumentImpl getDocument() {
        return doc;
    }

    /**
     * Get the xs:schema element (checked by SchemaReader to be the document element)
     */

    public XSDSchema getXSDSchema() {
        return (XSDSchema)doc.getDocumentElement();
    }

    /**
     * Get the target namespace of the schema document ("" if none)
     */

    public String getTargetNamespace() {
        return getXSDSchema().getTargetNamespace();
    }
}
