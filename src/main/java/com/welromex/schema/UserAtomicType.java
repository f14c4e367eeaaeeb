package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Iterator;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

public class UserAtomicType extends UserSimpleType implements AtomicType {

	// cache to save re-computation when there are many nodes being validated
	private Boolean namespaceSensitive = null;

	public UserAtomicType(SchemaAwareConfiguration config) {
		setConfiguration(config);
	}
	
	public boolean isAtomicType() {
		return true;
	}
	
	/**
     * Ask as to whether the type is a Saxon-defined type
     */
    
	public boolean isBuiltInType() {
	    return false;
	}

	 /**
     * Ask whether this Simple Type is a primitive type (meaning a direct subtype
     * of xs:anySimpleType).
     */
    
    public boolean isPrimitiveType() {
        return false;
    }
	
	 /**
     * Get the common atomic type: for an atomic type, the type itself
     */

    public AtomicType getCommonAtomicType() {
        return this;
    }


	/**
     * Returns true if this is a primitive type which is ordered (that is,
     * for which ordering comparisons are allowed).
     */

    public boolean isOrdered() {
        // we can do this because we're not primitive
        return ((AtomicType)getPrimitiveItemType()).isOrdered();
    }

    /**
     * Return true if this is an abstract type, that is a type that is never instantiated
     * because every instance is always of a more specific type. 
     * @return false: simple types other than the built-in primitive types cannot be abstract
     */

    public boolean isAbstract() {
        return false;
    }

    /**
	 * Validate the type definition against the meta-schema
	 */
	 
	public boolean validate(SchemaCompiler compiler) throws SchemaException {
				
		if (!super.validate(compiler)) {
			return false;
		}
		
		// When the base is held as a definition from the schema document, the base type reference
		// is pointed at its compiled simple type.
		if (getBaseType() instanceof SimpleTypeDefinition) {
			SimpleType st = ((SimpleTypeDefinition)getBaseType()).getSimpleType();
			getBaseTypeReference().setTarget(st);
		}
        
        // the facets allowed depend on the fingerprint of the primitive type
        int prim = getPrimitiveType();
        // Starts empty, so a primitive not covered by the switch allows no facets at all and any
        // facet on such a type is reported.
        String[] applicableFacets = new String[0];
        switch (prim) {
            // xs:string, xs:hexBinary, xs:base64Binary, xs:anyURI, xs:QName, xs:NOTATION
            case 513:
            case 527:
            case 528:
            case 529:
            case 530:
            case 531:
	            applicableFacets = new String[] {
	                "length", "minLength", "maxLength", "pattern", "enumeration", "whiteSpace"};
	            break;
            // xs:boolean
            case 514:
	            applicableFacets = new String[] {
	                "pattern", "whiteSpace"};
	            break;
            // xs:decimal, xs:integer
            case 515:
            case 532:
	            applicableFacets = new String[] {
	                "totalDigits", "fractionDigits",
	                "pattern", "enumeration", "whiteSpace",
	                "minInclusive", "maxInclusive", "minExclusive", "maxExclusive"};
	            break;
            // xs:float, xs:double, and the duration, date and time types
            case 516:
            case 517:
	        case 518:
            case 519:
            case 520:
            case 521:
            case 522:
            case 523:
            case 524:
            case 525:
            case 526:
            	applicableFacets = new String[] {
	                "pattern", "enumeration", "whiteSpace",
	                "minInclusive", "maxInclusive", "minExclusive", "maxExclusive"};
	            break;
        }

        // Only the first inapplicable facet is reported; validation stops there with false.
        Iterator fit = getFacets();
        while (fit.hasNext()) {
			Facet fac = (Facet)fit.next();
			boolean found = false;
			String name = fac.getName();
			for (int i=0; i<applicableFacets.length; i++) {
				if (name.equals(applicableFacets[i])) {
					found = true;
					break;
				}	
			}
			if (!found) {
				compiler.error( 
					"The " + fac.getName() +
                        " facet is not applicable to types derived from " +
                       getNamePool().getDisplayName(prim),
					this);
				return false;
			}
		}
        return true;
    }
    
