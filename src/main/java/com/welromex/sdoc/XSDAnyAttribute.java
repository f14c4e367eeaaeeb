/*
 * Builds an AttributeWildcard from the attributes of an anyAttribute element. prepareAttributes
 * creates the wildcard, checks which attributes are allowed, turns each whitespace-separated token
 * of @namespace into allowed or disallowed namespaces, applies @processContents and registers the
 * id. getWildcard returns null until prepareAttributes has run, so it must be called first.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeWildcard;

import java.util.StringTokenizer;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
* Handler for XML Schema anyAttribute elements in schema documents
 * 
* <br>XML Schema Component: Wildcard
 */

public class XSDAnyAttribute extends AnnotationParent {

    /**
     * Stays null until prepareAttributes runs; that method replaces it with a new wildcard on each
     * call.
     */
    private AttributeWildcard wildcard = null;

    /**
    * Constructor
    */
    public XSDAnyAttribute () {
    }

    public void prepareAttributes() throws SchemaException {
        wildcard = new AttributeWildcard();
        wildcard.setLocator(this);
        AttributeCollection atts = getAttributeList();
        String[] allowed = new String[]{"id", "namespace", "processContents"};
        allowAttributes(atts, allowed);
        String attValue = atts.getValue("", "namespace");
        if (attValue != null) {
            // The tokens are split on space, tab, newline and carriage return; the false flag
            // keeps the delimiters out of the tokens.
            StringTokenizer tokenizer =
                    new StringTokenizer(attValue, " \t\n\r", false);
            int count = tokenizer.countTokens();
            // A @namespace that is present but empty or all whitespace yields zero tokens and
            // means that no namespace is allowed.
            if (count == 0) {
                wildcard.getWildcard().setNoNamespacesAllowed();
            } else {
                while (tokenizer.hasMoreTokens()) {
                    String ns = tokenizer.nextToken();

                    // ##any and ##other are only valid on their own. For example "##other urn:a"
                    // gives a count of 2, so the code reports the error and returns, which skips
                    // processContents and processId.
                    if (count > 1
                            && ("##any".equals(ns) || "##other".equals(ns))) {
                        error(ns
                                + " is not valid when multiple namespaces are listed.");
                        return;
                    }
                    if (ns.equals("##targetNamespace")) {
                        wildcard.getWildcard().addAllowedNamespace(
                                getXSDSchema().getTargetNamespace());
                    } else if (ns.equals("##local")) {
                        wildcard.getWildcard().addAllowedNamespace("");
                    } else if (ns.equals("##other")) {
                        // ##other excludes the schema document's target namespace instead of
                        // adding an allowed one.
                        wildcard.getWildcard().setDisallowedNamespace(
                                getXSDSchema().getTargetNamespace());
                    } else if (ns.equals("##any")) {
                        // no action
                    } else if (ns.indexOf("##") >= 0) {
                        // Any other token containing "##", such as "##foo", is rejected.
                        error("Invalid namespace URI " + Err.wrap(ns));
                    } else {
                        wildcard.getWildcard().addAllowedNamespace(ns);
                    }
                }
            }
        }
        attValue = atts.getValue("", "processContents");
        if (attValue != null) {
            // The value is stored only when XSDAny.isProcessName accepts it.
            if (XSDAny.isProcessName(attValue)) {
                wildcard.getWildcard().setProcessContents(attValue);
            } else {
                invalidAttributeValue("processContents", attValue, null);
            }
        }

        processId();
    }

    /**
    * Get the constructed Wildcard
    * @return The Wildcard object
    */

    public AttributeWildcard getWildcard () {
        return wildcard;
    }


}
