/*
 * Validates the children of an element whose complex type uses an xs:all compositor, where
 * children may come in any order but each listed element at most once. The constructor sorts the
 * group's element particles into required and optional maps keyed by fingerprint. startElement
 * looks up each child, overwrites its map entry with the string "found" to catch repeats, and
 * builds the child's ContentValidator, following substitution group heads through global
 * declarations when no particle matches. characters enforces mixed or element-only content, and
 * endElement compares the required count seen with the required map's size.
 */
package com.welromex.validate;

import com.welromex.schema.AllModelGroup;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.UserComplexType;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
  * A AllElementValidator is used to validate elements within a complex type with
  * content of the form xs:all, that is an unordered set of elements each of which
  * occurs either optionally or exactly once.
  */

public class AllElementValidator extends AttributeValidator {

    private ComplexType type;
    boolean mixed;
    /**
     * Cleared by any child element or, in mixed content, by any text; together with emptiable it
     * lets an empty element pass even when required elements are missing.
     */
    boolean empty = true;
    boolean emptiable;
    /**
     * Both maps start with ElementParticle values; an entry is overwritten with the string "found"
     * once matched, so each map holds two kinds of value.
     */
    IntHashMap optionalElements = new IntHashMap(10);
    IntHashMap requiredElements = new IntHashMap(10);
    /**
     * Incremented only when a required entry turns into "found", which happens once per key, so it
     * never exceeds requiredElements.size().
     */
    int requiredElementsFound = 0;

    /**
     * Validator built for the most recent child; getChildValidator hands it out unless this
     * element is already invalid.
     */
    ContentValidator childValidator;

    /**
     * When true, whitespace-only text in element-only content is dropped instead of passed on.
     */
    boolean ignoreIgnorable;

    /**
    * Create an AllElementValidator to handle child elements
    */

    protected AllElementValidator(UserComplexType type)
    throws ValidationException {
        // Unresolved references met while reading the type are rethrown as ValidationException.
        try {

        this.type = type;
        mixed = type.isMixedContent();
        setAnnotation(type.getFingerprint());
        setAttributeGroup(type.getCombinedAttributeGroup());
        ModelGroupParticle allParticle = type.getAllCompositor();

        // A type without an all compositor fails at once with an unchecked exception rather than
        // as a validation error.
        if (allParticle==null) {
            throw new IllegalStateException("Calling xs:all validator, cannot find xs:all compositor");
        } 
        
        AllModelGroup all = (AllModelGroup)allParticle.getGroup();
        // Taken from the particle, so an emptiable group lets a completely empty element pass
        // endElement.
        emptiable = allParticle.isEmptiable();
        Iterator iter = all.iterateParticles();
        while (iter.hasNext()) {
            ElementParticle element = (ElementParticle)iter.next();
            int key = element.getFingerprint();
            // A particle with maxOccurs 0 goes into neither map and is treated as not in the
            // group; minOccurs 0 goes to optionalElements, anything else to requiredElements.
            if (element.getMaxOccurs()==0) {
                // no action
            } else if (element.getMinOccurs()==0) {
                optionalElements.put(key, element);
            } else {
                requiredElements.put(key, element);
            }
        }

        } catch (UnresolvedReferenceException e) {
            throw new ValidationException(e);
        }
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Any nonzero stripping setting counts as stripping.
        ignoreIgnorable = (getConfiguration().getStripsWhiteSpace() != 0);
    }

