package com.welromex.schema;

import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;

/**
 * Selection is a common interface for things that can appear in the selector of an identity constraint.
 * It captures whether an element or attribute matches the selection, and the type of what is selected.
 */
public interface Selection {

    /**
     * Test whether a given element matches
     *
     * @param path       array of the name codes of the elements open on the stack
     * @param depth      number of entries in use on the stack; the current element is at depth - 1
     * @param startDepth the depth at which the selection starts
     * @return true if the selection matches at this level
     */

    boolean matchesElement(int[] path, int depth, int startDepth);

    /**
     * Test whether the selection can match an attribute. This depends on whether the attribute has the correct
     * name, but not on its value
     *
     * @param nameCode the name code of the attribute
     */

    boolean matchesAttribute(int nameCode) throws ValidationException;

    /**
     * Test whether this selection can match attributes
     *
     * @return true if the selection might match an attribute
     */

    boolean canMatchAttributes();

    /**
     * Test whether the selection can match element content
     *
     * @return true if it might match element content
     */

    boolean canMatchElementContent();

    /**
     * Type-check the selection expression
     */

    String typeCheck(ExpressionVisitor visitor, ItemType contextItemType);

    /**
     * Get the type of the expression
     */

    ItemType getItemType(TypeHierarchy th);

    /**
     * Writes the selection expression to the presenter. It complements typeCheck and getItemType,
     * which report on the same expression. Implementations should present the selector as
     * compiled, so that diagnostic output reflects what matchesElement and matchesAttribute will
     * actually test.
     */
    void displayExpression(ExpressionPresenter presenter);

}
