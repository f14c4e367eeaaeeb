/*
 * Holds the XPath text of a constraint's selector, the namespace bindings that give its prefixes
 * meaning and, once it is set, a Selection for it. The text is fixed when the object is made; the
 * other two are set afterwards.
 */
package com.welromex.schema;

import java.io.Serializable;

import net.sf.saxon.om.NamespaceResolver;

/**
 * The selector of an identity constraint: an XPath expression choosing the nodes, relative to the element declaration, whose fields form a key.
 */

public class IdentitySelector implements Serializable {

    private String xpath;
    /**
     * Null until setSelection is called.
     */
    private Selection selection;
    private NamespaceResolver namespaceContext;

    public IdentitySelector(String xpath) {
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
