package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sxpath.XPathExpression;

/**
 * An assertion from the schema component model
 */

public class Assertion extends SchemaStructure {

    /**
     * The condition must be non-null, because hashCode and equals dereference it.
     */
    private XPathExpression condition;
    private String conditionText;
    private NamespaceResolver namespaceContext;
    private String baseURI;    

    /**
     * Create an assertion
     * @param config The schema configuration
     * @param condition The assertion condition
     * @param text The textual form of the assertion condition, for use in error messages
     */

    public Assertion(SchemaAwareConfiguration config, XPathExpression condition, String text) {
        // The namespace context and base URI stay null until their setters are called.
        setConfiguration(config);
        this.condition = condition;
        this.conditionText = text;
    }

    /**
     * Get the condition to be tested
     * @return the boolean expression to be tested
     */

    public XPathExpression getCondition() {
        return condition;
    }

    /**
     * Get the source text of the assertion
     * @return a textual representation of the assertion condition, used only in error messages
     */

    public String getConditionText() {
        return conditionText;
    }

    /**
     * Set the namespace context of the assertion, for resolving any QNames in the assertion
     * @param resolver the namespace resolver
     */

    public void setNamespaceContext(NamespaceResolver resolver) {
        this.namespaceContext = resolver;
    }

    /**
     * Get the namespace context of the assertion
     * @return the namespace context in the form of a namespace resolver
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
     * Set the base URI of the assertion condition (used for resolving relative URIs)
     * @param baseURI the base URI
     */

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    /**
     * Get the base URI of the assertion condition (used for resolving relative URIs)
     * @return the base URI
     */

    public String getBaseURI() {
        return baseURI;
    }

    /**
     * Get a hash code so that Assertion can be used as a key in a HashMap
     * @return a suitable hashcode
     */

    public int hashCode() {
        // Hashing and equality use only the internal expression, so assertions that differ only in
        // source text, namespace context or base URI collide as map keys.
        return condition.getInternalExpression().hashCode();
    }

    /**
     * Determine whether two Assertion objects are equal, as required when using them as keys in a HashMap
     * @param other the other object
     * @return true if the other is an Assertion with the same condition
     */

    public boolean equals(Object other) {
        return (other instanceof Assertion &&
                condition.getInternalExpression().equals(((Assertion)other).condition.getInternalExpression()));
    }
}
