package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.Err;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;

/**
 * This class validates that an element is empty (with no child elements).
 */

public class EmptyContentValidator
        extends AttributeValidator {


    /**
     * True only for mixed types: text may then appear even though child elements may not.
     */
    private boolean allowTextNodes;
            // null if allowTextNodes is false or if the element has no fixed or default
            // text content
    private FastStringBuffer buffer;
    private SchemaType schemaType;

    /**
     * Create an EmptyContentValidator. This handles an element that is declared to have a complex type
     * with empty content
     * @param type The type for the element
     * @throws ValidationException if the attribute group cannot be set up
     */

    public EmptyContentValidator(UserComplexType type)
    throws ValidationException {
        this.schemaType = type;
        // The combined attribute group is used so that attributes from the whole type are checked.
        setAttributeGroup(type.getCombinedAttributeGroup());
        allowTextNodes = type.isMixedContent();
        setAnnotation(type.getFingerprint());
    }

    /**
     * Get the schema type (complex or simple) associated with this element
     * @return the governing schema type
     */

    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * Factory method to make a ContentValidator for the content of child elements
     * within an element validated using this ContentValidator.
     */

    public ContentValidator getChildValidator() {
        // child elements are invalid here; validate them as xs:anyType
        return new AnyTypeValidator();
    }

    /**
    * startElement
    * Any child element is reported as invalid, because the content model is empty.
    */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)throws XPathException {
        String message = "Invalid child element " +
                        Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                        ", " + getContainingElementName() + " has an empty content model";
        ValidationException ve = new ValidationException(message);
        ve.setConstraintReference(1, "cvc-complex-type", "2.1");
        reportValidationError(ve, true, locationId);

        // Text buffered before a child element is discarded, so a fixed-value comparison sees only
        // text that follows the last child.
        buffer = null;
        // The child is passed on with type code 572 instead of the type code it arrived with.
        super.startElement(nameCode, 572, locationId, properties);
    }


    /**
    * characters
    */

    public void characters(CharSequence chars, int locationId, int properties)throws XPathException {
        if (allowTextNodes) {
            // have to buffer the text before determining whether it matches any constraints
            ElementDecl decl = getElementDeclaration();
            // Text is buffered only when there is a fixed or default value to compare against;
            // otherwise the buffer stays null.
            if (decl != null && (decl.getFixedValue()!=null || decl.getDefaultValue()!=null)) {
                if (buffer==null) {
                    buffer = new FastStringBuffer(chars.length());
                }
                buffer.append(chars);
            }
        } else {
            String message = "Character data is not allowed: " + getContainingElementName() +
                                " has an empty content model";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.1");
            reportValidationError(ve, true, locationId);
        }
        // The nil check runs whether or not text is allowed. Text in a nilled element whose
        // content is not mixed is therefore reported twice.
        if (isNil()) {
            String message = "Character data is not allowed when xsi:nil='true'";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId);
        }

        nextReceiver.characters(chars, locationId, properties);
    }

    /**
    * endElement
    * Report errors if the content of this element does not satisfy the nil, fixed or default constraints.
    * @throws ValidationException if the element does not meet schema
     * constraints
    */

    public void endElement()throws XPathException {
        if (isNil()) {
            ElementDecl decl = getElementDeclaration();
            if (decl!=null && decl.getFixedValue()!=null) {
                String message = "An element with xsi:nil='true' must not have a fixed value";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        }
        if (allowTextNodes && getElementDeclaration() != null) {
            ElementDecl decl = getElementDeclaration();
            String defaultValue = decl.getDefaultValue();
            CharSequence fixedValue = (
                    decl.getFixedValue()==null ?
                    null :
                    decl.getFixedValue().getCanonicalLexicalRepresentation());
            // The default value is used only when the element is not nil and no text was
            // buffered. It is emitted through characters(), so it lands in the buffer.
            if (defaultValue != null && !isNil() && (buffer == null || buffer.length()==0)) {
                // default value only applies if contents are absent
                characters(defaultValue, 0, 0);
            } else if (fixedValue != null) {
                // fixed value applies even if contents are absent
                if (buffer == null || buffer.length() == 0) {
                    characters(fixedValue, 0, 0);
                } else if (!buffer.toString().equals(fixedValue.toString())) {
                    String message = "The content " + Err.wrap(buffer, Err.VALUE) +
                            " of " + getContainingElementName() + " does not match the fixed value " +
                            Err.wrap(fixedValue, Err.VALUE);
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        }
        // Called last, so any default or fixed text emitted above is written inside the element.
        super.endElement();
    }

}
