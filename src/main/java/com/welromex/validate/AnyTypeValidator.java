package com.welromex.validate;

import com.welromex.schema.ElementDecl;

import net.sf.saxon.Err;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * This class extends LaxValidator, overriding the methods startElement, characters
 * and endElement to perform some fixups needed to support default and fixed values.
 * <p>
 * A Validator performs validation of an element in a streamed document.
 * It receives, and may pass on, events allowing the content of the element
 * to be streamed, but its primary intent is to perform validation of the element.
 * </p>
 */

public class AnyTypeValidator extends LaxValidator {

	String fixedValue = null;				// fixed value from declaration, if any
	String defaultValue = null;				// default value from declaration, if any
	boolean foundChildren = false; 		// true if there are any child elements
	FastStringBuffer buffer;		// accumulates text content for testing against a fixed or default value
	
	/**
	 * Default constructor: no fixed or default value applies
	 */
	
	public AnyTypeValidator() {
		// no action
	}
	
	/**
	 * Main constructor: create a AnyTypeValidator for an element declaration
	 * @param elementDecl the element declaration supplying fixed and default values; may be null
	 */
	
    public AnyTypeValidator(ElementDecl elementDecl) {
        if (elementDecl != null) {
            // save the fixed and default values of the declaration
        	Value fixed = elementDecl.getFixedValue();
        	if (fixed != null) {
        		// The fixed value is taken to be atomic and is compared later by its string form.
        		fixedValue = ((AtomicValue)fixed).getStringValue();
        	}
        	defaultValue = elementDecl.getDefaultValue();
        }
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) 
    throws XPathException {
        // Once invalid, child elements are passed on with a fixed annotation and are not checked
        // further.
        if (isInvalid()) {
            nextReceiver.startElement(nameCode, 572, locationId, properties);
            return;
        }
        NamePool pool = getConfiguration().getNamePool();

        // if the containing element has a fixed value, then child elements are prohibited
        if (fixedValue != null) {
            String message = "Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                    " cannot appear here, because the containing " + getContainingElementName() +
                    " element has fixed content";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            reportValidationError(ve, true, locationId);
        }
        // Set even after the fixed-content error, so no default value is emitted for this element.
        foundChildren = true;
        super.startElement(nameCode, typeCode, locationId, properties);      
    }

    public void characters(CharSequence chars, int locationId, int properties) 
    throws XPathException {
        // accumulate the content of the element if required for checking against a fixed value again at the end
    	if (fixedValue != null || defaultValue != null) {
    		// Text is kept only when a fixed or default value needs comparing or substituting. The
    		// first chunk's length sets the initial capacity.
    		if (buffer == null) buffer = new FastStringBuffer(chars.length());
    		buffer.append(chars);
    	}
        super.characters(chars, locationId, properties);
    }


    public void endElement() throws XPathException {
        // For fixed elements, check the element's string value against the fixed value
        if (fixedValue != null) {
        	if (buffer == null || buffer.length() == 0) {
        		// Empty content takes the fixed value. Because this call fills the buffer, a
        		// default value is not also emitted below.
        		characters(fixedValue, 0, 0);
        	} else if (!(buffer.toString().equals(fixedValue))) {
                String message = "The content of " + getContainingElementName() +
                    " differs from the fixed value defined in the schema. Fixed value is " +
                    Err.wrap(fixedValue, Err.VALUE) + ", actual value is " +
                    Err.wrap(buffer, Err.VALUE);
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        }
        // output the default value if there is no content and the element is not nil
        if (defaultValue != null && !foundChildren && !isNil() &&
        		(buffer == null || buffer.length() == 0) ) {
    		characters(defaultValue, 0, 0);
        }

        // ask the next receiver to send the endElement event to its receiver    
        super.endElement();
    }

}
