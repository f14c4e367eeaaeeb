package com.welromex.schema;

import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/*
 * Facet representing 'whiteSpace'
 * Actions: 0 = preserve, 1 = replace, 2 = collapse.
 */

public class WhitespaceFacet
extends Facet {


    /**
     * The numeric order matters. The restriction check compares actions with <, so a larger number
     * must always mean stronger normalization.
     */
    int action;

    public WhitespaceFacet() {
    }

    /**
     * Get the local name of this facet element (for diagnostics)
     */

    public String getName() {
        return "whiteSpace";
    }

    public void setValue(String value) throws SchemaException {
        super.setValue(value);
        // Keywords match exactly and are case-sensitive. Anything else, including an empty string,
        // is rejected.
        if (value.equals("preserve")) {
            action = Whitespace.PRESERVE;
        }
        else if (value.equals("replace")) {
            action = Whitespace.REPLACE;
        }
        else if (value.equals("collapse")) {
            action = Whitespace.COLLAPSE;
        }
        else {
            throw new SchemaException("Invalid whiteSpace facet value: " + value);
        }
    }

    public int getWhitespaceAction() {
        return action;
    }

    /**
     * Check the validity of this facet with respect to the facets defined on the base type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base)
                                        throws SchemaException, ValidationException  {
        // rule w1: it is an error to specify any other whiteSpace facet than "collapse" on a type derived from anything but xs:string
        if (base.isListType()) {
            if (action!=Whitespace.COLLAPSE) {
                throw new SchemaException(
                "The whiteSpace facet on a list type must be {collapse}");
            }
        }
        else if (base.isUnionType()) {
            throw new SchemaException("The whiteSpace facet is not applicable to a union type");
        }
        else {
            if (base instanceof AnySimpleType) {
                // A base of anySimpleType imposes no whitespace rule.
                return;
            }
            int p = ((AtomicType)base).getPrimitiveType();
            if(type.getFingerprint()==513) {
                return;
            }
            // Only when the primitive type has this code may the facet be weaker than collapse.
            // Every other atomic primitive requires collapse.
            if (p == 513){
                // rule w2: allow restriction from {preserve} to {replace} or {collapse}, or from {replace} to {collapse}
                TypeHierarchy th = type.getConfiguration().getTypeHierarchy();
                // Example: a base with replace (1) and a restriction with preserve (0) fails,
                // while collapse (2) passes.
                if (action < base.getWhitespaceAction(th)) {
                    throw new SchemaException(
                            "The whiteSpace normalization must not be weaker than that of the base type");
                }
            }
            else if (action != Whitespace.COLLAPSE) {
                throw new SchemaException(
                        "The whiteSpace facet must be {collapse} unless the type is derived from string");
            }
        }
    }

    /**
   * Test a primitive value against this facet
   */

    public boolean testAtomicValue(AtomicValue value) {
        // whitespace has no effect on the value-space, which is all that's mapped into the type
        // it also has no effect on facet application
        return true;
    }

}
