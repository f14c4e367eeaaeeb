/*
 * Models a constraining facet of a simple type and creates the right subclass from a facet name
 * read from a schema. makeFacet maps the name, by its position in a sorted table of names, to a
 * concrete facet class. It then stores the written value through setValue, which a subclass may
 * override to parse and check the value. Validation uses testLength for list lengths and
 * testAtomicValue for values. checkFacetRestriction checks a derived facet against the facets of
 * the base type, and the nested LengthBound covers minLength and maxLength.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Arrays;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/**
 * A constraining facet of a simple type, such as length, pattern or maxInclusive.
 */

public abstract class Facet {

    /**
     * The twelve facet names, in alphabetical order
     */
    private static final String[] NAMES = {"enumeration", "fractionDigits", "length", "maxExclusive",
            "maxInclusive", "maxLength", "minExclusive", "minInclusive", "minLength", "pattern",
            "totalDigits", "whiteSpace"};

    /**
     * The value as written in the schema
     */
    protected String value;
    private boolean fixed;

    public static boolean isFacetName(String name) {
        // NAMES must stay sorted for binarySearch. The case numbers in makeFacet are positions in
        // that table, so inserting a name shifts every case after it.
        return Arrays.binarySearch(NAMES, name) >= 0;
    }

    /**
     * Make a facet from its name and its value as written in the schema
     *
     * @param resolver the namespaces in scope, for QName and NOTATION enumeration values (may be null)
     * @throws SchemaException if the name is not a facet name or the value is not valid for the facet
     */
    public static Facet makeFacet(String name, String value, SchemaAwareConfiguration config,
                                  NamespaceResolver resolver) throws SchemaException {
        Facet f;
        // An unknown name gives a negative index and falls to the default branch. For example,
        // "pattern" sits at index 9 and yields a PatternFacet built with the configuration.
        switch (Arrays.binarySearch(NAMES, name)) {
            case 0:
                EnumerationFacet e = new EnumerationFacet();
                e.setNamespaceContext(resolver);
                f = e;
                break;
            case 1: f = new DigitsFacet(DigitsFacet.FRACTION_DIGITS); break;
            case 2: f = new LengthFacet(); break;
            case 3: f = new ValueRangeFacet(ValueRangeFacet.MAX_EXCLUSIVE); break;
            case 4: f = new ValueRangeFacet(ValueRangeFacet.MAX_INCLUSIVE); break;
            case 5: f = new LengthBound(false); break;
            case 6: f = new ValueRangeFacet(ValueRangeFacet.MIN_EXCLUSIVE); break;
            case 7: f = new ValueRangeFacet(ValueRangeFacet.MIN_INCLUSIVE); break;
            case 8: f = new LengthBound(true); break;
            case 9: f = new PatternFacet(config); break;
            case 10: f = new DigitsFacet(DigitsFacet.TOTAL_DIGITS); break;
            case 11: f = new WhitespaceFacet(); break;
            default: throw new SchemaException("Unknown facet " + name);
        }
        // The value is set after construction, so an overriding setValue can reject it with a
        // SchemaException.
        f.setValue(value);
        return f;
    }

    public abstract String getName();

    public void setValue(String value) throws SchemaException {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Get the value of a facet whose value is an integer
     */
    public long toLong() {
        // A value that is not a decimal integer makes parseLong throw NumberFormatException.
        // LengthBound calls this on the base type's facet of the same name.
        return Long.parseLong(value);
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Ask whether this facet is defined on the type being derived, rather than inherited from the base type
     */
    public boolean isNewlyIntroduced(SimpleType base) {
        // The facet is compared by identity. It counts as new unless the base user type holds this
        // very object under the same name, and against any base type that is not a UserSimpleType
        // it always counts as new.
        return !(base instanceof UserSimpleType) || ((UserSimpleType)base).getFacet(getName()) != this;
    }

    /**
     * Test the length of a list (true unless this is a length facet)
     */
    public boolean testLength(int length) {
        // Facets that are not length facets accept a list of any length.
        return true;
    }

    /**
     * Ask whether the facet applies to the whole value of a list rather than to each item
     */
    public boolean appliesToWholeList() {
        return false;
    }

    public abstract boolean testAtomicValue(AtomicValue value);

    /**
     * Check that the facet is a valid restriction of the facets of the base type
     *
     * @param type the type on which the facet is defined
     * @param base the base type
     */
    public abstract void checkFacetRestriction(UserSimpleType type, SimpleType base)
            throws SchemaException, ValidationException;

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(getName());
        serializer.emitAttribute("value", getValue());
        serializer.endElement();
    }

    /**
     * The minLength (min true) and maxLength facets: bounds on the length that a length facet fixes
     */
    private static class LengthBound extends LengthFacet {

        private boolean min;

        /**
         * True for minLength and false for maxLength. The bound itself is requiredLength,
         * inherited from LengthFacet.
         */
        LengthBound(boolean min) {
            this.min = min;
        }

        public String getName() {
            return min ? "minLength" : "maxLength";
        }

        public boolean testLength(int length) {
            // Both bounds are inclusive: maxLength 5 accepts a length of 5 and rejects 6.
            return min ? length >= requiredLength : length <= requiredLength;
        }

        public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
            Facet b = base instanceof UserSimpleType ? ((UserSimpleType)base).getFacet(getName()) : null;
            // A derived bound may only narrow the base bound. A base maxLength of 10 with a
            // derived 12 fails, and so does a base minLength of 3 with a derived 2.
            if (b != null && (min ? requiredLength < b.toLong() : requiredLength > b.toLong())) {
                throw new SchemaException("In a type derived by restriction, the " + getName() +
                        " facet must not allow more than the " + getName() + " of the base type");
            }
            // A fixed base bound must be repeated with the same value; even a narrower value
            // fails.
            if (b != null && b.isFixed() && requiredLength != b.toLong()) {
                throw new SchemaException("The " + getName() + " facet is fixed in the base type and cannot be varied");
            }
            Facet max = type.getFacet("maxLength");
            // Only the minLength side is compared against the same type's maxLength; minLength 5
            // with maxLength 3 fails.
            if (min && max != null && requiredLength > max.toLong()) {
                throw new SchemaException("The minLength facet is greater than the maxLength facet");
            }
        }
    }
}
