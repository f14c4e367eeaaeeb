package com.welromex.sdoc;

import com.welromex.schema.Particle;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.UserComplexType;

import java.util.Arrays;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Err;
import net.sf.saxon.instruct.SavedNamespaceContext;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Name10Checker;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.ElementWithAttributes;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.Whitespace;

/**
* The SchemaElement class represents a node in an XML Schema schema document.
*/

public abstract class SchemaElement extends ElementWithAttributes {

    private SchemaNodeFactory factory;
    private int lineNumber;

    //////////////////////////////////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////////////////////////////////
    
    /**
     * USE_DEFAULT_NS, REQUIRE_TARGET_NS, and REQUIRE_NULL_NS are values of the
     * option parameter in the getNameCode method
     */

    public static final int USE_DEFAULT_NS = 0;
    public static final int REQUIRE_TARGET_NS = 1;
    public static final int REQUIRE_NULL_NS = 2;

    /**
     * Determine whether the element is a top-level element - that is, a child
     * of an xs:schema element
     * @return true if this is a top-level element
     */

    protected boolean isTopLevel() {
        NodeInfo parent = getParent();
        // Children of xs:redefine count as top-level too, since they declare global components
        // just as direct children of xs:schema do.
        return (parent instanceof XSDSchema || parent instanceof XSDRedefine);
    }


    /**
     * Set the SchemaNodeFactory to be used for this tree
     * @param factory The factory to be used
     */

    public void setSchemaNodeFactory(SchemaNodeFactory factory) {
        this.factory = factory;
    }

    /**
     * Get the SchemaNodeFactory for this tree
     * @return the factory
     */

    public SchemaNodeFactory getSchemaNodeFactory() {
        return factory;
    }

    /**
     * set the line number of this element
     * @param line The line number of the element in the source document
     */

    public void setLineNumber(int line) {
        lineNumber = line;
    }

    /**
     * Get the line number
     * @return The line number
     */

    public int getLineNumber() {
        return lineNumber;
    }
    /**
    * Process all attributes of this element and its descendants.
    * We process the parent element before the children, so that for example the type attribute
    * of an element is available before the actual element node is constructed.
    */

