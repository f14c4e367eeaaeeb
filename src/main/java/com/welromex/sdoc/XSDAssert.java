package com.welromex.sdoc;

import com.welromex.schema.Assertion;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
* Handler for xs:assert elements in schema documents
 * 
* <br>XML Schema Component: Assertion
 */

public class XSDAssert extends AnnotationParent {

    private Assertion assertion = null;

    /**
    * Constructor
    */
    public XSDAssert() {
    }

    /**
     * The test expression is compiled once, here. A compile error is reported, but an Assertion is
     * still built so that later phases always have one.
     */
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = new String[]{"id", "test"};
        allowAttributes(atts, allowed);
        String xpath = atts.getValue("", "test");
        if (xpath == null) {
            missingAttribute("test");
            // After the missing attribute is reported, "." lets compilation continue.
            xpath = ".";
        }

        // if the expression is invalid, an always-false expression is used instead
        XPathExpression condition;
        // Prefixes in the test resolve against the namespaces in scope on this xs:assert element,
        // through the inner class below.
        XPathStaticContext env = new XPathStaticContext(getConfiguration());
        XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
        try {
            xpe.setStaticContext(env);
            condition = xpe.createExpression(xpath);
        } catch (net.sf.saxon.trans.XPathException err) {
            error(err.getMessage());
            try {
                condition = xpe.createExpression("false()");
            } catch (XPathException e2) {
                // "false()" always compiles, so this branch means the evaluator itself failed, not
                // the schema. That is why it raises AssertionError rather than a schema error.
                throw new AssertionError(e2.getMessage());
            }
        }
        // The source text is kept with the compiled condition. After a compile error the text is
        // the original test, but the condition is false().
        assertion = new Assertion(getSchema().getConfiguration(), condition, xpath);
        assertion.setNamespaceContext(makeNamespaceContext());
        assertion.setBaseURI(getBaseURI());

        processId();
    }

    /**
    * Get the constructed Assertion
    * @return The Assertion object
    */

    public Assertion getAssertion() {
        return assertion;
    }

    /**
     * Static context for compiling the test expression, resolving namespace prefixes
     * against the namespaces in scope for the xs:assert element.
     */
    private class XPathStaticContext extends IndependentContext {


        public XPathStaticContext(Configuration config) {
            super(config);
        }

        /**
        * Get the namespace URI corresponding to a given prefix.
        * @param prefix the namespace prefix
        * @return The namespace URI
        * @throws XPathException if the prefix has not been declared
        */
        public String getURIForPrefix(String prefix) throws net.sf.saxon.trans.XPathException {
            String uri = XSDAssert.this.getURIForPrefix(prefix, true);
            if (uri == null) {
                // An undeclared prefix shows up as a compile error of the test, which
                // prepareAttributes reports.
                throw new net.sf.saxon.trans.XPathException("Prefix " + prefix + " has not been declared");
            } else {
                return uri;
            }
        }
    }
}
