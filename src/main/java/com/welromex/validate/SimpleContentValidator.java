package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * This class validates that the content of an element conforms to the rules for a particular
 * simple type. (This constraint is used both for elements of simple type and for elements
 * of complex type with simple content). The validator also validates that there are no
 * child elements.
 */

public class SimpleContentValidator extends AttributeValidator  {

    /**
     * The type as supplied. For a complex type with simple content, simpleType below holds its
     * content type.
     */
    private SchemaType schemaType;
    private SimpleType simpleType;
    private Value fixedValue = null;
    private String defaultValue = null;
    private boolean needToValidateConstraint = false;

    /**
     * Create a SimpleContentValidator to handle the simple-type content of an element. Note that this
     * can be used either when the element has a simple type, or when it has a complex type with simple
     * content. It is not used when the element has a complex type with element-only or mixed content.
     * @param declaration The declaration of the element being used. Separate SimpleContentValidators
     * are used for two different declarations of the same simple content type.
     * @param type the schema type of the content of the element; this will be an atomic type, a list
     * type, or a union type.
     */

    public SimpleContentValidator(ElementDecl declaration, SchemaType type) throws ValidationException {
        super();
        // This sets needToValidateConstraint to true. The lines below must come after it, because
        // they overwrite that flag.
        setSchemaType(type);
        if (declaration != null) {
            defaultValue = declaration.getDefaultValue();
            fixedValue = declaration.getFixedValue();
            setNillability(declaration.isNillable() ? NIL_ALLOWED : NIL_DISALLOWED);
            // Default and fixed values are re-validated only when the content type is not the
            // declared type object itself.
            needToValidateConstraint = (type != declaration.getType());
        } else {
            // With no declaration there is no default or fixed value, so nothing needs
            // re-checking.
            needToValidateConstraint = false;
        }
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(SchemaType type) throws ValidationException {
        schemaType = type;
        if (type.isSimpleType()) {
            simpleType = (SimpleType)type;
        } else {
            // complex type with simple content
            UserComplexType ctype = (UserComplexType)type;
            simpleType = ctype.getSimpleContentType();
            // Only complex types carry attributes. For a simple type, no attribute group is set.
            setAttributeGroup(ctype.getCombinedAttributeGroup());
        }
        // To validate the actual value, a complex type with simple content is treated just like
        // the simple content
        setAnnotation(simpleType.getFingerprint());
        // Any later change of type forces default and fixed values to be validated again.
        needToValidateConstraint = true;
    }

    /**
     * Collects all character data of the element, because endElement validates the whole text at
     * once and a value may arrive split across several calls.
     */
    private FastStringBuffer buffer = new FastStringBuffer(50);

    /**
     * Check that the element is allowed. It isn't, because this is the simple content validator!
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // Any child element is an error here. After reporting, the child is still passed on with
        // type code 572.
        String message = "Invalid child element " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                ", " + getContainingElementName() + " must have simple content";
        ValidationException ve = new ValidationException(message);
        ve.setConstraintReference(1, "cvc-type", "3.1.2");
        reportValidationError(ve, true, locationId);
        super.startElement(nameCode, 572, locationId, properties);
    }

    protected ContentValidator getChildValidator() {
        // Child elements that were reported in startElement are then handled by an
        // AnyTypeValidator.
        return new AnyTypeValidator();
    }

    /**
     * Receive notification of character data
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // The text is buffered for endElement and also forwarded downstream.
        buffer.append(chars);
        // NIL_ALLOWED means nillable, as set in the constructor. Only then is the 0x200 bit
        // added.
        if (getNillability() == NIL_ALLOWED) {
            properties = (properties | 0x200);
        }
        super.characters(chars, locationId, properties);
    }

    /**
     * The endElement method does all the work:
     * Check any content of the element against the specified schemaType,
     * and against any fixed value
     */

    public void endElement() throws XPathException {
        // A nil element may not have a fixed value. Without one, nil skips all content checks.
        if (isNil()) {
            if (fixedValue != null) {
                String message = "Element " + getContainingElementName() + " has a fixed value so it must not be nil";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.1");
                reportValidationError(ve, true, getContainingElementLocationId());
                super.endElement();
                return;
            }
        } else if (defaultValue != null && buffer.length() == 0) {
            // The default is used only for empty content. It is checked against simpleType only
            // when that type differs from the declared one.
            if (needToValidateConstraint) {
                // check the default value is OK against the simple type against which the element is declared
                ValidationFailure err = simpleType.validateContent(defaultValue, 
                        getNamespaceResolver(),
                        getConfiguration().getNameChecker());
                if (err != null) {
                    String message = "The default value " + Err.wrap(defaultValue, Err.VALUE) +
                          " for " + getContainingElementName() + " does not match the type " +
                          simpleType.getDescription() + ": " + err.getMessage();
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                    reportValidationError(ve, true, getContainingElementLocationId());
                    super.endElement();
                    return;
                }
            }
            // Supply the default value as the element content
            characters(defaultValue, 0, 0);
        } else if (fixedValue != null) {
            // Empty content with a fixed value is filled with the fixed value's canonical form, in
            // the same way as a default.
            if (buffer.length() == 0) {
                if (needToValidateConstraint) {
                    // check that the fixedValue is valid
                    ValidationFailure err = simpleType.validateContent(fixedValue.getCanonicalLexicalRepresentation(), 
                            getNamespaceResolver(),
                            getConfiguration().getNameChecker());
                    if (err != null) {
                        String message = "The fixed value " + Err.wrap(fixedValue.getStringValueCS(), Err.VALUE) +
                              " for " + getContainingElementName() + " does not match the type " +
                              simpleType.getDescription() + ": " + err.getMessage();
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                        reportValidationError(ve, true, getContainingElementLocationId());
                        super.endElement();
                        return;
                    }
                }
                // Supply the fixed value as the element content
                characters(fixedValue.getCanonicalLexicalRepresentation(), 0, 0);
            } else {
                // check the element content matches the fixedValue.
                if (simpleType.isAtomicType()) {
                    AtomicValue actual;
                    // Namespace-sensitive types such as xs:QName need the namespace resolver, so
                    // they go through getTypedValue. Other atomic types are converted directly.
                    if (simpleType.isNamespaceSensitive()) {
                        // gets atomized to a single value
                        SequenceIterator iter = simpleType.getTypedValue(buffer,
                                getNamespaceResolver(),
                                getConfiguration().getNameChecker());
                        // An atomic type yields one item, so only the first is read.
                        actual = (AtomicValue)iter.next();
                    } else {
                        ConversionResult result = StringValue.convertStringToAtomicType(buffer, (AtomicType)simpleType, null);
                        if (result instanceof ValidationFailure) {
                            ValidationException ve = ((ValidationFailure)result).makeException();
                            ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                            reportValidationError(ve, true, getContainingElementLocationId());
                            super.endElement();
                            return;
                        }
                        actual = (AtomicValue)result;
                    }
                    // Comparison uses the schema-comparable form, so different lexical forms of
                    // one value match. For xs:decimal, "1.0" equals a fixed value of 1.
                    if (!actual.getSchemaComparable().equals(fixedValue.getSchemaComparable())) {
                        String message = "The content " + Err.wrap(buffer, Err.VALUE) + " of " + getContainingElementName() +
                                " does not match the fixed value " + Err.wrap(fixedValue.getStringValue(), Err.VALUE);
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                        reportValidationError(ve, true, getContainingElementLocationId());
                    }
                } else {
                    // List and union types compare the whole typed sequence with the fixed value
                    // item by item, using the codepoint collation.
                    Configuration config = getConfiguration();
                    NamespaceResolver resolver = null;
                    if (simpleType.isNamespaceSensitive()) {
                        resolver = getNamespaceResolver();
                    }
                    SequenceIterator actual = simpleType.getTypedValue(buffer,
                            resolver, config.getNameChecker());
                    if (!DeepEqual.deepEquals(
                            fixedValue.iterate(), actual,
                            new GenericAtomicComparer(CodepointCollator.getInstance(),
                                    config.getConversionContext()), config, 0)) {
                        String message = "The content " + Err.wrap(buffer, Err.VALUE) + " of " + getContainingElementName() +
                                " does not match the fixed value " + Err.wrap(fixedValue.getStringValue(), Err.VALUE);
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                        reportValidationError(ve, true, getContainingElementLocationId());
                    }
                }
            }
        } else {
            // no default or fixed value
            ValidationFailure err = simpleType.validateContent(buffer, getNamespaceResolver(), getConfiguration().getNameChecker());
            if (err != null) {
                String message = "The content " + Err.wrap(buffer, Err.VALUE) + " of " + getContainingElementName() +
                        " does not match the declared simple type. " + err.getMessage();
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                reportValidationError(ve, true, getContainingElementLocationId());
                super.endElement();
                return;
            }
        }

        // Every path reaches super.endElement exactly once; the early exits call it before
        // returning.
        super.endElement();
    }

}