    public void processAllAttributes() throws SchemaException {
        // Children that are not SchemaElement nodes are skipped together with their whole
        // subtrees.
        prepareAttributes();
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while(true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child==null) break;
            if (child instanceof SchemaElement) {
                ((SchemaElement)child).processAllAttributes();
            }
        }
    }

    /**
     * Prepare the attribute list for this element or type
     */

    public abstract void prepareAttributes() throws SchemaException;

    ///////////////////////////////////////////////////////////////////////////////
    // Code to check attributes
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Give an error if the element has an attribute that is not approved.
     * @param atts The attribute list
     * @param allowed The list of approved attributes, sorted in alphabetical order
     * for binary chop
     */

    public void allowAttributes(AttributeCollection atts, String[] allowed)
    throws SchemaException {
        // Every offending attribute is reported in turn when the listener does not throw.
        for (int i=0; i<atts.getLength(); i++) {

            // ignore attributes in other namespaces
            if ("".equals(atts.getURI(i))) {
                // Arrays.binarySearch gives correct answers only if allowed is sorted in String
                // order. An unsorted array can reject an attribute that is listed. Attributes in
                // other non-empty namespaces are accepted without any check.
                if (Arrays.binarySearch(allowed, atts.getLocalName(i)) < 0) {
                    error("Attribute " + Err.wrap(atts.getLocalName(i), Err.ATTRIBUTE) +
                          " is not allowed on element " + Err.wrap(getDisplayName(), Err.ELEMENT));
                }
            } else if ("http://www.w3.org/2001/XMLSchema".equals(atts.getURI(i))) {
                error("Attributes in the XML Schema namespace are not allowed");
            }
        }
    }

    /**
     * Give an error if the element does not have a specified attribute
     * @param atts The attribute list
     * @param required The name of the required attribute
     */

    public void requireAttribute(AttributeCollection atts, String required)
    throws SchemaException {
        // Only an attribute with no namespace satisfies this check.
        if (atts.getValue("", required) == null) {
            missingAttribute(required);
        }
    }

    /**
     * Validate this particular element node and all its descendants. Note that
     * by the time we get here, the subtree has already been validated at the
     * structural level, and the attributes have been processed.
     */

    public void validateSubtree(SchemaCompiler compiler)
    throws SchemaException {
        // Order matters. Text children are rejected first, then this element is validated, then
        // its children, and postValidate runs last so that it can rely on the children already
        // having been validated.
        checkNoTextNodes();
        validate(compiler);
        validateChildren(compiler);
        postValidate(compiler);
    }

    /**
     * Check that there are no text node children
     */

    private void checkNoTextNodes() throws SchemaException {
        AxisIterator iter = iterateAxis(Axis.CHILD);
        // Character data is reported against the nearest preceding element sibling, or against
        // this element if no element sibling precedes it, so the reported location is close to the
        // offending text.
        SchemaElement prev = this;
        while (true) {
            NodeInfo n = (NodeInfo)iter.next();
            if (n==null) break;
            if (n instanceof SchemaElement) {
                prev = (SchemaElement)n;
            }
            else if (n.getNodeKind() == Type.TEXT) {
                prev.error("Character data is not allowed as a child of " + Err.wrap(getDisplayName()));
            }
        }
    }

    /**
    * Validate the children of this SchemaElement, each with its own subtree.
    */

    protected void validateChildren(SchemaCompiler compiler)
    throws SchemaException {
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while(true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child==null) break;
            if (child instanceof SchemaElement)
                ((SchemaElement)child).validateSubtree(compiler);
        }
    }


    /**
    * Validate this SchemaElement alone. Invoked before validateChildren().
    */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // default implementation does nothing
    }

    /**
    * Validate this SchemaElement alone. Invoked after validateChildren().
    */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // default implementation does nothing
    }

    ///////////////////////////////////////////////////////////////////////
    // Utility methods
    ///////////////////////////////////////////////////////////////////////

    /**
    * Get the schema document (xs:schema element) to which this element belongs
    */

    protected XSDSchema getXSDSchema() throws SchemaException {
        NodeInfo n = this;
        // The search starts at this node, so calling it on an xs:schema element returns that same
        // element.
        do {
            if (n instanceof XSDSchema) {
                return (XSDSchema)n;
            }
            n = n.getParent();
        } while (n != null);

        throw new SchemaException("Node does not have an xs:schema ancestor");
    }

    /**
     * Get the schema module in which this element appears
     * @return The PreparedSchema object that represents the module
     */

    protected PreparedSchema getSchema() throws SchemaException {
        return getXSDSchema().getSchema();
    }

    /**
    * Get the enclosing complex type. Used
    * while processing complexType elements, when the schema objects
    * haven't been built yet, but are under construction.
    * @return the enclosing complex type
    * @throws SchemaException if there is no xs:complexType element in the ancestor chain
    */

    protected UserComplexType getContainingComplexType() throws SchemaException {
        // The search starts at the parent, so calling it on an xs:complexType element finds an
        // enclosing complex type, not the element itself.
        NodeInfo parent = getParent();
        while (!(parent instanceof XSDComplexType)) {
            if (parent == null) {
                throw new SchemaException("Found " + Err.wrap(getDisplayName(), Err.ELEMENT) +
                                          " with no xs:complexType ancestor");
            }
            parent = parent.getParent();
        }
        return ((XSDComplexType)parent).getComplexType();
    }

    /**
     * Get the enclosing simple type.
     * @return the enclosing simple type
     * @throws SchemaException if there is no xs:simpleType element in the ancestor chain
     */

    protected SimpleTypeDefinition getContainingSimpleType() throws SchemaException {
        // The search starts at the parent, so an xs:simpleType element never finds itself.
        NodeInfo parent = getParent();
        while (!(parent instanceof XSDSimpleType)) {
            if (parent == null) {
                throw new SchemaException("Found " + Err.wrap(getDisplayName()) +
                                          " with no xs:simpleType ancestor");
            }
            parent = parent.getParent();
        }
        return ((XSDSimpleType)parent).getSimpleTypeDefinition();
    }

    /**
    * Create a NamespaceContext holding the namespaces in-scope for this node. This is used
     * to provide a context for binding QNames that appear as part of the static context.
    */

    protected SavedNamespaceContext makeNamespaceContext() {
        return new SavedNamespaceContext(getInScopeNamespaceCodes(), getNamePool());
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Error and diagnostic methods
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Call this method for a schema error on the element
     * @param err String explaining the error
     */

    protected void error(String err) throws SchemaException {
        error(new SchemaException(err, this));
    }

    /**
    * Call this method for a schema error
    * @param exception contains the details of the error
    */

    protected void error(SchemaException exception) throws SchemaException {
        // Errors are counted on the owning xs:schema before they are reported. If no xs:schema
        // ancestor exists, the count cannot be kept, so an IllegalStateException is thrown that
        // still carries the original message.
        ErrorListener errorListener = getSchemaNodeFactory().getPipelineConfiguration().getErrorListener();
        try {
            getXSDSchema().incrementErrorCount();
        } catch (SchemaException e2) {
            throw new IllegalStateException("Schema document contains no xs:schema element. " +
                        "Problem occurred while reporting error: " + exception.getMessage());
        }
        // When a listener is present and fatalError returns normally, this method returns and the
        // caller carries on. That is why callers such as parseFinalOrBlock and processMaxOccurs
        // still return a fallback value after calling error().
        if (errorListener!=null) {
            try {
                errorListener.fatalError(exception);
            } catch (TransformerException e) {
                if (e instanceof SchemaException) {
                    throw (SchemaException)e;
                } else {
                    throw new SchemaException(e);
                }
            }
        } else {
            // With no listener, every schema error stops processing at once.
            throw exception;
        }
    }

    /**
    * Issue a warning message
    * @param err the warning message
    */

    protected void warning(String err) {
        SchemaException exception = new SchemaException(err, this);
        ErrorListener errorListener = getSchemaNodeFactory().getPipelineConfiguration().getErrorListener();
        try {
            // Failures raised by the listener while it reports a warning are swallowed, so a
            // warning never interrupts compilation. With no listener the warning is dropped.
            if (errorListener != null) {
                errorListener.warning(exception);
            }
        } catch (TransformerException e2) {
            // ignore the failure
        }
    }

    /**
    * Get the fingerprint value for a name, given a prefix for use in schema elements and a flag indicating whether
    * only the "null namespace" is acceptable for unprefixed names. Validate that the QName is properly formed, that a prefix
     * has been declared, and that the name (if it is not in the null namespace) relates to an imported schema or to the
     * schema currently being compiled.
    * @param name the name (in the form prefix:local-part) to be converted into a fingerprint
    * @param option one of REQUIRE_TARGET_NS, REQUIRE_NULL_NS, or USE_DEFAULT_NS, as for getNameCode
    * @return the fingerprint of the name
    */

    protected int getFingerprint(String name, int option) throws SchemaException {
        // The mask keeps only the low 20 bits of the namecode. The prefix information held above
        // them is dropped, so names that differ only in prefix share a fingerprint.
        return getNameCode(name, option) & NamePool.FP_MASK;
    }

    /**
     * Get the namecode value for a name, given a prefix for use in schema elements and a flag indicating whether
     * only the "null namespace" is acceptable for unprefixed names. Validate that the QName is properly formed, that a prefix
     * has been declared, and that the name (if it is not in the null namespace) relates to an imported schema, to the
     * schema currently being compiled, or to the XML Schema namespace.
     * @param name the name (in the form prefix:local-part) to be converted into a fingerprint
     * @param option one of REQUIRE_TARGET_NS, REQUIRE_NULL_NS, or USE_DEFAULT_NS.   If REQUIRE_NULL_NS is supplied, then a
     * QName in the null namespace is looked up. If REQUIRE_TARGET_NS is supplied, a local name is assumed to be in the
     * target namespace. If USE_DEFAULT_NS is supplied, an unprefixed name is in the default namespace, or in the
     * target namespace if that is the null namespace and the schema document is a chameleon.
     * @return the namecode of the name
    */

    protected int getNameCode(String name, int option) throws SchemaException {
        try {
            XSDSchema root = getXSDSchema();

            NameChecker checker = getConfiguration().getNameChecker();
            String[] parts = checker.getQNameParts(Whitespace.trimWhitespace(name));
            String uri = null;
            // An unprefixed name is resolved according to the option. Under USE_DEFAULT_NS, a
            // chameleon schema document with no default namespace puts unprefixed names into its
            // target namespace. An option value other than the three constants leaves uri null and
            // is reported as an undeclared prefix.
            if (parts[0].length() == 0) {
                if (option == USE_DEFAULT_NS) {
                    uri = getURIForPrefix("", true);
                    if ("".equals(uri) && root.isChameleon()) {
                        uri = root.getTargetNamespace();
                    }
                } else if (option == REQUIRE_TARGET_NS) {
                    uri = root.getTargetNamespace();
                } else if (option == REQUIRE_NULL_NS){
                    uri = "";
                }
            } else {
                // Under REQUIRE_TARGET_NS and REQUIRE_NULL_NS the namespace is fixed by the rule,
                // so a prefix is rejected instead of being resolved.
                if (option==REQUIRE_TARGET_NS || option==REQUIRE_NULL_NS) {
                    throw new SchemaException("No namespace prefix is allowed in this name " +
                            Err.wrap(name));
                }
                uri = getURIForPrefix(parts[0], true);
            }
            if (uri==null) {
                throw new SchemaException("Undeclared namespace prefix in " +
                            Err.wrap(name));
            }
            // Only USE_DEFAULT_NS names are checked against the target, imported and XML Schema
            // namespaces. The other two options take their namespace from the rule and skip this
            // check.
            if (option == USE_DEFAULT_NS
                    && (!root.getTargetNamespace().equals(uri))
                    && (!root.isImportedNamespace(uri))
                    && !uri.equals("http://www.w3.org/2001/XMLSchema")) {
                throw new SchemaException(
                        "Cannot reference schema components in " +
                        ("".equals(uri) ? "the null namespace" : "namespace " + uri) +
                        " as it has not been imported");
            }
            // The prefix is kept in the namecode, so the same name written with different prefixes
            // gives different namecodes but the same fingerprint.
            return getNamePool().allocate(parts[0], uri, parts[1]);
        } catch (QNameException err) {
            throw new SchemaException(err.getMessage());
        }
    }


    /**
     * Check that the only child element is an annotation (optionally preceded by whitespace). This method
     * is for use on all elements whose content model is (annotation?)
     */

    protected void checkOnlyChildIsAnnotation() throws SchemaException {
        boolean foundAnnotation = false;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while(true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child==null) break;
            int fp = child.getFingerprint();
            // fingerprint of xs:annotation
            if (fp == 583) {
                // The first annotation is accepted. Each later one is reported as a duplicate, and
                // every other child is passed to illegalElement.
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                foundAnnotation = true;
            } else {
                illegalElement(child);
            }
        }
    }

    /**
     * Call this method when an illegal element is found
     */

    protected void illegalElement(NodeInfo child) throws SchemaException {
        // Text children are passed over here without comment.
        if (child.getNodeKind() != Type.TEXT) {
            // A misplaced xs:schema child is reported on this element. Reporting it on the child
            // would count the error against the child's own xs:schema, because getXSDSchema starts
            // its search at the node itself.
            if (child instanceof XSDSchema) {
                error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                                      " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
            } else if (child instanceof SchemaElement) {
                ((SchemaElement)child).error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                                      " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
            } else {
                error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                                      " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
            }
        }
    }

    /**
     * Call this method when elements may appear only once, and one of them appears more than once
     * @param name the element that appears more than once
     */

    protected void duplicateElement(String name) throws SchemaException {
        error("Only one " + Err.wrap(name, Err.ELEMENT) +
                " is allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * Call this method if two global (symbol space) names are duplicated
     * @param name The duplicated name
     * @param category The type of item, for example "global element" or "attribute group"
     */

    protected void duplicate(String category, String name) throws SchemaException {
        error("The schema already contains " +
                        indefiniteArticle(category, "a") + " " + category +
                        " named " + Err.wrap(name));
    }

    /**
     * Call this method if two elements that are mutually exclusive do both appear
     * @param name1 The first exclusive element
     * @param name2 The second exclusive element
     */

    protected void mutuallyExclusive(String name1, String name2) throws SchemaException {
        // When both names are equal, the problem is reported as a repeated element rather than as
        // two exclusive ones.
        if (name1.equals(name2)) {
            duplicateElement(name1);
        } else {
            error("The " + Err.wrap(name1, Err.ELEMENT) + " and " + Err.wrap(name2, Err.ELEMENT)
                           + " elements " + "must not both appear as children of the same "
                           + Err.wrap(getDisplayName(), Err.ELEMENT));
        }
    }

    /**
     * Call this method if an element and an attribute are mutually exclusive
     * @param elem The element name
     * @param att The attribute name
     */

    protected void mutuallyExclusiveElementAndAttribute(String elem, String att) throws SchemaException {
        error(indefiniteArticle(elem, "A") + " " + Err.wrap(elem, Err.ELEMENT) +
                                      " element must not appear as a child of " +
                                      indefiniteArticle(getDisplayName(), "a") +
                                      " " + Err.wrap(getDisplayName(), Err.ELEMENT) + " with " +
                                      indefiniteArticle(att, "a") + " " +
                                      Err.wrap(att, Err.ATTRIBUTE) + " attribute");
    }

    /**
     * Call this method if two attributes that are mutually exclusive both appear
     * @param name1 The first exclusive attribute
     * @param name2 The second exclusive attribute
     */

    protected void mutuallyExclusiveAttributes(String name1, String name2) throws SchemaException {
        error("The " + Err.wrap(name1, Err.ATTRIBUTE) + " and " + Err.wrap(name2, Err.ATTRIBUTE)
                       + " attributes " + "must not both appear on the same " +
                                Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * Check for mutually exclusive attributes. Do nothing if only one is present, but
     * give an error if both are present
     * @throws SchemaException if both attributes are present
     */

    protected void checkMutuallyExclusiveAttributes(String name1, String name2) throws SchemaException {
        AttributeCollection atts = getAttributeList();
        // Only attributes with no namespace are considered. Having just one of the two present is
        // allowed.
        if (atts.getValue("", name1) != null && atts.getValue("", name2) != null) {
            mutuallyExclusiveAttributes(name1, name2);
        }
    }

    /**
     * Call this method if elements appear in the wrong order, e.g 'annotation' must come first
     * @param name1 The element that should have been first
     * @param name2 The element that came first (and shouldn't)
     */

    protected void mustPrecede(String name1, String name2) throws SchemaException {
        error("The " + Err.wrap(name1, Err.ELEMENT) + " must come before the " +
                Err.wrap(name2, Err.ELEMENT) + " element");
    }

    /**
     * Call this method if one element is required to occur only as the first element
     * @param name the element name
     */

    protected void mustBeFirstElement(String name) throws SchemaException {
        error(indefiniteArticle(name, "A") + " " + Err.wrap(name, Err.ELEMENT) +
                                      " is allowed only as the first child of " +
                                       Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * get the indefinite article to go with a word. English rules!!
     */

    protected String indefiniteArticle(String word, String start) {
        String article = start;
        // The word must be non-empty, because charAt(0) throws on an empty string. Only the first
        // letter is tested, so "element" gives "an" and "group" gives "a".
        if ("aeiouAEIOU".indexOf((word.charAt(0))) >= 0) {
            article += "n";
        }
        return article;
    }

    /**
     * Call this method if an element must be last
     * @param name the element name
     */

    public void mustBeLastElement(String name) throws SchemaException {
        error(indefiniteArticle(name, "A") + " " + Err.wrap(name, Err.ELEMENT) +
                                      " is allowed only as the last child of " +
                                      Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * Call this method on encountering a (supposedly known) attribute with an invalid value
     * @param name  the attribute name
     * @param value the attribute value
     * @param message an optional explanation of what is wrong
     */

    public void invalidAttributeValue(String name, String value, String message) throws SchemaException {
        String s = "The value " + Err.wrap(value, Err.VALUE) + " is not valid for the "
        + Err.wrap(name, Err.ATTRIBUTE) + " attribute of "
        + Err.wrap(getDisplayName(), Err.ELEMENT);
        if (message != null) {
            s += ". " + message;
        }
        error(s);
    }

    /**
     * Process an attribute whose value is required
     * @param name The name of the required attribute
     */

    public void missingAttribute(String name) throws SchemaException {
        String s = "The required attribute " + Err.wrap(name, Err.ATTRIBUTE)
        + " is missing from the " + Err.wrap(getDisplayName(), Err.ELEMENT)
        + " element";
        error(s);
    }

    /**
     * Process an element that requires a child
     * @param name The name of the required child element
     */

    public void missingChildElement(String name) throws SchemaException {
        String s = "The " + Err.wrap(getDisplayName(), Err.ELEMENT)
        + " element must have a child " + Err.wrap(name, Err.ELEMENT)
        + " element";
        error(s);
    }

    /**
     * Parse a value of the form #all | ".."
     */

    public int parseFinalOrBlock(String attrName, String attrValue, int allowed) throws SchemaException {
        // "#all" grants every bit in allowed, including bits that no single token can produce.
        if (Whitespace.trim(attrValue).equals("#all")) {
            return allowed;
        }
        int result = 0;
        // Each token maps to its own bit, and the bits are ORed together. For example "restriction
        // extension" gives 1|2 = 3, and a repeated token changes nothing. An empty or
        // all-whitespace value gives 0.
        final StringTokenizer tokenizer = new StringTokenizer(attrValue, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            int v;
            if (token.equals("union")) {
                v = 4;
            } else if (token.equals("list")) {
                v = 8;
            } else if (token.equals("restriction")) {
                v = 1;
            } else if (token.equals("extension")) {
                v = 2;
            } else if (token.equals("substitution")) {
                v = 16;
            } else {
                String err = "Invalid " + Err.wrap(attrName, Err.ATTRIBUTE) +
                            " value " + Err.wrap(token, Err.VALUE);
                error(err);
                // This point is reached only if the listener did not throw. The result is then 0,
                // not the bits gathered so far.
                return 0;
            }
            // A token whose bit is outside allowed is rejected, even though the token itself is a
            // known keyword.
            if ((v&~allowed) != 0) {
                String err = "The " + Err.wrap(attrName, Err.ATTRIBUTE) +
                            " value " + Err.wrap(token, Err.VALUE) + " is not allowed here";
                error(err);
                return 0;
            }
            result |= v;
        }
        return result;
    }

    /**
     * Process an "id" attribute if present
     */

    public void processId() throws SchemaException {
        String id = getAttributeList().getValue("", "id");
        if (id!= null) {
            // registerId reports a clash by returning an exception rather than throwing it. The
            // exception is thrown here directly, with this element as its location, and does not
            // go through the error listener.
            SchemaException err = getSchemaNodeFactory().registerId(id, this);
            if (err != null) {
                err.setLocator(this);
                throw err;
            }
        }
    }

    /**
    * Method to allocate a fingerprint for an anonymous type. These are allocated in the
    * anonymous type namespace. For an anonymous type at line L in the module with
    * system ID M, the local name is NAME_anonymous_type_N_at_line_L_of_M, where NAME is the
    * name of the enclosing top-level component, with a numeric suffix added if the name is already in use.
    */

    protected int allocateAnonymousTypeCode() {
        // The name has the form NAME_anonymous_type_N_at_line_L_of_M. N counts the elements
        // visited in reverse document order, up to and including the nearest top-level one. For a
        // node inside a top-level component, every preceding element inside that component comes
        // before the component itself, so the first top-level element reached is the enclosing
        // one.
        AxisIterator iter = iterateAxis(Axis.PRECEDING_OR_ANCESTOR, NodeKindTest.ELEMENT);
        String moduleName = getSystemId();
        // This loop keeps the text after the last slash, and drops a trailing slash first. For
        // example "file:/a/b/x.xsd" becomes "x.xsd", and "a/b/" becomes "b". A slash at index 0
        // stops the loop, and the NMTOKEN check below then rejects the remaining name.
        while (true) {
            int slash = moduleName.indexOf('/');
            if (slash <= 0) {
                break;
            }
            if (slash == moduleName.length() - 1) {
                moduleName = moduleName.substring(0, slash);
            } else {
                moduleName = moduleName.substring(slash+1);
            }
        }
        if (!Name10Checker.getInstance().isValidNmtoken(moduleName)) {
            // The fallback keeps the generated local name a valid name when the module's last path
            // step is not an NMTOKEN.
            moduleName = "module" + moduleName.hashCode();
        }
        int count = 0;
        String topname = "";
        while (true) {
            SchemaElement node = (SchemaElement)iter.next();
            // The count is incremented before the null test, so if no top-level ancestor exists,
            // count is one more than the number of elements visited and topname stays empty.
            count++;
            if (node == null) {
                break;
            }

            if (node.isTopLevel()) {
                AttributeCollection atts = node.getAttributeList();
                topname = atts.getValue("", "name");
                if (topname==null) {
                    topname = "";
                }
                break;
            }
        }
        int tries = 0;
        NamePool pool = getNamePool();
        // Example: top-level name "order", count 3, line 12, module "po.xsd" gives
        // "order_anonymous_type_3_at_line_12_of_po.xsd". If that is already in the pool, "_1",
        // "_2" and so on are appended until the name is free.
        String baseName = topname + "_anonymous_type_" + count + "_at_line_" +
                getLineNumber() + "_of_" + moduleName;
        String name = baseName;
        while (pool.getFingerprint("http://ns.welromex.com/anonymous-type", name) != -1) {
            tries++;
            name = baseName + "_" + tries;
        }
        // The "anon" prefix is used only for display. Uniqueness comes from the local name chosen
        // above.
        return getNamePool().allocate("anon", "http://ns.welromex.com/anonymous-type", name);
    }

    /**
     * process a maxOccurs attribute
     * @return the maxOccurs value to be set on the particle
     * @param attValue the attribute value
     * @throws SchemaException if invalid. The error has already been reported and the caller need not take any action.
     */

    public int processMaxOccurs(String attValue) throws SchemaException {
        attValue = Whitespace.trim(attValue);
        // -1 stands both for "unbounded" and for an invalid value that has already been reported.
        // The caller cannot tell these apart from the result alone.
        if (attValue.equals("unbounded")) {
            return Particle.UNBOUNDED;
        }
        try {
            ConversionResult maxOccursValue = IntegerValue.stringToInteger(attValue);
            if (maxOccursValue instanceof ValidationFailure) {
                invalidAttributeValue("maxOccurs", attValue,
                        "Must be numeric or 'unbounded'");
                return -1;
            }

            // The upper limit is tested before the sign. The range checks together make the int
            // cast below exact.
            if (((IntegerValue)maxOccursValue).compareTo(Integer.MAX_VALUE)>0) {
                warning("maxOccurs value exceeds Saxon limits: taken as unbounded");
                return Particle.UNBOUNDED;
            }
            // check for negatives
            if (((IntegerValue)maxOccursValue).compareTo(0) < 0) {
                invalidAttributeValue("maxOccurs", attValue, "The value is negative");
                return -1;
            }
            return (int)((IntegerValue)maxOccursValue).longValue();
        } catch (XPathException e) {
            invalidAttributeValue("maxOccurs", attValue, "Must be numeric or 'unbounded'");
            return -1;
        }
    }

    /**
     * process a minOccurs attribute
     * @return the minOccurs value to be set on the particle
     * @param attValue the attribute value
     * @throws SchemaException if invalid. The error has already been reported and the caller need not take any action.
     */

    public int processMinOccurs(String attValue) throws SchemaException {
        // "unbounded" is not accepted here. It fails integer conversion and is reported as
        // non-numeric, with -1 returned.
        attValue = Whitespace.trim(attValue);
        try {
            ConversionResult minOccursValue = IntegerValue.stringToInteger(attValue);
            if (minOccursValue instanceof ValidationFailure) {
                invalidAttributeValue("minOccurs", attValue, "Must be numeric");
                return -1;
            }

            // A value too large for an int is clamped to Integer.MAX_VALUE with a warning, whereas
            // maxOccurs treats such a value as unbounded.
            if (((IntegerValue)minOccursValue).compareTo(Integer.MAX_VALUE)>0) {
                warning("minOccurs value exceeds Saxon limits: taken as " + Integer.MAX_VALUE);
                return Integer.MAX_VALUE;
            }
            // check for negatives
            if (((IntegerValue)minOccursValue).compareTo(0) < 0) {
                invalidAttributeValue("minOccurs", attValue, "The value is negative");
                return -1;
            }
            return (int)((IntegerValue)minOccursValue).longValue();
        } catch (XPathException e) {
            invalidAttributeValue("minOccurs", attValue, "Must be numeric");
            return -1;
        }
    }

    /**
     * Check the content model of an element (for a defined state machine).
     */

    protected void checkContentModel(int[][] stateTerms, int[][] stateTargets) throws SchemaException {
        // Table-driven check. In state s, stateTerms[s][i] is an accepted child fingerprint and
        // stateTargets[s][i] is the state it leads to. Both arrays must have the same shape, and
        // state 0 is the start.
        int state = 0;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        main: while(true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child==null) {
                break;
            }
            int fp = child.getFingerprint();
            int[] terms = stateTerms[state];
            int[] targets = stateTargets[state];
            for (int i=0; i<terms.length; i++) {
                if (fp == terms[i]) {
                    state = targets[i];
                    continue main;
                }
            }
            // If the error listener returns without throwing, the state is left unchanged, so the
            // following children are checked against the same expectations.
            NamePool pool = getNamePool();
            FastStringBuffer msg = new FastStringBuffer(120);
            // Example: with two expected terms the message ends "expected one of {xs:a, xs:b}".
            // With one term the braces are omitted, and with none it reads "no more elements".
            msg.append("Element " + child.getDisplayName() + " cannot appear here: expected ");
            if (terms.length == 0) {
                msg.append("no more elements");
            } else if (terms.length != 1) {
                msg.append("one of {");
            }
            for (int i=0; i<terms.length; i++) {
                msg.append(pool.getDisplayName(terms[i]));
                if (i == terms.length-1) {
                    // the closing brace matches the opening one, which is only written for several terms
                    if (terms.length != 1) {
                        msg.append("}");
                    }
                } else {
                    msg.append(", ");
                }
            }

            if (child instanceof SchemaElement) {
                ((SchemaElement)child).error(msg.toString());
            } else {
                error(msg.toString());
            }
        }
        // isFinalState returns false here, so every subclass that calls checkContentModel must
        // override it or this check always fails. This exception is thrown directly rather than
        // through error(), so it is neither counted nor sent to the error listener.
        if (!isFinalState(state)) {
            throw new SchemaException("Content of element is incomplete");
        }
    }

    /**
     * Determine whether a given state in a content model is a final state, indicating that the
     * end of the content model can legitimately occur here
     * @param state the state to be tested
     * @return true if this is a final state
     */

    protected boolean isFinalState(int state) {
        return false;
    }

}
