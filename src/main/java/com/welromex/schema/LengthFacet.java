package com.welromex.schema;

import net.sf.saxon.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;

/**
 * Represents the length facet of a simple type
 */

public class LengthFacet extends Facet {

    /**
     * Never negative: both setters reject negative values.
     */
    int requiredLength;

    public LengthFacet() {}

    public String getName() {
        return "length";
    }

    public String getValue() {
        return "" + requiredLength;
    }

    public long toLong() {
        return requiredLength;
    }

    public void setIntegerValue(int value) {
        // Unlike setValue, this reports a negative value with an unchecked exception instead of a
        // SchemaException.
        if (value < 0) {
            throw new IllegalArgumentException("length facet < 0");
        }
        requiredLength = value;
    }

    public void setValue(String value) throws SchemaException {
        super.setValue(value);
        try {
            // Integer.parseInt allows a leading sign but no surrounding whitespace. A value
            // outside int range, such as "3000000000", is reported as not an integer.
            requiredLength = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(value, Err.VALUE) + " is not an integer");
        }
        // Zero is accepted; only negative values are rejected.
        if (requiredLength < 0) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(value, Err.VALUE) + " must be a positive integer");
        }
    }


    /**
     * Check that this facet is a valid restriction of another facet with the same
     * name in a base type
     * @param type     The type (for example, the type of a simple element) where this facet is defined
     * @param base     The type from which this facet is inherited
     *@throws net.sf.saxon.type.SchemaException if the restriction is stricter than any inherited facet with the same name
     * @throws net.sf.saxon.type.ValidationException if the value of the facet is not valid against the simple type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base)
    throws SchemaException, ValidationException {

        // Check against xs:length on the base type

        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType)base;
            Facet baseFacet = ubase.getFacet("length");
            // A restriction must keep the base length exactly. With a base length of 8, a length
            // of 8 is accepted and 6 is rejected.
            if (baseFacet != null && requiredLength != ((LengthFacet)baseFacet).requiredLength) {
                throw new SchemaException(
                        "In a type derived by restriction, the length facet must not be changed");
            }

            // Check against xs:minLength on the base type

            baseFacet = ubase.getFacet("minLength");
            if (baseFacet != null) {
                // The length must lie within the base type's minLength and maxLength. For example,
                // a base minLength of 3 rejects a length of 2.
                if (requiredLength < baseFacet.toLong()) {
                    throw new SchemaException(
                            "In a type derived by restriction, the length facet is shorter than the minLength of the base type");
                }
                // A fixed minLength demands equality, even when the length is above the minimum.
                if (baseFacet.isFixed() && requiredLength != baseFacet.toLong()) {
                    throw new SchemaException(
                        "The minLength facet is fixed in the base type and cannot be varied");
                }
            }

            // Check against xs:maxLength on the base type

            baseFacet = ubase.getFacet("maxLength");
            if (baseFacet != null) {
                if (requiredLength > baseFacet.toLong()) {
                    throw new SchemaException(
                                "In a type derived by restriction, the length facet is longer than the maxLength of the base type");
                }
                if (baseFacet.isFixed() && requiredLength != baseFacet.toLong()) {
                    throw new SchemaException(
                        "The maxLength facet is fixed in the base type and cannot be varied");
                }
            }
        }

        // check against minLength and maxLength on this type

        Facet minLength = type.getFacet("minLength");
        if (minLength != null) {
            // The type's own minLength must not exceed its length. A minLength of 5 with a length
            // of 4 is rejected here.
            if (minLength.toLong() > requiredLength) {
                throw new SchemaException(
                        "The minLength facet is longer than the length facet");
            }

            // if any type in the ancestry has minLength equal to this value, and no
            // length facet, then it's OK

            long thisMin = minLength.toLong();
            boolean ok = false;
            SchemaType parent = base;
            // Walks up the base chain while the types are user-defined simple types. For example,
            // if the base has minLength 4 and no length, this type may declare both length 4 and
            // minLength 4. If no ancestor has minLength 4 without a length facet, that pair is
            // rejected.
            while (parent instanceof UserSimpleType) {
                Facet parentMinLength = ((UserSimpleType)parent).getFacet("minLength");
                if (parentMinLength != null &&
                        parentMinLength.toLong()==thisMin &&
                        ((UserSimpleType)parent).getFacet("length")==null) {
                    ok = true;
                    break;
                }
                parent = parent.getBaseType();
            }
            if (!ok) {
                throw new SchemaException(
                        "A type cannot have both a length and a minLength facet unless  " +
                                "it is derived from a type having the same minLength and no length facet");
            }
        }

        Facet maxLength = type.getFacet("maxLength");
        if (maxLength != null) {
            if (maxLength.toLong() < requiredLength) {
                throw new SchemaException(
                        "The maxLength facet is shorter than the length facet");
            }

            // if any type in the ancestry has maxLength equal to this value, and no
            // length facet, then it's OK

            long thisMax = maxLength.toLong();
            boolean ok = false;
            SchemaType parent = base;
            // Same rule as for minLength: the walk stops at the first ancestor that is not a
            // user-defined simple type.
            while (parent instanceof UserSimpleType) {
                Facet parentMaxLength = ((UserSimpleType)parent).getFacet("maxLength");
                if (parentMaxLength != null &&
                        parentMaxLength.toLong()==thisMax &&
                        ((UserSimpleType)parent).getFacet("length")==null) {
                    ok = true;
                    break;
                }
                parent = parent.getBaseType();
            }
            if (!ok) {
                throw new SchemaException(
                        "A type cannot have both a length and a maxLength facet unless  " +
                                "it is derived from a type having the same maxLength and no length facet");
            }
        }
    }


    /**
     * Test whether a given value conforms to the restrictions defined in this Facet
     *
     * @param value The value to be tested
     * @return true if the value conforms, false if not
     */

    public boolean testAtomicValue(AtomicValue value) {
        try {
            if (value instanceof StringValue) {
                // this covers xs:string and its subtypes
                return testLength(((StringValue)value).getStringLength());
            } else if (value instanceof AnyURIValue) {
                // convert it to a string to measure its length
                return testLength(((StringValue)(value.convert(BuiltInAtomicType.STRING, true,
                        null).asAtomic())).getStringLength());
            } else if (value instanceof HexBinaryValue) {
                // Binary values are measured in octets, not characters. For example, the hexBinary
                // value 0A1B has length 2.
                return testLength(((HexBinaryValue)value).getLengthInOctets());
            } else if (value instanceof Base64BinaryValue) {
                return testLength(((Base64BinaryValue)value).getLengthInOctets());
            } else if (value instanceof QualifiedNameValue) {
                // a QName always conforms to the length facet
                return true;
            } else {
                // Length is tested only on string, anyURI, binary and QName values. Any other
                // value means the facet was attached to a type where it is not expected.
                throw new AssertionError(
                    "Length facet found on unexpected type");
            }
        } catch (XPathException err) {
            // A failed conversion counts as not conforming rather than propagating an error.
            return false;
        }
    }

    public boolean testLength(int actualLength) {
        // Conformance requires exact equality, not an upper or lower bound.
        return actualLength == requiredLength;
    }


}