    public SchemaType getSchemaType() {
        return type;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
        throws XPathException {

        ElementDecl child = null;
        SchemaType childType = null;
        SchemaType mostSpecificType = null;

        // Masking keeps only the fingerprint bits, matching the keys built from particle
        // fingerprints.
        int key = nameCode & NamePool.FP_MASK;
        NamePool pool = getConfiguration().getNamePool();

        // Set before any check, so even a rejected child makes the element non-empty.
        empty = false;

        // Each pass looks key up in requiredElements and then optionalElements; when neither gives
        // a usable declaration, key moves to the substitution group head and the loop runs again.
        while (true) {     // go round the loop each time a substitution group head is encountered
            Object o = requiredElements.get(key);
            // A repeat is reported and the loop ends without marking anything further.
            if ("found".equals(o)) {
                ValidationException ve = new ValidationException(
                    "Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) + " appears more than once in xs:all group");
                ve.setConstraintReference(1, "cvc-model-group", "3");
                reportValidationError(ve, true, locationId);
                break;
            }
            ElementParticle p = (ElementParticle)o;
            child = (p == null ? null : p.getDeclaration());
            // An abstract declaration is never matched here; it falls through towards the global
            // lookup below.
            if (child != null && !child.isAbstract()) {
                // Left alone if an earlier pass already set childType from a substitution group
                // member's declaration.
                if (childType==null) {
                    childType = child.getType();
                    if (mostSpecificType == null) mostSpecificType = childType;
                }
                // Marking instead of removing keeps the map size equal to the number of required
                // elements, which endElement relies on.
                requiredElements.put(key, "found");
                requiredElementsFound++;
                break;
            }
            o = optionalElements.get(key);
            if ("found".equals(o)) {
                ValidationException ve = new ValidationException(
                    "Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) + " appears more than once in xs:all group");
                ve.setConstraintReference(1, "cvc-model-group", "3");
                reportValidationError(ve, true, locationId);
                break;
            }

            p = (ElementParticle)o;
            child = (p == null ? null : p.getDeclaration());
            if (child==null || child.isAbstract()) {
                // Look for a global declaration that may belong to a substitution group
                ElementDecl elem = (ElementDecl)getConfiguration().getElementDeclaration(key);
                // Stays -1 when there is no global declaration, which leads to the not-allowed
                // error.
                int head = -1;
                if (elem != null) {
                    // The element's own global declaration, found on the first pass, gives the
                    // type the child is validated against.
                    if (mostSpecificType == null) mostSpecificType = elem.getType();
                    // An abstract element used directly is reported and passed on with annotation
                    // 572; startElement returns without building a new child validator.
                    if (elem.isAbstract()) {
                        ValidationException ve = new ValidationException(
                            "Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) + " is invalid: it is declared as abstract");
                        ve.setConstraintReference(1, "cvc-particle", "2.3.1");
                        reportValidationError(ve, true, locationId);
                        // error has now been recovered from
                        super.startElement(nameCode, 572, locationId, properties);
                        return;
                    }
                    head = elem.getSubstitutionGroupHead();
                }
                if (head == -1) {
                    ValidationException ve = new ValidationException(
                        "Content model does not allow element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT));
                    ve.setConstraintReference(1, "cvc-particle", "2.3.1");
                    reportValidationError(ve, true, locationId);
                    // error has now been recovered from
                    super.startElement(nameCode, 572, locationId, properties);
                    return;
                } else {
                	// we have a substitution group: go round the loop
                    key = head;
                    childType = elem.getType();
                    continue;
                }
            }
            if (childType==null) {
                childType = child.getType();
                if (mostSpecificType == null) mostSpecificType = childType;
            }
            // The head's key is marked, not the member's, so two members of one group count as a
            // repeat.
            optionalElements.put(key, "found");
            break;
        }

        // child is null when no declaration was found, for example a repeat seen on the first
        // pass, and the child is then accepted without type checks.
        if (child==null) {
            childValidator = new AnyTypeValidator();
        } else {
            if (childType==null) {
                throw new IllegalStateException("During 'all' validation, found an element declaration but no type");
            }
            try {
                // mostSpecificType comes from the first declaration met, so a substitution
                // member's own type takes precedence over its head's type.
                childValidator = makeValidator(
                        getConfiguration(), mostSpecificType, xsiType, child, getUnderlyingReceiver());
                childValidator.setContainingElement(nameCode & NamePool.FP_MASK, locationId);
            } catch (ValidationException err) {
                // If no validator can be made, the error is reported and the child is checked as
                // any type.
                reportValidationError(err, true, locationId);
                childValidator = new AnyTypeValidator();
            }
        }
        super.startElement(nameCode, childValidator.getAnnotation(), locationId, properties);
    }

    protected ContentValidator getChildValidator() {
        // Once this element is invalid, each child gets a fresh AnyTypeValidator instead of the
        // stored one.
        return (isInvalid() ? new AnyTypeValidator() : childValidator);
    }

    public void characters(CharSequence chars, int locationId, int properties)
    throws XPathException {
        // Text marks the element non-empty only in mixed content; whitespace in element-only
        // content leaves empty unchanged.
        if (mixed) {
            nextReceiver.characters(chars, locationId, properties);
            empty = false;
        } else if (Whitespace.isWhite(chars)) {
            if (!ignoreIgnorable) {
                nextReceiver.characters(chars, locationId, properties);
            }
        } else {
            ValidationException ve = new ValidationException(
                "The content model for the type " + type.getDescription() +
                " does not allow character content");
            ve.setConstraintReference(1, "cvc-complex-type", "2.3");
            reportValidationError(ve, true, locationId);
        }
    }

    public void endElement() throws XPathException {

        // Passes when an emptiable group saw no children, the element is nil, or every required
        // key was marked.
        if ((empty && emptiable) || isNil() || requiredElements.size() == requiredElementsFound) {
            // all is OK
        } else if (requiredElements.size() - requiredElementsFound == 1) {
            IntIterator iter = requiredElements.keyIterator();
            while (iter.hasNext()) {
                int key = iter.next();
                if (!requiredElements.get(key).equals("found")) {
                    String name = getConfiguration().getNamePool().getDisplayName(key);
                    ValidationException ve = new ValidationException("Required element " +
                                                                    Err.wrap(name, Err.ELEMENT) + " is missing");
                    ve.setConstraintReference(1, "cvc-model-group", "3");
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        } else {
            // With A, B and C required and only B seen, the message gives the count 2 and lists A
            // and C, comma-separated, in the map's iteration order.
            NamePool pool = getConfiguration().getNamePool();
            StringBuffer sb = new StringBuffer(80);
            IntIterator iter = requiredElements.keyIterator();
            boolean first = true;
            while (iter.hasNext()) {
                int key = iter.next();
                if (!requiredElements.get(key).equals("found")) {
                    String name = pool.getDisplayName(key);
                    if (!first) {
                        sb.append(", ");
                    }
                    sb.append(name);
                    first = false;
                }
            }
            ValidationException ve = new ValidationException(
                (requiredElements.size() - requiredElementsFound) + " required elements are missing (" + sb + ')');
            ve.setConstraintReference(1, "cvc-model-group", "3");
            reportValidationError(ve, true, getContainingElementLocationId());
        }

        // ask the next receiver to send the endElement event to its receiver
        nextReceiver.endElement();
    }

}
