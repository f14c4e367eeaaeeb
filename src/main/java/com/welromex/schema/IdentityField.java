/*
 * Holds the XPath text of one field of an identity constraint, the namespace bindings needed to
 * read its prefixes and, once it is set, a Selection for it. The text is fixed at construction;
 * the selection and the resolver are filled in later.
 */
package com.welromex.schema;

import java.io.Serializable;

import net.sf.saxon.om.NamespaceResolver;

/**
 * A field of an identity constraint: an XPath expression selecting the value of a key, relative to a node chosen by the selector.
 */

public class IdentityField implements Serializable {

    private String xpath;
    /**
     * Null until setSelection is called.
     */
    private Selection selection;
    private NamespaceResolver namespaceContext;

    public IdentityField(String xpath) {
        this.xpath = xpath;
    }

    public String getXPath() {
        return xpath;
    }

    public Selection getSelection() {
        return selection;
    }

    public void setSelection(Selection selection) {
        this.selection = selection;
    }

    /**
     * Get the namespaces in scope for the XPath expression
     */
    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setNamespaceContext(NamespaceResolver namespaceContext) {
        this.namespaceContext = namespaceContext;
    }
}
