/*
 * Turns the attributes of an xs:any element into an ElementWildcard, which getWildcard then
 * returns. prepareAttributes creates the wildcard, checks that only the five permitted attributes
 * appear, and reads the namespace token list. It then sets minOccurs and maxOccurs, checks that
 * they are ordered, and finally processes processContents and id.
 */
package com.welromex.sdoc;

import com.welromex.schema.ElementWildcard;
import com.welromex.schema.Particle;

import java.util.StringTokenizer;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
* A subelement of xs:complexType, represents the xs:any element within a complexType
*/

public class XSDAny extends AnnotationParent
{
    /**
     * Null until prepareAttributes runs.
     */
    private ElementWildcard wildcard = null;

    protected static final String NAMESPACE_ANY = "##any";
	protected static final String NAMESPACE_LOCAL = "##local";
	protected static final String NAMESPACE_OTHER = "##other";
	protected static final String NAMESPACE_TARGET = "##targetNamespace";

    /**
     * Process the attributes of the xs:any element, building the element wildcard
     */

    public void prepareAttributes() throws SchemaException
    {
    	wildcard = new ElementWildcard();
		wildcard.setLocator(this);
        wildcard.setConfiguration(getSchema().getConfiguration());

        AttributeCollection atts = getAttributeList();

        final String[] allowed = new String[] {"id", "maxOccurs", "minOccurs", "namespace", "processContents"};
    	allowAttributes(atts, allowed);

        String attValue;

        attValue = atts.getValue("", "namespace");
        if (attValue!=null) {
    		// Splits on XML whitespace, and the delimiters are not returned as tokens.
    		StringTokenizer tokenizer = new StringTokenizer(attValue, " \t\n\r", false);
    		int count = tokenizer.countTokens();
			// An empty or all-whitespace value, such as namespace="", yields no tokens, and no
			// namespace is then allowed.
			if (count==0) {
                wildcard.getWildcard().setNoNamespacesAllowed();
            } else {
    			while (tokenizer.hasMoreTokens()) {
    				String ns = tokenizer.nextToken();
    				// ##any and ##other must stand alone. For "##other urn:a" the count is 2, so
    				// an error is raised and the method returns early, leaving the wildcard partly
    				// built with occurrence and processContents unset.
    				if (count>1 && (NAMESPACE_ANY.equals(ns) || NAMESPACE_OTHER.equals(ns))) {
    					error(ns + " is not valid when multiple namespaces are listed.");
    					return;
    				}
    				if ( ns.equals(NAMESPACE_TARGET)) {
                        wildcard.getWildcard().addAllowedNamespace(getXSDSchema().getTargetNamespace());
                    } else if (ns.equals(NAMESPACE_LOCAL)) {
                        // ##local adds the empty-string namespace.
                        wildcard.getWildcard().addAllowedNamespace("");
                    } else if (ns.equals(NAMESPACE_OTHER)) {
                        wildcard.getWildcard().setDisallowedNamespace(getXSDSchema().getTargetNamespace());
                    } else if (ns.equals(NAMESPACE_ANY)) {
                        // do no work - allow any namespace
                    } else {
                        // Any other token containing "##" is reported, but the loop goes on to
                        // check the remaining tokens.
                        if (ns.indexOf("##") >= 0) {
                            error("Invalid namespace URI " + Err.wrap(ns));
                        } else {
                            wildcard.getWildcard().addAllowedNamespace(ns);
                        }
                    }
                }
            }
        }

		attValue = atts.getValue("", "maxOccurs");
        if (attValue!=null) {
            wildcard.setMaxOccurs(processMaxOccurs(attValue));
        }

        attValue = atts.getValue("", "minOccurs");
        if (attValue!=null) {
            wildcard.setMinOccurs(processMinOccurs(attValue));
        }

        // The check runs after both attributes are read, so a missing attribute falls back to the
        // wildcard's own default. For example, minOccurs="3" with maxOccurs="2" is reported.
        int maxOccurs = wildcard.getMaxOccurs();
        // -1 means unbounded
        if (maxOccurs != Particle.UNBOUNDED && wildcard.getMinOccurs() > maxOccurs) {
            error("maxOccurs must not be less than minOccurs");
        }

        attValue = atts.getValue("", "processContents");
        if (attValue!=null) {
            // The test is case-sensitive, so "Lax" is rejected. A rejected value is reported, and
            // processContents keeps its default.
            if ( isProcessName(attValue) ) {
                wildcard.getWildcard().setProcessContents(attValue) ;
            } else {
                invalidAttributeValue("processContents", attValue, null);
            }
        }
        processId();

    }

    public ElementWildcard getWildcard() {
        return wildcard;
    }

    /**
 	* Encapsulate the list of valid processContents values
 	*/

	protected static boolean isProcessName( String name ) {
		return "lax".equals(name) || "skip".equals(name) || "strict".equals(name);
	}
}
