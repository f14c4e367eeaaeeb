package com.welromex.validate;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
* LaxValidator is a ContentValidator that handles xsi:type and xsi:nil attributes
* for elements that are not defined in the schema at all.
*/

public class LaxValidator extends ContentValidator {

	ContentValidator childValidator;

	/**
	 * No schema type applies, because the element is not defined in the schema.
	 */
	public SchemaType getSchemaType()  {
	    return null;
	}

   /**
    * startElement event: a child element is encountered. The main thing we have to do
    * is to handle the xsi:type attribute if present. We do this by creating a
    * ContentValidator to handle subsequent events.
    * @param nameCode the name code of the child element
    */

	public void startElement(int nameCode, int typeCode, int locationId, int properties)
	throws XPathException {
	    try {
            childValidator = makeValidator(nameCode, locationId, xsiType, 2, getPipelineConfiguration(), getUnderlyingReceiver());
	    } catch (ValidationException err) {
            String message = err.getMessage();
            // The element name is prefixed only when there is a containing element. The original
            // error is kept as the constraint reference.
            if (getContainingElement() != -1) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(err);
            reportValidationError(ve, true, locationId);
        }
        // This is checked after the child validator has been created.
        if (nil) {
            String message = "No child elements are allowed when xsi:nil is true";
            ValidationException err = new ValidationException(message);
            err.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(err, true, locationId);
        }

        // Take the type annotation from the created validator
        typeCode = childValidator.getAnnotation();
        super.startElement(nameCode, typeCode, locationId, properties);
	}

	public ContentValidator getChildValidator() {
	    return childValidator;
	}

	public void attribute(int attCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
	    // Test for the xsi:nil attribute (fingerprint 642)
        if ((attCode & NamePool.FP_MASK) == 642) {
            if (getNillability()==NIL_DISALLOWED) {
                String message = "The element is not nillable, so xsi:nil must not be present";
                ValidationException err = new ValidationException(message);
                err.setConstraintReference(1, "cvc-elt", "3.1");
                reportValidationError(err, true, locationId);
            }
            final String trimmedValue = Whitespace.trim(value);
            // Nil is set only for a trimmed value of "true" or "1", and only when nillability is
            // not NIL_IGNORED. "false" or "0" leave it unchanged.
            if (getNillability() != NIL_IGNORED &&
                    (trimmedValue.equals("true") || trimmedValue.equals("1"))) {
                nil = true;
            }
        }
        // The attribute is always passed on, with its incoming typeCode replaced by 631.
        super.attribute(attCode, 631, value, locationId, properties);
    }

    /**
    * characters method is called to handle character data, or an "all whitespace" event.
    * Non-whitespace content is reported as an error when xsi:nil is true; the text is
    * then passed on.
    * @param chars the character content
    * @param locationId the associated location in the input stream - useful if an error needs
    * to be reported
    */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Whitespace-only text is allowed under xsi:nil. The text is passed on whether or not an
        // error was reported.
        if (nil && !Whitespace.isWhite(chars)) {
            String message = "No character content is allowed when xsi:nil is true";
            ValidationException err = new ValidationException(message);
            err.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(err, true, locationId);
        }
        super.characters(chars, locationId, properties);
    }

}
