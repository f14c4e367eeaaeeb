package com.welromex.validate;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/** This class is an abstract class forming the parent class of all Content Validators that
 * handle the attributes of an element.
 */
public abstract class AttributeValidator extends ContentValidator {
    /**
     * Both stay null when the attribute group declares no such attributes, so every use checks for
     * null first. setAttributeGroup fills them and attribute() removes entries as attributes
     * arrive.
     */
    private IntHashSet requiredAttributes = null;
        // the set of required attributes that have not yet been found on the element
    private IntHashMap defaultedAttributes = null;
        // map containing the set of defaulted/fixed attributes (currently) missing from the instance,
        // together with the associated AttributeUse.
    private IntHashMap declaredAttributes;
        // map containing the AttributeUse objects of all declared attributes
    private AttributeWildcard wildcard = null;
    /**
     * Counts attributes whose declared type passes the ID test below. Only the step to exactly 2
     * reports an error, so a third or later ID attribute adds no further message.
     */
    private int idAttributes = 0;


    public AttributeValidator() {}

    /**
     * Define the set of attributes that are legal and required in this element.
     *
     * @param attributeGroup the attribute group that defines the attributes that are
     * permitted in this element
     * @throws net.sf.saxon.type.ValidationException if an error is detected.
     */

    public void setAttributeGroup(AttributeGroupDecl attributeGroup)
            throws ValidationException {
        try {
            // A null group leaves the declared map and the wildcard unset, so every attribute
            // outside the XSI namespace is then reported as not allowed.
            if (attributeGroup != null) {
                // Entries are keyed by fingerprint, the prefix-free name, so an instance attribute
                // matches its declaration whatever prefix it uses.
                wildcard = attributeGroup.getAttributeWildcard(null);
                Iterator iter = attributeGroup.getAttributeUses();
                declaredAttributes = attributeGroup.getDeclaredAttributes();
                while (iter.hasNext()) {
                    AttributeUse use = (AttributeUse)iter.next();
                    int key = use.getFingerprint();
                    if (use.isRequired()) {
                        if (requiredAttributes==null) {
                            requiredAttributes = new IntHashSet(10);
                        }
                        requiredAttributes.add(key);
                    }
                    // A use with both a default and a fixed value ends up as a single map entry,
                    // because both branches put it under the same key.
                    if (use.getUnderlyingDefaultValue() != null) {
                        if (defaultedAttributes==null) {
                            defaultedAttributes = new IntHashMap(10);
                        }
                        defaultedAttributes.put(key, use);
                    }
                    if (use.getUnderlyingFixedValue() != null) {
                        if (defaultedAttributes==null) {
                            defaultedAttributes = new IntHashMap(10);
                        }
                        defaultedAttributes.put(key, use);
                    }
                }
            }

        } catch (UnresolvedReferenceException e) {
            // An unresolved schema reference in the group is reported to the caller as a
            // validation error.
            throw new ValidationException(e);
        }

    }

