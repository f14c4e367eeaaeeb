package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * Compiled pattern facet
 */


public class PatternFacet extends Facet {

    Configuration config;
    StringValue requiredValue;
    RegularExpression regex;

    public PatternFacet(Configuration config) {
        this.config = config;
    }

    public String getName() {
        return "pattern";
    }

    public String getValue() {
        return requiredValue.getStringValue();
    }

    public void setValue(String value) throws SchemaException {
        super.setValue(value);
        requiredValue = StringValue.makeStringValue(value);
        try {
            // The compiled regex replaces the previous one only if compilation succeeds. A failure
            // is rethrown as a SchemaException carrying the same message.
            regex = Configuration.getPlatform().compileRegularExpression(value, 10, 1, "");
        } catch (XPathException e) {
            throw new SchemaException(e.getMessage());
        }
    }

    public void addBranch(String pat) {
        try {
            // The existing pattern and the new one are joined as alternatives. For example, "a+"
            // plus "b" becomes "(a+)|(b)".
            setValue('(' + getValue() + ")|(" + pat + ')');
        } catch (SchemaException e) {
            // A compile failure here is treated as impossible and surfaces as an unchecked error,
            // since this method declares no checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Check that this facet is consistent with other facets in the context of a given builtInType,
     * and that the values specified for the facet are permitted for a given built-in type.
     * This method is invoked during the schema compilation process.
     *
     * @param type        The type in the context of which the type must be consistent
     * @param builtInType The primitive built-in type (or other base type)
     */
    public void checkFacetRestriction(UserSimpleType type, SimpleType builtInType) throws SchemaException {
        // no checks are needed for a pattern facet
    }

    /**
     * Ask whether the rule applies to the whole list. This will be true
     * for patterns, and false for all other restrictions. The underlying facet will
     * be tested separately against each item in the list.
     */

    public boolean appliesToWholeList() {
        // A pattern is matched against the whole lexical value, not against each item of a list.
        return true;
    }

    /**
     * Verify that the given value satisfies the facet-specific component of this
     * constraint (that is, ignoring the base type)
     *
     * @param value the value being validated
     * @return true if  the facet-specific condition is satisfied
     */

    public boolean testAtomicValue(AtomicValue value) {
        // The match is against the canonical lexical form of the value. For a value that is not a
        // string, checkAgainstFacets passes the text as written (after whitespace normalization)
        // as a string value when it has it.
        return regex.matches(value.getCanonicalLexicalRepresentation());
    }
}
