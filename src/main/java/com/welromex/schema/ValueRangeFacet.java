package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.math.BigInteger;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

/*
 * Facet representing one of the value range elements minInclusive, maxInclusive, minExclusive, maxExclusive
 */

public class ValueRangeFacet
extends Facet {

    // constants defining which facet this is
    public static final int MIN_INCLUSIVE = 0;
    public static final int MAX_INCLUSIVE = 1;
    public static final int MIN_EXCLUSIVE = 2;
    public static final int MAX_EXCLUSIVE = 3;

    /**
     * Holds one of the four constants above. Any other value makes getName return null and
     * testAtomicValue return false.
     */
    int facet;

    /**
     * Once set, later calls to convertToTargetType do nothing. The first base type passed in
     * therefore fixes the converted value for good.
     */
    boolean isConverted = false;

    // the required value, after conversion to the primitive form for the datatype
    AtomicValue requiredValue;


    public ValueRangeFacet(int facetType) {
        facet = facetType;
    }

    /**
     * Get the local name of this facet element (for diagnostics)
     */
     
    public String getName() {
        switch (facet) {
            case MIN_INCLUSIVE: return "minInclusive";
            case MAX_INCLUSIVE: return "maxInclusive";
            case MIN_EXCLUSIVE: return "minExclusive";
            case MAX_EXCLUSIVE: return "maxExclusive";
            default: return null;
        }
    }

    /**
    * Get the (lexical) value assigned to this facet
    */

    public String getValue() {
        // Before conversion this is the lexical string as supplied. Afterwards it is the string
        // form of the converted primitive value.
        return requiredValue.getStringValue();
    }

    public void setValue(String value) throws SchemaException {
        super.setValue(value);
        // The value is held as a string until convertToTargetType replaces it with its primitive
        // form. testAtomicValue refuses to run before then.
        requiredValue = StringValue.makeStringValue(value);
    }

    /**
     * Check the validity of this facet with respect to the facets defined on the base type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base)
                                        throws SchemaException, ValidationException  {

        // Range facets apply only to atomic bases, so list and union bases are rejected before any
        // conversion is tried.
        if (!base.isAtomicType()) {
            throw new SchemaException("The " + getName() + " facet is not available on the non-atomic type " + base.getDescription());
        }

        // rule d2
        // This checks that if maxExclusive is specified in this type definition, and maxInclusive is defined
        // in the base, then maxInclusive in this type is not defined. There's the same rule for minExclusive and
        // minInclusive. This doesn't prevent an illegal combination maxExclusive in this type and maxInclusive in
        // a previous type, but the check always on the derivation-stage closest to the definition.
        if (isNewlyIntroduced(base)) {
            Facet other;
            if (facet == MAX_EXCLUSIVE) {
                other = type.getFacet("maxInclusive");
                if (other != null && other.isNewlyIntroduced(base)) {
                    throw new SchemaException("Cannot specify both maxExclusive and maxInclusive facets on the same type");
                }
            }
            if (facet == MIN_EXCLUSIVE) {
                other = type.getFacet("minInclusive");
                if (other != null && other.isNewlyIntroduced(base)) {
                    throw new SchemaException("Cannot specify both minExclusive and minInclusive facets on the same type");
                }
            }
        }

        // rule c1: It is an error for a range facet to be specified on a type that does not have an ordered value space
        int primitive;
        if (base instanceof UserAtomicType) {
            primitive = ((UserAtomicType)base).getPrimitiveType();
        } else if (base instanceof BuiltInAtomicType) {
            primitive = ((BuiltInAtomicType)base).getPrimitiveType();
        } else {
            // Only these two atomic type representations are expected. Any other class is treated
            // as an internal error rather than a schema error.
            throw new IllegalStateException("Unknown Atomic Type representation: " + base.getClass());
        }
        // Only the primitive type codes listed here are accepted as ordered. Any other primitive
        // type is rejected below.
        boolean OK = (primitive == 532 ||
                  primitive == 517 ||
                  primitive == 516 ||
                  primitive == 515 ||
                  primitive == 518 ||
                  primitive == 521 ||
                  primitive == 519 ||
                  primitive == 520 ||
                  primitive == 523 ||
                  primitive == 522 ||
                  primitive == 526  ||
                  primitive == 524  ||
                  primitive == 525  ||
                  primitive == 634 ||
                  primitive == 633);
        if (!OK) {
            throw new SchemaException("The " + getName() + " facet is not allowed on the unordered type " + base.getDescription());
        }

        SchemaAwareConfiguration config = type.getConfiguration();
        // This must run before the bound comparisons below, because they compare the schema
        // comparables of values in the base's primitive form.
        convertToTargetType(base, config);

        // rule c3: The value of a minimum bound must be less than the value of any maximum bound of the same simple type.
        // (for ordered types we can use <= loosely as a stand-in for op:gt and op:lt on the value spaces of the types concerned)

        if (facet == MAX_EXCLUSIVE) {
            ValueRangeFacet min = (ValueRangeFacet)type.getFacet("minExclusive");
            if (min != null) {
                // The opposite facet may not have been checked yet, so it is converted here too.
                // Its isConverted flag stops it being converted twice.
                min.convertToTargetType(base, config);
                // A result of zero is an error: maxExclusive 5 with minExclusive 5 leaves no value
                // at all.
                if (requiredValue.getSchemaComparable().compareTo(
                        min.requiredValue.getSchemaComparable()) <= 0) {
                    throw new SchemaException("maxExclusive facet is less than or equal to minExclusive");
                }
            }
            min = (ValueRangeFacet)type.getFacet("minInclusive");
            if (min != null) {
                min.convertToTargetType(base, config);
                if (requiredValue.getSchemaComparable().compareTo(
                        min.requiredValue.getSchemaComparable()) <= 0) {
                    throw new SchemaException("maxExclusive facet is less than or equal to minInclusive");
                }
            }
        } else if (facet == MAX_INCLUSIVE) {
            ValueRangeFacet min = (ValueRangeFacet)type.getFacet("minExclusive");
            if (min != null) {
                min.convertToTargetType(base, config);
                if (requiredValue.getSchemaComparable().compareTo(
                        min.requiredValue.getSchemaComparable()) <= 0) {
                    throw new SchemaException("maxInclusive facet is less than or equal to minExclusive");
                }
            }
            min = (ValueRangeFacet)type.getFacet("minInclusive");
            if (min != null) {
                min.convertToTargetType(base, config);
                // Equal values pass here: maxInclusive 5 with minInclusive 5 allows exactly the
                // value 5.
                if (requiredValue.getSchemaComparable().compareTo(
                        min.requiredValue.getSchemaComparable()) < 0) {
                    throw new SchemaException("maxInclusive facet is less than or equal to minInclusive");
                }
            }
        }

        // Rule c2: the value must be castable to the type named in the base attribute

        // We're OK if the supplied value is the same as or derived from the required type; otherwise
        // we need to check that the supplied value can be converted to an instance of the required
        // type; this acts as a check that the required value is in the required value space.


        if (base instanceof UserSimpleType) {

            // restriction of a user-defined type (which must itself be an atomic type)
            // check that the new facet value satisfies the existing facet values on the base type


            UserSimpleType ubase = (UserSimpleType)base;
            // Testing the new bound against the base type's own facets rejects a restriction that
            // widens the base range.
            ValidationFailure err =
                            ubase.checkAgainstFacets(requiredValue, null);
            if (err != null) {

                // an exclusive bound equal to the same exclusive bound of the base type is accepted

                if (getName().endsWith("Exclusive")) {
                    // Example: base maxExclusive 10 and restriction maxExclusive 10. The value 10
                    // fails the base's own test, because 10 < 10 is false, but it is the same
                    // bound, so it is accepted.
                    Facet baseFacet = ubase.getFacet(getName());
                    if (baseFacet != null) {
                        ((ValueRangeFacet)baseFacet).convertToTargetType(base, config);
                        int relation = requiredValue.getSchemaComparable().compareTo(
                            ((ValueRangeFacet)baseFacet).requiredValue.getSchemaComparable());
                        if (relation == 0) {
                            // accept it anyway
                            err = null;
                        }
                    }
                }
                if (err != null) {
                    throw new SchemaException("In a type derived by restriction, the " +
                        getName() + " facet is not a valid value of the base type");
                }
            }

        } else {
            // derivation by restriction of a built-in schema type, for example xs:integer.

            // Check that the value is in range for the base type.

            BuiltInAtomicType bbase = (BuiltInAtomicType)base;
            boolean ok = true;
            // Only integer values get an extra range check against a built-in base. Other
            // primitives rely on the conversion check alone.
            if (requiredValue instanceof Int64Value) {
                long v = ((Int64Value)requiredValue).longValue();
                ok = IntegerValue.checkRange(v, bbase);
            } else if (requiredValue instanceof BigIntegerValue) {
                BigInteger v = ((BigIntegerValue)requiredValue).asBigInteger();
                ok = IntegerValue.checkBigRange(v, bbase);
            }

            if (!ok) {
                throw new SchemaException("The value of the " + getName() + " facet is out of range for the base type");
            }
        }
    }

    /**
     * Convert the value of the facet to the appropriate primitive type required to test it. Must be
     * consistent with the rules for using these types in other facets, e.g. length, minInclusive/maxInclusive, whiteSpace.
     */

    protected void convertToTargetType(SimpleType base, Configuration config) throws SchemaException {
        // convert the value of the facet to the primitive type of the base type
        XPathContext context = config.getConversionContext();
        if (!isConverted) {
            ItemType prim = ((AtomicType)base).getPrimitiveItemType();
            ConversionResult v = requiredValue.convert((AtomicType)prim, true, context);
            if (v instanceof ValidationFailure) {
                String s = Err.wrap(requiredValue.getStringValue(), Err.VALUE);
                // A conversion failure becomes a schema error that carries the conversion message.
                throw new SchemaException("The value " + s + " of the " + getName() + " facet is not valid for the type "
                                + base.getDescription() + ". " + ((ValidationFailure)v).getMessage());
            }
            requiredValue = (AtomicValue)v;
            isConverted = true;
        }
    }

    /**
   * Test a primitive value against this facet
     * @throws AssertionError if this facet's value has not been converted to the primitive type for the base
   */

    public boolean testAtomicValue(AtomicValue value) {

        // Precondition: convertToTargetType must have been called on this facet, normally from
        // checkFacetRestriction.
        if (!isConverted) {
            throw new AssertionError("Value used in facet has not been converted to required type");
        }

        Comparable supplied = value.getSchemaComparable();
        Comparable req = requiredValue.getSchemaComparable();
        // A value with no schema comparable never satisfies a range facet.
        if (supplied == null || req == null) {
          return false;
        }
        int c = supplied.compareTo(req);
        // indeterminate ordering
        if (c == Integer.MIN_VALUE) {
            return false;
        }
        switch (facet) {
            // c compares the supplied value with the bound. With a bound of 0 and a supplied 0, c
            // is 0: minInclusive accepts it and minExclusive rejects it.
            case MIN_INCLUSIVE: return c >= 0;
            case MAX_INCLUSIVE: return c <= 0;
            case MIN_EXCLUSIVE: return c > 0;
            case MAX_EXCLUSIVE: return c < 0;
            default: return false;
        }
    }



}