     /**
     * Notify an attribute, validate it against its declaration (if any), and pass it on.
     * @param nameCode The name of the attribute.
     * @param typeCode the type annotation of the attribute
     * @param value the attribute value
     * @param locationId the location of the attribute
     * @param properties properties of the attribute
     * @exception net.sf.saxon.trans.XPathException
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
    throws XPathException {

        // Masking drops the prefix part of the name code, giving the same fingerprint form used as
        // the key in setAttributeGroup.
        int fingerprint = nameCode & NamePool.FP_MASK;
        int annotation = typeCode;

        // Removal happens before the value is validated, so an attribute with an invalid value
        // still counts as present. It is neither reported as missing nor replaced by a default in
        // startContent.
        if (requiredAttributes != null) {
            requiredAttributes.remove(fingerprint);
        }

        if (defaultedAttributes != null) {
            defaultedAttributes.remove(fingerprint);
        }

        AttributeUse use = (declaredAttributes==null ? null :
                (AttributeUse)declaredAttributes.get(fingerprint));

        AttributeDecl decl = null;
        // A prohibited use is handled like an undeclared attribute: it falls through to the XSI
        // checks, the wildcard, or an error.
        if (use != null && !use.isProhibited()) {
            decl = (AttributeDecl)use.getTarget();
        } else {
            // no declaration found

            String uri = getNamePool().getURI(nameCode);

            // Undeclared attributes in the XSI namespace are accepted only for the fingerprints
            // listed; any other one is reported as not allowed.
            if (uri.equals(NamespaceConstant.SCHEMA_INSTANCE)) {
                switch(fingerprint) {
                    case 643:
                    case 644:
                        break;
                    case 642: {
                        // xsi:nil
                        if (getNillability()==NIL_DISALLOWED) {
                            String message = "The element is not nillable, so xsi:nil must not be present";
                            ValidationException ve = new ValidationException(message);
                            ve.setConstraintReference(1, "cvc-elt", "3.1");
                            reportValidationError(ve, true, locationId);
                        }
                        // The value is trimmed first, so " true " and "1" both set nil. Any other
                        // value leaves nil unchanged. A nillability of NIL_IGNORED never sets nil.
                        String trimmedValue = Whitespace.trim(value.toString());
                        if (getNillability()!=NIL_IGNORED && (trimmedValue.equals("true") || trimmedValue.equals("1"))) {
                            nil = true;
                        }
                        break;
                    }
                    case 641:
                        //    handled elsewhere
                        break;
                    default: {
                        String message = "Attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                                " is not allowed on " + getContainingElementName();
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "3");
                        reportValidationError(ve, true, locationId);
                    }
                }

            } else {

                // AnyAttribute rules. 
                if (wildcard != null) {
                    // there is an anyAttribute wildcard in the attribute group
                    if (!wildcard.getWildcard().matches(uri)) {
                        // A namespace the wildcard does not match is reported, but processing
                        // carries on. The global declaration lookup below still runs unless
                        // processContents is "skip".
                        String message = "Attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                             " is not allowed on " + getContainingElementName();
                            ValidationException ve = new ValidationException(message);
                            ve.setConstraintReference(1, "cvc-complex-type", "3.2.1");
                            reportValidationError(ve, false, locationId);
                    }
                    // With "lax" or "strict", a global attribute declaration is used if one
                    // exists. With "skip", decl stays null and the value is passed on unvalidated.
                    String process = wildcard.getWildcard().getProcessContents();
                    if (!process.equals("skip")) {
                        decl = (AttributeDecl)getConfiguration().getAttributeDeclaration(nameCode & NamePool.FP_MASK);
                        if (decl==null) {
                            // it isn't a global attribute
                            if (process.equals("strict")) {
                                String message = "The <xs:anyAttribute> that matches attribute " +
                                        Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                                        " requires strict validation, but no attribute declaration is available";
                            ValidationException ve = new ValidationException(message);
                            ve.setConstraintReference(1, "cvc-wildcard", "2");
                            reportValidationError(ve, false, locationId);
                            }
                        }
                    }
                } else {
                    String message = "Attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                        " is not allowed on " + getContainingElementName();
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "3");
                    reportValidationError(ve, true, locationId);
                }
            }
        }

        if (decl != null) {

            // test if it is an ID type
            SimpleType type = decl.getSimpleType();
            if (type.getBuiltInBaseType().getFingerprint() == 560) {
                idAttributes++;
                // Testing for exactly 2 gives one report per element, however many ID attributes
                // follow.
                if (idAttributes == 2) {
                    String message = "Element has more than one ID attribute";
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "5");
                    reportValidationError(ve, false, locationId);
                }
            }

            // validate the value against the declared type

            ValidationFailure err = type.validateContent(value,
                    getNamespaceResolver(), getConfiguration().getNameChecker());

            // On failure the annotation stays the incoming type code and the fixed-value check is
            // skipped.
            if (err != null) {
                err.setConstraintReference(1, "cvc-complex-type", "3");
                reportValidationError(err.makeException(), false, locationId);
            } else {
                // The declared type becomes the annotation only for a value that validated.
                annotation = type.getFingerprint();

                // check the fixed value
                boolean matchesFixed;
                // A fixed value on the attribute use takes precedence. The declaration's own fixed
                // value is consulted only for attributes matched through the wildcard, which have
                // no use.
                if (use != null) {
                    matchesFixed = use.testFixedValue(value, getNamespaceResolver());
                } else {
                    matchesFixed = decl.testFixedValue(value, getNamespaceResolver());
                }

                if (!matchesFixed) {
                    Value fixed;
                    if (use != null) {
                        fixed = use.getUnderlyingFixedValue();
                    } else {
                        fixed = decl.getFixedValue();
                    }
                    // The required value is quoted only when it is atomic; otherwise the message
                    // ends after "fixed value ".
                    String message = "The actual value " + Err.wrap(value, Err.VALUE) +
                        " of attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                        " does not match the required fixed value " +
                        (fixed instanceof AtomicValue ? Err.wrap(fixed.getStringValue(), Err.VALUE) : "");
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-au", "0");
                    reportValidationError(ve, false, locationId);
                }
            }

        }

        // Every attribute is passed on, even after an error. Only valid values carry the declared
        // type as annotation.
        nextReceiver.attribute(nameCode, annotation, value, locationId, properties);
    }



    /**
     * Notify the start of a child element node. Report an error if xsi:nil is true.
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {

        idAttributes = 0;
        // Any child element under a nil element is reported, but the child is still passed down
        // the pipeline.
        if (nil) {
            String message = "No child elements are allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId);
        }

        super.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Start the content of the element. This verifies that all required
     * attributes are present and inserts any default attributes.
     * @exception net.sf.saxon.trans.XPathException
     */

