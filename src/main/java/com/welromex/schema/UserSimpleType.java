/*
 * Common base of user-defined simple types. It holds the facets declared on the type itself and
 * reaches inherited facets through the base type chain. Facets are gathered as the type is built,
 * enumerations are merged into one value set, and range values are converted when the type is
 * elaborated. checkAgainstFacets then tests a value against every applicable facet. Static helpers
 * test simple type derivation and type the fixed values read from a component model. serialize
 * writes the type with its own facets only.
 */
package com.welromex.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Err;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

import com.welromex.validate.SchemaAwareConfiguration;

/**
 * A simple type defined in a schema (atomic, list or union), with the facets defined on it.
 */

public abstract class UserSimpleType extends SchemaTypeImpl
        implements SimpleType, UserSchemaComponent, SerializableSchemaComponent {

    /**
     * The facets defined on this type itself (inherited facets are found through the base type)
     */
    private List facets = new ArrayList(4);

    public boolean isSimpleType() {
        return true;
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return false;
    }

    /**
     * Add a facet defined on this type; a second pattern becomes a branch of the first, as either may match
     */
    public void addFacet(Facet facet) {
        // For example, adding the patterns [a-z]+ and then [0-9]+ leaves one PatternFacet with two
        // branches, so a value matching either one passes. Other facet kinds are simply appended.
        for (int i = 0; i < facets.size(); i++) {
            if (facet instanceof PatternFacet && facets.get(i) instanceof PatternFacet) {
                ((PatternFacet)facets.get(i)).addBranch(facet.getValue());
                return;
            }
        }
        facets.add(facet);
    }

    public List getFacetList() {
        return facets;
    }

    public void setFacetList(List facets) {
        this.facets = facets;
    }

    /**
     * Get the facets that apply to this type: those inherited from the base type first, then its own
     */
    public Iterator getFacets() {
        return facetIterator();
    }

    /**
     * Each level's iterator is chained to its base type's iterator, ending at the first base that
     * is not a UserSimpleType.
     */
    private FacetListIterator facetIterator() {
        SchemaType base = getBaseType();
        return new FacetListIterator(facets,
                base instanceof UserSimpleType ? ((UserSimpleType)base).facetIterator() : null);
    }

    /**
     * Get the facet with a given name that applies to this type: its own, or else the base type's
     *
     * @return the facet, or null if there is none
     */
    public Facet getFacet(String name) {
        // Searches from the end, so the last facet of that name added to this type wins. Only if
        // none is found is the base type asked, recursively.
        for (int i = facets.size() - 1; i >= 0; i--) {
            if (((Facet)facets.get(i)).getName().equals(name)) {
                return (Facet)facets.get(i);
            }
        }
        SchemaType base = getBaseType();
        return base instanceof UserSimpleType ? ((UserSimpleType)base).getFacet(name) : null;
    }

    /**
     * Convert the values of the range facets to the primitive type of this (atomic) type
     */
    public void convertFacetValues() throws SchemaException {
        for (int i = 0; i < facets.size(); i++) {
            // isAtomicType returns false in this class, so range values are converted only in a
            // subclass that reports itself atomic.
            if (facets.get(i) instanceof ValueRangeFacet && isAtomicType()) {
                ((ValueRangeFacet)facets.get(i)).convertToTargetType(this, getConfiguration());
            }
        }
    }

    /**
     * Replace the enumeration facets of this type by a single facet holding the set of typed values.
     * A value that is not valid is reported to the compiler (if any) and marks the type invalid.
     */
    public void mergeEnumerationFacets(SchemaCompiler compiler) {
        EnumerationFacetSet set = null;
        for (Iterator it = facets.iterator(); it.hasNext();) {
            Object f = it.next();
            if (f instanceof EnumerationFacet) {
                AtomicValue v;
                // An atomic type converts each enumeration string to its typed value. Any other
                // type keeps the string with whitespace collapsed; for example, " a  b " becomes
                // "a b".
                if (this instanceof UserAtomicType) {
                    ConversionResult r = ((EnumerationFacet)f).getTypedValue((UserAtomicType)this);
                    if (r instanceof ValidationFailure) {
                        // The first invalid value marks the type with status 4 and ends the merge.
                        // Facets already merged are then out of the list, and no set is added.
                        setValidationStatus(4);
                        if (compiler != null) {
                            try {
                                compiler.error(((ValidationFailure)r).getMessage(), this);
                            } catch (SchemaException e) {
                                // the error has been counted; compilation fails
                            }
                        }
                        return;
                    }
                    v = (AtomicValue)r;
                } else {
                    v = StringValue.makeStringValue(Whitespace.collapseWhitespace(((Facet)f).getValue()));
                }
                if (set == null) {
                    set = new EnumerationFacetSet();
                }
                set.addEnumerationValue(v);
                // Removing through the iterator keeps the list walk from failing with a concurrent
                // modification error.
                it.remove();
            }
        }
        if (set != null) {
            // The set goes at the end of the list, after the type's other facets.
            facets.add(set);
        }
    }

    /**
     * Test a value against all the facets of this type
     *
     * @param lexical the lexical form of the value, used in the message and, for a value that is not
     *                a string, matched by the patterns (may be null)
     * @return null if the value conforms, else the failure
     */
    public ValidationFailure checkAgainstFacets(AtomicValue value, CharSequence lexical) {
        // Inherited facets and the type's own are all tested, and the first one that fails
        // produces the failure.
        for (Iterator it = getFacets(); it.hasNext();) {
            Facet f = (Facet)it.next();
            // A pattern is matched against the lexical form when the value is not a string; for
            // example, a decimal written 1.50 is matched as "1.50". With no lexical form, the
            // typed value itself is tested.
            boolean lexicalPattern = f instanceof PatternFacet && lexical != null && !(value instanceof StringValue);
            if (!f.testAtomicValue(lexicalPattern ? StringValue.makeStringValue(lexical) : value)) {
                // The message quotes the lexical form if one is given, otherwise the value's
                // string value.
                return new ValidationFailure("Value " + Err.wrap(lexical == null ? value.getStringValue() : lexical, Err.VALUE) +
                        " violates the " + f.getName() + " facet " + Err.wrap(f.getValue(), Err.VALUE) +
                        " of the type " + getDescription());
            }
        }
        return null;
    }

    /**
     * The facets are checked when the type is made from its definition; a type marked invalid then
     * stays invalid
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return getValidationStatus() != 4;
    }

    public void elaborate() throws SchemaException {
        convertFacetValues();
    }

    /**
     * The typed form of a fixed value that a component model holds as a string, since validation
     * compares typed values (the value itself if the type has no simple content, or is namespace-sensitive
     * as the model keeps no namespaces for it)
     */
    public static Value typedFixedValue(Value fixed, SchemaType type, SchemaAwareConfiguration config)
            throws SchemaException {
        // For a complex type, the simple content type is used. A complex type without simple
        // content gives null, and the value is returned unchanged.
        SimpleType st = type instanceof SimpleType ? (SimpleType)type : ((ComplexType)type).getSimpleContentType();
        if (fixed == null || st == null || st.isNamespaceSensitive()) {
            return fixed;
        }
        try {
            SequenceIterator it = st.getTypedValue(fixed.getStringValue(), null, config.getNameChecker());
            // An atomic type yields a single value; otherwise all items yielded are collected into
            // a sequence.
            return st.isAtomicType() ? (Value)it.next() : SequenceExtent.makeSequenceExtent(it);
        } catch (XPathException e) {
            // Parsing failures are rethrown as schema errors.
            throw new SchemaException(e);
        }
    }

    /**
     * Test whether a simple type is validly derived from another, given the derivations that are blocked
     *
     * @return null if it is, else the reason why not
     */
    public static String isTypeDerivationOK(SimpleType derived, SimpleType base, int block) {
        int methods = 0;
        // Walks up from derived, ORing in each step's derivation method, until base is found by
        // identity or fingerprint; the blocked methods then decide the result. The walk stops at
        // fingerprint 573 or 572 without counting that type's method. For example, a restriction
        // from base with block 1 gives "The derivation is blocked".
        for (SchemaType t = derived; t != null; t = t.getBaseType()) {
            if (t == base || t.getFingerprint() == base.getFingerprint()) {
                return (methods & block) == 0 ? null : "The derivation is blocked";
            }
            if (t.getFingerprint() == 573 || t.getFingerprint() == 572) {
                break;
            }
            methods |= t.getDerivationMethod();
        }
        // When base has fingerprint 573, a type not found below it is accepted anyway.
        if (base.getFingerprint() == 573) {
            return null;
        }
        // Otherwise, a union base accepts the type if it is validly derived from any member type,
        // each tried with the same block.
        if (base instanceof UserUnionType) {
            for (Iterator it = ((UserUnionType)base).getMemberTypes().iterator(); it.hasNext();) {
                if (isTypeDerivationOK(derived, (SimpleType)it.next(), block) == null) {
                    return null;
                }
            }
        }
        return "The type " + derived.getDescription() + " is not validly derived from the type " +
                base.getDescription();
    }

    public void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException {
        // A base with fingerprint 572 is accepted without checks. A complex base other than that
        // is always rejected.
        if (base.getFingerprint() != 572) {
            String reason = base.isSimpleType() ? isTypeDerivationOK(this, (SimpleType)base, block) :
                    "A simple type cannot be derived from the complex type " + base.getDescription();
            if (reason != null) {
                throw new SchemaException(reason);
            }
        }
    }

    /**
     * Get the whitespace normalization of this type: 0 preserve, 1 replace, 2 collapse
     */
    public int getWhitespaceAction(TypeHierarchy th) {
        // getFacet searches the base chain too, so an inherited whiteSpace facet is found here.
        Facet f = getFacet("whiteSpace");
        if (f != null) {
            return ((WhitespaceFacet)f).getWhitespaceAction();
        }
        SchemaType base = getBaseType();
        // With no whiteSpace facet, an atomic type asks its simple base type. A list or union, or
        // a type whose base is not simple, uses collapse (2).
        return isAtomicType() && base instanceof SimpleType ? ((SimpleType)base).getWhitespaceAction(th) : Whitespace.COLLAPSE;
    }

    /**
     * Get the built-in type from which this type is derived
     */
    public SchemaType getBuiltInBaseType() {
        SchemaType t = this;
        // Climbs base types until a fingerprint lies in 0..1023. For example, fingerprints 2000,
        // then 1500, then 17 return the type with 17; a fingerprint of -1 is also passed over.
        while (t.getFingerprint() < 0 || t.getFingerprint() > 1023) {
            t = t.getBaseType();
        }
        return t;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("simpleType");
        serializer.emitAttribute("id", serializer.getId(this, true));
        if (getFingerprint() != -1 && !isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            if (getTargetNamespace().length() > 0) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));
        serializeVariety(serializer);
        // Only the type's own facets are written; inherited ones are reached through the base link
        // written above.
        for (int i = 0; i < facets.size(); i++) {
            ((Facet)facets.get(i)).serializeFacet(serializer);
        }
        serializer.endElement();
    }

    /**
     * Write the variety of the type and its primitive, item or member types
     */
    protected abstract void serializeVariety(SchemaModelSerializer serializer) throws XPathException;
}