	/**
	 * An atomic item matches if its type label has this type's fingerprint or is a subtype of this
	 * type; non-atomic items never match. allowURIPromotion is not consulted.
	 */
	public boolean matchesItem(Item item, boolean allowURIPromotion, Configuration config) {
	    if (item instanceof AtomicValue) {
	        AtomicValue av = (AtomicValue)item;
	        TypeHierarchy th = config.getTypeHierarchy();
	        AtomicType suppliedItemType = av.getItemType(th);
	        return suppliedItemType.getFingerprint()==getFingerprint() || th.isSubType(suppliedItemType, this);
	    } else {
	        return false;
	    }
	}
	

	/**
	 * Validate a (xs:string) value against this atomic type
	 * @return a ValidationFailure if the string does not conform, otherwise null
	 */

	public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker checker) {	
		
	    ValidationFailure result = null;

	    // QName and NOTATION values need their prefix resolved to a URI, so plain string
	    // conversion cannot check them; a missing resolver is a caller error, hence an unchecked
	    // exception rather than a ValidationFailure.
	    if (isNamespaceSensitive()) {
	        if (nsResolver==null) {
	            throw new UnsupportedOperationException("Cannot validate a QName without a namespace resolver");
	        }
	    
	        // values of type QName and NOTATION need special treatment

		    try {
		        // Leading and trailing whitespace is trimmed before the lexical check, so " p:x "
		        // is checked as "p:x"; error messages quote the untrimmed value.
		        CharSequence lexicalValue = Whitespace.trimWhitespace(value);
		        if (!checker.isQName(lexicalValue.toString())) {
		            return new ValidationFailure("Invalid lexical QName " + Err.wrap(value));
		        }
		        String[] parts = checker.getQNameParts(lexicalValue);
		        String uri = nsResolver.getURIForPrefix(parts[0], true);
		        // An undeclared prefix yields a failure result, not an exception.
		        if (uri == null) {
		        	return new ValidationFailure("Namespace prefix " + Err.wrap(parts[0]) + " has not been declared");
		        }
		        QualifiedNameValue qnameVal;
				// Only an xs:QName primitive gives a QNameValue; every other namespace-sensitive
				// primitive is built as a NotationValue.
				if (getPrimitiveItemType().equals(BuiltInAtomicType.QNAME)) {
					qnameVal = new QNameValue(parts[0], uri, parts[1], BuiltInAtomicType.QNAME, checker);
				} else {
					qnameVal = new NotationValue(parts[0], uri, parts[1], checker);
				}
                // Labelled with this user type before the facets are checked against it.
                qnameVal.setTypeLabel(this);
		        return validate(qnameVal, lexicalValue, checker);
		    } catch (QNameException err) {
		        return new ValidationFailure("Invalid lexical QName " + Err.wrap(value));
		    } catch (XPathException err) {
			    return new ValidationFailure(err.getMessage());
			} 		        
	    } else {
    		// A failed conversion is returned as the result; a successful one leaves result null,
    		// meaning valid.
    		ConversionResult v = StringValue.convertStringToAtomicType(value, this, checker);	    		    	
	    	if (v instanceof ValidationFailure) {
	    		result = (ValidationFailure)v;
	    	}
    	}
		return result;
	}
	
    /**
     * Get the typed value
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker checker) throws ValidationException {

		String prefix, localName, uri;
        
        if (isNamespaceSensitive()) {

		    try {
		        SchemaAwareConfiguration config = getConfiguration();
				checker = config.getNameChecker();
		        
				// As in validateContent, the value is trimmed first; an unbound prefix raises
				// ValidationException instead of returning a failure.
				value = Whitespace.trimWhitespace(value);
				String[] parts = checker.getQNameParts(value.toString());
				prefix = parts[0];
				localName = parts[1];
			    uri = resolver.getURIForPrefix(prefix, true);
			    if (uri==null) {
			        throw new ValidationException("No namespace binding for prefix in QName value " + Err.wrap(value));
			    }
		        return SingletonIterator.makeIterator(QualifiedNameValue.makeQName(
		                    prefix, uri, localName, this, value, config));

		    } catch (QNameException err) {
		        throw new ValidationException("Malformed QName in content: " + Err.wrap(value));
		    } catch (XPathException err) {
		        throw new ValidationException("Malformed QName in content: " + Err.wrap(value));
		    }
		    
        } else {        
		    return SingletonIterator.makeIterator(StringValue.convertStringToAtomicType(value, this, null).asAtomic());
	    }
	}
    
    /**
     * Get the base type, that is, the type from which this type is derived
     * by restriction
     */

    public ItemType getSuperType(TypeHierarchy th) {
		// A base type that is not an ItemType, such as a complex type, is logged with this type's
		// description and the ClassCastException is rethrown.
		try {
            return (ItemType)getBaseType();
        } catch (ClassCastException err) {
            System.err.println("Internal failure on type " + getDescription());
            throw err;
        }
	}

    /**
     * Get the most primitive item type in the type hierarchy. This will be a primitive
     * (built-in) item type label, or this type if the base type is not atomic
     */

    public ItemType getPrimitiveItemType() {
        // A list or union base makes this type its own primitive item type. If the base is not an
        // ItemType, this type counts as primitive only when its fingerprint is a primitive type's;
        // otherwise the failure is logged and rethrown.
        try {
            ItemType s = (ItemType)getBaseType();
            if (!s.isAtomicType()) {
                return this;
            }
            return s.getPrimitiveItemType();
        } catch (ClassCastException err) {
            if (Type.isPrimitiveType(getFingerprint())) {
                return this;
            } else {
                System.err.println("Internal failure on type " + getDescription());
                throw err;
            }
        }
    }

    /**
     * Get the type corresponding to the primitive item type.
     */

    public int getPrimitiveType() {
		// Fingerprint counterpart of getPrimitiveItemType: the atomic base's primitive type,
		// otherwise this type's own fingerprint.
		SchemaType s = getBaseType();
		if (s.isAtomicType()) {
			return ((AtomicType)s).getPrimitiveType();
		} else {
			return getFingerprint();
		}
	}
	
	
	
	public boolean isNamespaceSensitive() {
		// Computed once and cached in the field; later calls return the stored answer without
		// walking the base chain.
		if (namespaceSensitive == null) {
			SimpleType st = this;

			int fp = st.getFingerprint();
			// Climbs base types while the fingerprint exceeds 1023, stepping from a complex base
			// to its simple content type; the first fingerprint of 1023 or less decides the
			// result.
			while (fp > 1023) {
					// as long as this is a user-defined type
					SchemaType base = st.getBaseType();
					if (base instanceof ComplexType) {
						st = ((ComplexType)base).getSimpleContentType();
					} else {
						st = (SimpleType)base;
					}
					fp = st.getFingerprint();
			}
			// derived from xs:QName or xs:NOTATION
			namespaceSensitive = Boolean.valueOf(fp == 530 || fp == 531);
		}
		return namespaceSensitive.booleanValue();
    }

    /**
     * Returns a hash code based on the fingerprint
     */

    public int hashCode() {
        return getFingerprint();
    }   

    /**
     * Get the item type of the atomic values produced by atomizing a value of this type
     * @return this type
     */

    public AtomicType getAtomizedItemType() {
		return this;
	}
	
	public String toString() {
	    return getNamePool().getDisplayName(getFingerprint());
	}
	
	/**
	 * Return a representation of the type suitable for use in a user interface.
	 */
	
    public String toString(NamePool namePool) {
        return toString();
    }

    public ValidationFailure validate(
			AtomicValue primValue, 
			CharSequence lexicalValue, 
			NameChecker checker) {
		// Only the facets are checked; the value is taken to be already in the primitive value
		// space.
		return checkAgainstFacets(primValue, lexicalValue);
	}
    
    
	public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
		serializer.emitAttribute("variety", "atomic");
		// primitive type guaranteed to be an atomic type
		serializer.emitAttribute("primitiveType", serializer.getTypeLink((AtomicType)getPrimitiveItemType()));
	}
    
}
