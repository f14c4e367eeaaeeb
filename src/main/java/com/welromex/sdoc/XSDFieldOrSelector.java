/*
 * Turns the xpath attribute of a field or selector element into either an IdentityField or an
 * IdentitySelector, never both; the element's fingerprint decides which. The expression is parsed
 * by SelectionParser in an IndependentContext whose namespace resolver holds the element's
 * in-scope namespaces. The same namespace context is stored on the result. Any error leaves both
 * results null.
 */
package com.welromex.sdoc;

import com.welromex.schema.IdentityField;
import com.welromex.schema.IdentitySelector;
import com.welromex.schema.Selection;

import net.sf.saxon.Err;
import net.sf.saxon.instruct.SavedNamespaceContext;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:field and xs:selector elements. The xpath attribute is parsed here, with the
 * namespaces in scope on the element, into the Selection of an IdentityField or IdentitySelector.
 */

public class XSDFieldOrSelector extends AnnotationParent {

    private IdentityField field = null;
    private IdentitySelector selector = null;

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "xpath"};
        allowAttributes(atts, allowed);
        processId();
        String xpath = atts.getValue("", "xpath");
        if (xpath == null) {
            missingAttribute("xpath");
            return;
        }
        // Any fingerprint other than this one is treated as a selector. The flag is also passed to
        // the parser, so fields and selectors are parsed differently.
        boolean isField = getFingerprint() == 598;    // xs:field
        SavedNamespaceContext namespaces = makeNamespaceContext();
        // A fresh context is made for each element, so prefixes in the expression resolve only
        // against this element's namespaces.
        IndependentContext env = new IndependentContext(getConfiguration());
        env.setNamespaceResolver(namespaces);
        Selection selection;
        try {
            selection = new SelectionParser().parseSelector(xpath, env, isField);
        } catch (XPathException err) {
            // The message names the element by its local name, e.g. "Invalid selector expression
            // ...", and adds the parser's message. Nothing is built.
            error("Invalid " + getLocalPart() + " expression " + Err.wrap(xpath, Err.VALUE) + ": " + err.getMessage());
            return;
        }
        if (isField) {
            // The source xpath string is kept next to the parsed Selection and the namespaces.
            field = new IdentityField(xpath);
            field.setSelection(selection);
            field.setNamespaceContext(namespaces);
        } else {
            selector = new IdentitySelector(xpath);
            selector.setSelection(selection);
            selector.setNamespaceContext(namespaces);
        }
    }

    /**
     * Get the field (null for a selector, or after an error)
     */

    public IdentityField getIdentityField() {
        return field;
    }

    /**
     * Get the selector (null for a field, or after an error)
     */

    public IdentitySelector getIdentitySelector() {
        return selector;
    }
}
