package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Err;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;

/**
 * A single enumeration value held as its lexical string. It is converted only once the type to
 * check against is known.
 */
public class EnumerationFacet extends Facet
{

    /**
     * This is needed to expand the prefix of a QName or NOTATION enumeration value. It stays null
     * unless setNamespaceContext is called.
     */
    NamespaceResolver namespaceContext = null;  // used for holding the in-scope namespaces

    public String getName() {
        return "enumeration";
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ConversionResult getTypedValue(UserAtomicType type) throws UnresolvedReferenceException {
        // This method is used to convert a facet value defined on the facet of a user-derived type,
        // into a value in the value space of the base type against which the value is validated.
        // As a general rule, this is the same type as the type to which the facet applies: but
        // for list types, the facet applies to the whole list, so the base type is the item type;
        // for union types, the conversion is done to the member type that matches this value. The
        // type supplied as an argument is the base type that this facet value needs to be converted
        // to.  Note, we can assume that the type is always an atomic type, because list and union
        // types are traversed by the calling code before this method is called. So this method
        // is not required to do validation against lists and unions.

        // Note that we use strict validation for namespace prefixes, even if the parser was not schema-aware

        SchemaAwareConfiguration config = type.getConfiguration();
        NameChecker checker = config.getNameChecker();

        // If the type being tested is namespace sensitive, we will check any prefixes against the namespace context
        boolean isQName = type.isNamespaceSensitive();
        if (isQName) {
            try {
                String[] parts = checker.getQNameParts(value);
                // The context is checked after parsing, so a lexically invalid QName is reported
                // as such even when no context exists.
                if (namespaceContext == null) {
                    return new ValidationFailure("No namespace context available for expanding enumeration QName");
                }
                String uri = namespaceContext.getURIForPrefix(parts[0], true);
                if (uri == null) {
                    return new ValidationFailure("Namespace prefix " + Err.wrap(parts[0]) + " is not defined");
                }
                QualifiedNameValue qnv;
                // Subtypes of xs:QName get a QNameValue; other namespace-sensitive types get a
                // NotationValue.
                if (config.getTypeHierarchy().isSubType(type, BuiltInAtomicType.QNAME)) {
                    qnv = new QNameValue(parts[0], uri, parts[1], type, checker);
                } else {
                    qnv = new NotationValue(parts[0], uri, parts[1], checker);
                }
                // A facet failure is thrown, then caught below and returned as a
                // ValidationFailure, so callers never see an exception from here.
                ValidationFailure vf = type.validate(qnv, null, checker);
                if (vf != null) {
                    throw vf.makeException();
                }
                qnv.setTypeLabel(type);
                return qnv;
            } catch (QNameException e) {
                return new ValidationFailure("Invalid QName in enumeration facet " + Err.wrap(value, Err.VALUE));
            } catch (XPathException e) {
                return new ValidationFailure(e.getMessage());
            }
        } else {
            // Types that are not namespace-sensitive take a plain string conversion. The failure
            // message is extended with the offending value.
            ConversionResult result = StringValue.convertStringToAtomicType(value, type, checker);
            if (result instanceof ValidationFailure) {
                return new ValidationFailure("Enumeration value " + Err.wrap(value, Err.VALUE) +
                        " does not match required type. " + ((ValidationFailure)result).getMessage());
            }
            return result;
        }
    }

    public void checkFacetRestriction(UserSimpleType type, SimpleType base)
            throws SchemaException, UnresolvedReferenceException {
        if (base instanceof UserAtomicType) {
            // checking the facets of a user-defined atomic type
            getTypedValue((UserAtomicType)base);
        } else {
            // checking a list or union type.
            if (namespaceContext == null && base.isNamespaceSensitive()) {
                throw new SchemaException("No namespace context available for checking enumeration QName");
            }
            // The whole lexical value is validated against the list or union base. The namespace
            // context may be null only when the base is not namespace-sensitive.
            ValidationFailure err = base.validateContent(value, namespaceContext, type.getConfiguration().getNameChecker());
            if (err != null) {
                throw new SchemaException("Enumeration value " + Err.wrap(value) +
                         " is not permitted by the base type " + base.getDescription() + ": " + err.getMessage());
            }
        }
    }

    public void setNamespaceContext(NamespaceResolver map) {
        this.namespaceContext = map;
    }

    public boolean testAtomicValue(AtomicValue value) {
        // This accepts every value. Instance values are tested against the collected values by
        // EnumerationFacetSet.
        return true;
    }

}
