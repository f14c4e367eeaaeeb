/*
 * Implements both the totalDigits and the fractionDigits facet in one class, with the facet field
 * choosing which. setValue parses and range-checks the limit. checkFacetRestriction verifies at
 * schema-compile time that the facet suits the base type and does not loosen the base's own digit
 * facets. testAtomicValue counts the digits of a decimal or integer value against the limit.
 */
package com.welromex.schema;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.IntegerValue;

/**
 * The totalDigits and fractionDigits facets
 */

public class DigitsFacet extends Facet {

    /**
     * Selector values passed to the constructor and kept in facet; any other value makes getName
     * return null.
     */
    public static final int TOTAL_DIGITS = 0;
    public static final int FRACTION_DIGITS = 1;

    private int facet;
    /**
     * The parsed limit; it stays 0 until setValue succeeds, and getValue renders it back as a
     * string.
     */
    private int requiredValue;

    public DigitsFacet(int facetType) {
        facet = facetType;
    }

    public String getName() {
        switch (facet) {
            case TOTAL_DIGITS:
                return "totalDigits";
            case FRACTION_DIGITS:
                return "fractionDigits";
        }
        return null;
    }

    public String getValue() {
        return (requiredValue + "");
    }

    public void setValue(String value) throws SchemaException {
        super.setValue(value);
        try {
            // A non-integer string such as "2.5" raises NumberFormatException, which is turned
            // into a SchemaException naming the facet.
            requiredValue = Integer.parseInt(value);
        } catch (NumberFormatException err) {
            throw new SchemaException("Value of " + getName() + " facet must be an integer");
        }
        // totalDigits must be at least 1 and fractionDigits at least 0; the totalDigits case has
        // no break, so it also runs the negativity test, which a positive value already passes.
        switch (facet) {
            case TOTAL_DIGITS:
                if (requiredValue <= 0)
                    throw new SchemaException("Value of totalDigits must be greater than zero");
            case FRACTION_DIGITS:
                if (requiredValue < 0)
                    throw new SchemaException("Value of fractionDigits must not be negative");
        }
    }

    public void checkFacetRestriction(UserSimpleType type, SimpleType base)
            throws SchemaException, ValidationException {
        if (!base.isAtomicType()) {
            throw new SchemaException("The " + getName() + " facet is not available on the non-atomic type " +
                    type.getDescription());
        }

        // Only the base's primitive type is checked, so a user type derived several steps below
        // decimal or integer is accepted.
        int primitive = ((AtomicType)base).getPrimitiveType();

        // 532 is the integer primitive, 515 the decimal primitive
        if (primitive != 532 && primitive != 515) {
            throw new SchemaException("The " + getName() + " facet is not allowed on a type derived from the type " +
                    base.getDescription());
        }

        if (facet == FRACTION_DIGITS) {
            // An integer-derived type cannot have fraction digits, so any non-zero fractionDigits
            // is rejected.
            if (primitive == 532 &&
                    requiredValue != 0) {
                throw new SchemaException("The fractionDigits facet on an integer type must be zero");
            }
            // Compares against the totalDigits on the same derived type, so fractionDigits 3 with
            // totalDigits 2 fails.
            Facet total = type.getFacet("totalDigits");
            if (total != null) {
                if (total.toLong() < requiredValue) {
                    throw new SchemaException("The fractionDigits facet exceeds the totalDigits");
                }
            }

            // Facets on a user-defined base may only be tightened: a larger limit than the base's,
            // or any change to a limit the base marks fixed, is rejected.
            if (base instanceof UserSimpleType) {
                UserSimpleType ubase = (UserSimpleType)base;
                DigitsFacet f = (DigitsFacet)ubase.getFacet("fractionDigits");
                if (f != null) {
                    if (requiredValue > f.requiredValue) {
                        throw new SchemaException("The fractionDigits facet must not exceed the value on the base type");
                    }
                    if (f.isFixed() && requiredValue != f.requiredValue) {
                        throw new SchemaException("The fractionDigits facet is fixed in the base type and cannot be varied");
                    }
                }
            }
        }

        // The same tighten-only and fixed rules apply to totalDigits against the base's
        // totalDigits.
        if (facet == TOTAL_DIGITS && base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            DigitsFacet f = (DigitsFacet) ubase.getFacet("totalDigits");
            if (f != null) {
                if (requiredValue > f.requiredValue) {
                    throw new SchemaException("The totalDigits facet must not exceed the value on the base type");
                }
                if (f.isFixed() && requiredValue != f.requiredValue) {
                    throw new SchemaException("The totalDigits facet is fixed in the base type and cannot be varied");
                }
            }
        }
    }


    public boolean testAtomicValue(AtomicValue value) {

        // Values that are not decimals fail the facet outright instead of passing it.
        if (!(value instanceof DecimalValue || value instanceof IntegerValue)) {
            return false;     // fractionDigits and totalDigits only apply to types derived from xs:decimal
        }

        String s = value.getStringValue();
        // The sign is not a digit, so it is dropped before counting; the code relies on the string
        // being non-empty.
        if (s.charAt(0) == '-') s = s.substring(1);
        int before;
        int after;
        int dot = s.indexOf('.');
        if (dot < 0) {
            before = s.length();
            after = 0;
            // A leading zero is not significant, so "0" counts 0 digits.
            if (s.charAt(0) == '0') {
                before--;
            }
        } else {
            // For "-12.5", the stripped "12.5" has its dot at 2, giving 2 digits before and 1
            // after; "0.25" gives 0 before and 2 after once its leading zero is dropped.
            before = dot;
            after = s.length() - before - 1;
            if (s.charAt(0) == '0') {
                before--;
            }
        }

        // totalDigits bounds all counted digits, while fractionDigits bounds only those after the
        // point.
        if (facet == TOTAL_DIGITS) {
            return (before + after) <= requiredValue;
        } else {// FRACTION_DIGITS
            return after <= requiredValue;
        }
    }
}
