/*
 * Models a union simple type built from an ordered list of member type references, resolved on
 * each use. Validation and typing both pick the first member whose own validateContent accepts the
 * lexical value. Validation then applies this type's own facets to the whitespace-collapsed
 * string, while typing hands the typed value entirely to the chosen member. Namespace sensitivity,
 * the common atomic type and the serialized memberTypes attribute are all computed from the same
 * resolved member list, so member order decides which type a value is assigned.
 */
package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Err;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * A simple type whose values are those of any of its member types, tried in order, restricted by
 * pattern and enumeration facets applied to the whole value.
 */

public class UserUnionType extends UserSimpleType {

    /**
     * The order of references decides which member wins when several accept a value.
     * setMemberTypeReferences assigns the caller's list directly, so later changes to that list
     * show here.
     */
    private List memberTypeReferences = new ArrayList(4);

    public UserUnionType(SchemaAwareConfiguration config) {
        setConfiguration(config);
    }

    public boolean isUnionType() {
        return true;
    }

    public void addMemberTypeReference(TypeReference ref) {
        memberTypeReferences.add(ref);
    }

    public void setMemberTypeReferences(List refs) {
        memberTypeReferences = refs;
    }

    public List getMemberTypeReferences() {
        return memberTypeReferences;
    }

    /**
     * Get the member types, in order, as SimpleTypes
     */
    public List getMemberTypes() {
        List list = new ArrayList(memberTypeReferences.size());
        for (int i = 0; i < memberTypeReferences.size(); i++) {
            // Each reference is resolved at call time. A SimpleTypeDefinition target is unwrapped
            // to its SimpleType; any other target is added as is, and callers cast every entry to
            // SimpleType.
            Object t = ((TypeReference)memberTypeReferences.get(i)).getTarget();
            list.add(t instanceof SimpleTypeDefinition ? ((SimpleTypeDefinition)t).getSimpleType() : t);
        }
        return list;
    }

    /**
     * Get the first member type that accepts a value, or null if none does
     */
    private SimpleType getMatchingMember(CharSequence value, NamespaceResolver resolver, NameChecker checker) {
        for (Iterator it = getMemberTypes().iterator(); it.hasNext();) {
            SimpleType m = (SimpleType)it.next();
            // A null result means the member accepts the value. With members [A, B] that both
            // accept it, A is returned and B is never tried.
            if (m.validateContent(value, resolver, checker) == null) {
                return m;
            }
        }
        return null;
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver resolver, NameChecker checker) {
        // Membership is tested first; the union's own facets are checked only once some member has
        // accepted the value.
        if (getMatchingMember(value, resolver, checker) == null) {
            return new ValidationFailure("Value " + Err.wrap(value, Err.VALUE) +
                    " does not match any member of the union type " + getDescription());
        }
        // Facets see the collapsed string, so " a  b " is compared as "a b"; the raw value is
        // passed along as well.
        return checkAgainstFacets(StringValue.makeStringValue(Whitespace.collapseWhitespace(value)), value);
    }

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker checker)
            throws ValidationException {
        SimpleType m = getMatchingMember(value, resolver, checker);
        if (m == null) {
            throw new ValidationException("Value " + Err.wrap(value, Err.VALUE) +
                    " does not match any member of the union type " + getDescription());
        }
        // The result carries the matched member's type rather than the union's, and the union
        // facets are not checked again here.
        return m.getTypedValue(value, resolver, checker);
    }

    /**
     * Get the lowest common supertype of the atomic types of the members
     */
    public AtomicType getCommonAtomicType() {
        AtomicType common = null;
        for (Iterator it = getMemberTypes().iterator(); it.hasNext();) {
            AtomicType t = ((SimpleType)it.next()).getCommonAtomicType();
            // Folds pairwise: the first member's atomic type seeds the result and each later one
            // is merged through the type hierarchy. With no members the result stays null.
            common = common == null ? t :
                    (AtomicType)Type.getCommonSuperType(common, t, getConfiguration().getTypeHierarchy());
        }
        return common;
    }

    public boolean isNamespaceSensitive() {
        for (Iterator it = getMemberTypes().iterator(); it.hasNext();) {
            // A single namespace-sensitive member is enough to make the whole union
            // namespace-sensitive.
            if (((SimpleType)it.next()).isNamespaceSensitive()) {
                return true;
            }
        }
        return false;
    }

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "union");
        StringBuffer sb = new StringBuffer();
        for (Iterator it = getMemberTypes().iterator(); it.hasNext();) {
            // The separator is skipped while the buffer is empty, so two members give "L1 L2" with
            // no leading space.
            sb.append(sb.length() == 0 ? "" : " ").append(serializer.getTypeLink((SimpleType)it.next()));
        }
        serializer.emitAttribute("memberTypes", sb.toString());
    }
}
