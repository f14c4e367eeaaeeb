/*
 * Represents a list simple type whose item type is reached through a TypeReference given to
 * setItemTypeReference. getItemType casts that reference's target, and most other methods go
 * through it, so the reference must be set first. validateContent splits the value into
 * whitespace-separated tokens and checks each token against the item type. It then tests the
 * facets against the token count and, for facets that apply to the whole list, against the
 * collapsed string. getTypedValue maps tokens to typed values lazily through a MappingIterator.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.UnfailingIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

public class UserListType extends UserSimpleType implements ListType {

	/**
	 * Stays null until setItemTypeReference is called; every method that calls getItemType
	 * dereferences it and would throw NullPointerException before then.
	 */
	private TypeReference itemTypeReference = null;

	public UserListType(SchemaAwareConfiguration config) {
		setConfiguration(config);
	}
		
	public boolean isAtomicType() {
		return false;
	}
	
	/**
     * Ask as to whether the type is a Saxon-defined type
     */
    
	public boolean isBuiltInType() {
	    return false;
	}
	
	public boolean isListType() {
		return true;
	}
	
	public TypeReference getItemTypeReference() {
		return itemTypeReference;
	}

	public SimpleType getItemType() throws UnresolvedReferenceException {
		return (SimpleType)itemTypeReference.getTarget();
	}

    /**
     * Get the common atomic type of the item type
     */

    public AtomicType getCommonAtomicType() {
        return getItemType().getCommonAtomicType();
    }

    public void setItemTypeReference(TypeReference type) {
		itemTypeReference = type;
	}
	
	/**
	 * Validate a (xs:string) value against this type
	 * @return a ValidationFailure if the string does not conform, otherwise null
	 */

	public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker checker) {

		ValidationFailure result = null;
    	SimpleType itemType = getItemType();
		StringTokenIterator iter = new StringTokenIterator(value.toString());
		// Counts the tokens for the length facets; for example "a b  c" yields 3, so a length
		// facet of 2 fails.
		int count = 0;
		while (true) {
			StringValue val = (StringValue)iter.next();
			if (val==null) {
				break;
			}
			ValidationFailure err = itemType.validateContent(val.getStringValueCS(), nsResolver, checker);				
			if (err!=null) {	
				// The first invalid item ends validation at once, so no facet is tested in that
				// case.
				return err;
			}
			count++;
		}
		// test the length facets and any other facets that apply to the list as a whole
		final Iterator fi = getFacets();
		while (fi.hasNext()) {
			Facet f = (Facet)fi.next();
			// Facets are tested in iterator order, and the break makes the first failing facet the
			// only one reported.
			if (!f.testLength(count)) {
				result = new ValidationFailure(
					"Length of list (" + count +
					") violates " + f.getName() +
					" facet " + Err.wrap(f.getValue()));
				break;
			}
			if (f.appliesToWholeList()) {
				// Tests the whitespace-collapsed original text rather than the tokens, so "  a   b
				// " is tested as "a b".
				if (!f.testAtomicValue(StringValue.makeStringValue(Whitespace.collapseWhitespace(value)))) {
					result = new ValidationFailure(
						"List " + Err.wrap(value)
						+ " violates the " + f.getName() + " facet " + Err.wrap(f.getValue()));
					break;
				}
			}
		}
		return result;
	}

	public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker checker) 
	throws ValidationException {

		UnfailingIterator iter = new StringTokenIterator(value.toString());							
		UserListMappingFunction map = new UserListMappingFunction();
		map.resolver = resolver;
		map.itemType = getItemType();
		map.nameChecker = checker;
		// Tokens are converted only as the caller advances the iterator, so a bad token surfaces
		// as an XPathException during iteration and not from this method.
		return new MappingIterator(iter, map);
	}
	
	/** 
	 * Determine whether this item type is namespace-sensitive, which it is if its
	 * item type is namespace-sensitive.
	 */
	
	public boolean isNamespaceSensitive() {
        return getItemType().isNamespaceSensitive();
    }


    /**
     * A fresh instance is filled for each getTypedValue call, so its public fields are never
     * shared between iterators.
     */
    private static class UserListMappingFunction implements MappingFunction {
    	public NamespaceResolver resolver;
    	public SimpleType itemType;
    	public NameChecker nameChecker;
    	public SequenceIterator map(Item item) throws XPathException {
			try {
				return itemType.getTypedValue(item.getStringValueCS(), resolver, nameChecker);
			} catch (ValidationException err) {
				throw new XPathException(err);
			}
    		
    	}
    }
    
    

	/**
     * Serialize the variety-related elements of a simpleType definition into the schema model representation
     */
    
	public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
		serializer.emitAttribute("variety", "list");
		serializer.emitAttribute("itemType", serializer.getTypeLink(getItemType()));
	}
    	
}