    public final void startContent() throws XPathException {

        // Output any attributes for which a default or fixed value is defined

        if (defaultedAttributes != null && getPipelineConfiguration().isExpandAttributeDefaults()) {
            // Only attributes that never appeared on the element remain in the map at this point.
            // The default value wins over the fixed value when a use has both.
            IntIterator defaultIter = defaultedAttributes.keyIterator();
            while (defaultIter.hasNext()) {
                int key = defaultIter.next();
                AttributeUse use = (AttributeUse)defaultedAttributes.get(key);
                String value = use.getUnderlyingDefaultValue();
                if (value == null) {
                    value = use.getUnderlyingFixedValue().getStringValue();
                }
                // A namespace-sensitive value such as a QName depends on the namespaces in scope
                // at this element, not where it was declared. It is therefore rechecked here
                // before being emitted.
                if (use.getAttributeDeclaration().getSimpleType().isNamespaceSensitive()) {
                    ValidationFailure err = use.getAttributeDeclaration().getSimpleType().validateContent(value,
                            getNamespaceResolver(),
                            getConfiguration().getNameChecker());
                    if (err != null) {
                    String message = "The namespace-sensitive default value is invalid in " +
                            "the namespace context where it is being used";
                    ValidationException ve = new ValidationException(message);
                    reportValidationError(ve, true, getContainingElementLocationId());

                    }

                }
                // Supplied attributes carry the declaration's simple type as annotation. They must
                // be written before startContent is passed on, because attributes precede content.
                nextReceiver.attribute(key, use.getAttributeDeclaration().getSimpleType().getFingerprint(),
                                               value, 0, 8);
            }
        }
        nextReceiver.startContent();

        // Collected messages are written as comments, and only when the element has been marked
        // invalid. They follow startContent, since comments are content.
        if (isInvalid() && pendingMessages != null) {
            for (int m=0; m<pendingMessages.size(); m++) {
                nextReceiver.comment((String)pendingMessages.get(m), 0, 0);
            }
        }

        // Missing required attributes are detected only now, after all attributes have been
        // notified.
        if (requiredAttributes != null && !requiredAttributes.isEmpty()) {
            // One missing attribute gets a singular message. Several are listed comma-separated,
            // e.g. "2 required attributes are missing (a, b)".
            if (requiredAttributes.size() == 1) {
                IntIterator iter = requiredAttributes.iterator();
                if (iter.hasNext()) {
                    int key = iter.next();
                    String name = getNamePool().getDisplayName(key);
                    String message = "Required attribute " + Err.wrap(name, Err.ATTRIBUTE) + " is missing";
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "4");
                    reportValidationError(ve, true, getContainingElementLocationId());
                }

            } else {
                FastStringBuffer sb = new FastStringBuffer(100);
                IntIterator iter = requiredAttributes.iterator();
                while (iter.hasNext()) {
                    int key = iter.next();
                    String name = getNamePool().getDisplayName(key);
                    sb.append(name);
                    if (iter.hasNext()) {
                        sb.append(", ");
                    }
                }
                String message = requiredAttributes.size() + " required attributes are missing (" + sb + ')';
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-complex-type", "4");
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        }
    }


    /**
     * Notify character data and pass it on. Report an error if xsi:nil is true
     * and the data is not all whitespace.
     * @param chars The characters
     * @param locationId the location of the character data
     * @param properties properties of the character data
     */

    public void characters(CharSequence chars, int locationId, int properties)
    throws XPathException {
        // Whitespace-only text is allowed inside a nil element; anything else is reported, though
        // still passed on.
        if (nil && !Whitespace.isWhite(chars)) {
            String message = "No character content is allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId);
        }
        nextReceiver.characters(chars, locationId, properties);

    }

}
