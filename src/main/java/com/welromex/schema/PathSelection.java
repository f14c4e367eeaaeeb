package com.welromex.schema;

import java.io.Serializable;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * This class represents a compiled Selection (for example in an xs:key)
 * defined as Restricted XPath (essentially, a path expression)
 */

public class PathSelection implements Selection, Serializable {

    /**
     * These are the element name tests of the path, outermost first. The last one matches the
     * selected element.
     */
    private NodeTest[] tests;
    private boolean anchored;
    /**
     * This is null when the selection picks elements rather than attributes.
     */
    private NodeTest attributeTest;
    private Expression xpath;

    public PathSelection(NodeTest[] tests, boolean anchored, NodeTest attributeTest, Expression xpath) {
        this.tests = tests;
        this.anchored = anchored;
        this.attributeTest = attributeTest;
        this.xpath = xpath;
    }

    /**
     * Ask whether an element node can be selected by this selection
     */

    public boolean matchesElement(int[] stack, int depth, int startDepth) {
        if (anchored) {
            // An anchored path must account for every level between the start element and the
            // current one. For example, with startDepth 1 and depth 5, exactly three tests are
            // required.
            if (tests.length != depth - startDepth - 1) {
                return false;
            }
        }
        // A path longer than the available levels cannot match.
        if (tests.length > depth - startDepth - 1) {
            return false;
        }
        // The tests are compared against the top tests.length entries of the stack. For example,
        // with depth 5 and three tests, stack[2], stack[3] and stack[4] are checked.
        int from = depth - tests.length; 
        for (int i=0; i<tests.length; i++) {
            if (!tests[i].matches(Type.ELEMENT, stack[from+i], -1)) {
                return false;
            }
        }
        return true;
    }

    public NodeTest getAttributeTest() {
        return attributeTest;
    }

    /**
     * Ask whether an attribute can be selected by this selection
     */

    public boolean matchesAttribute(int nameCode) {
        // This requires canMatchAttributes() to be true, because attributeTest is dereferenced
        // directly.
        return attributeTest.matches(Type.ATTRIBUTE, nameCode, -1);
    }

    /**
     * Ask whether the selection can select attributes
     */

    public boolean canMatchAttributes() {
        return (attributeTest != null);
    }

    /**
     * Ask whether the selection can select element content
     */

    public boolean canMatchElementContent() {
        return (attributeTest == null);
    }

    /**
     * Get the final item type of the selection
     */

    public ItemType getItemType() {
        // This is the type of the final step in the path: its attribute test if it selects
        // attributes, element() if it is ".", else its last element test.
        if (attributeTest != null) {
            return attributeTest;
        }
        return tests.length == 0 ? NodeKindTest.ELEMENT : tests[tests.length-1];
    }

    /**
     * Perform static type checking on the selection
     */

    public String typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
        // Errors are returned as a message instead of thrown. A null return means the check
        // passed.
        try {
            visitor.typeCheck(xpath, contextItemType);
            return null;
        } catch (XPathException err) {
            return err.getMessage();
        }
    }

    public ItemType getItemType(TypeHierarchy th) {
        return xpath.getItemType(th);
    }

    public void displayExpression(ExpressionPresenter out) {
        xpath.explain(out);
    }

}
