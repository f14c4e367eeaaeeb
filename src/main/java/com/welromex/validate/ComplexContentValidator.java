/*
 * Validates the children and text of an element whose type has complex content, and inherits
 * attribute handling from AttributeValidator. Each child start is looked up as a transition from
 * the current automaton state. The edge's term, an element declaration or a wildcard, decides
 * which validator is kept in childValidator for that child and what annotation the child gets.
 * Text is either buffered (mixed content) or must be whitespace. At endElement the buffered text
 * is checked against a fixed value or replaced by a default, and the state must be final unless
 * the element is nil or already invalid.
 */
package com.welromex.validate;

import com.welromex.fsa.AutomatonState;
import com.welromex.fsa.Edge;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.Term;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

public class ComplexContentValidator extends AttributeValidator {

    UserComplexType type;
    boolean mixed;
    String fixedValue = null;
    String defaultValue = null;
    /**
     * Current position in the content model: it starts at the type's initial state and moves to
     * the target of each accepted edge, and endElement requires it to be final.
     */
    AutomatonState state;
    ContentValidator childValidator; // the validator being used to check the child element currently being processed
    /**
     * When true, whitespace-only text in element-only content is dropped instead of passed on.
     */
    boolean ignoreIgnorable;
    /**
     * Created lazily and filled only in mixed content, so endElement can compare the collected
     * text with the fixed value or decide that a default applies.
     */
    FastStringBuffer buffer;
    /**
     * Set by the first child start, even one the content model rejects, and it stops the default
     * value from being inserted.
     */
    boolean foundChildren = false;

    /**
     * The type is applied first, so the automaton and attribute rules exist before the defaults
     * are read. A null declaration leaves both defaultValue and fixedValue null.
     */
    public ComplexContentValidator(ElementDecl declaration, UserComplexType type)
            throws ValidationException {
        setSchemaType(type);
        if (declaration != null) {
            defaultValue = declaration.getDefaultValue();
            try {
                Value fixed = declaration.getFixedValue();
                if (fixed != null) {
                    // Only the string form is kept, and endElement compares it exactly with the
                    // buffered text: a fixed value "5" does not match content " 5".
                    fixedValue = fixed.getStringValue();
                }
            } catch (XPathException err) {
                // no action: the fixed value is ignored
            }
        }
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // A nonzero whitespace-stripping setting in the configuration turns on dropping of
        // whitespace-only text.
        ignoreIgnorable = getConfiguration().getStripsWhiteSpace() != 0;
    }

    /**
     * Resets the automaton to the type's initial state. A ValidationException from
     * setAttributeGroup, raised for unresolved references, is passed on to the caller.
     */
    public void setSchemaType(UserComplexType type) throws ValidationException {
        this.type = type;
        mixed = type.isMixedContent();
        state = type.getInitialState();
        setAnnotation(type.getFingerprint());
        setAttributeGroup(type.getCombinedAttributeGroup());
    }

    public SchemaType getSchemaType() {
        return type;
    }

    /**
     * Notify the start of an element node.
     * @param nameCode the name of the element.
     * @param typeCode the type annotation of the element
     * @param locationId the location of the element
     * @param properties properties of the element
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {

        // Logic when the schema type is invalid
        if (isInvalid()) {
            // Once the element is invalid, children are not checked against the content model, the
            // state is not advanced, and each child is passed on with annotation 572.
            nextReceiver.startElement(nameCode, 572, locationId, properties);
            return;
        }

        // Normal logic when an element appears inside a schema-validated element

        NamePool pool = getConfiguration().getNamePool();

        // Any child of an element with a fixed value is an error. If reporting returns, the
        // transition lookup still runs.
        if (fixedValue != null) {
            String message = "Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                    " cannot appear here, because the containing " + getContainingElementName() +
                    " element has fixed content";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            reportValidationError(ve, true, locationId);

        }

        // Set before the lookup, so a rejected child also suppresses the default value.
        foundChildren = true;

        int fingerprint = nameCode & NamePool.FP_MASK;
        // Transitions are keyed by fingerprint, the name code masked with NamePool.FP_MASK.
        Edge edge = state.getTransition(fingerprint, pool);    // lookup the transition using the current state

        if (edge == null) {
            // we have a failed validation

            CharSequence allowedElements = state.listAllowedElements();
            String message = "The content model does not allow element " +
                    Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                    " to appear here. " + allowedElements.toString();
            // A containing element of -1 means none is recorded, and only then is the "In content
            // of" prefix left off.
            if (getContainingElement() != -1) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            reportValidationError(ve, true, locationId);

            // The state is not changed, so the next sibling is checked against the same state.
            nextReceiver.startElement(nameCode, 572, locationId, properties);
            return;
        }

        // process the transition

        state = edge.getTargetState();

        // The accepted edge's term decides how the child is validated: through its own element
        // declaration, or through a wildcard's processContents mode.
        Term term = edge.getTerm();
        int annotation;
        // if the term is not a wildcard, set up a validator for the content

        if (term instanceof ElementDecl) {
            ElementDecl decl = (ElementDecl)term;

            try {
                // The child's validator is built from the declared type together with any xsi:type
                // seen on the child.
                childValidator = makeValidator(getConfiguration(), decl.getType(), xsiType, decl, getUnderlyingReceiver());
            } catch (ValidationException e) {
                String message = e.getMessage();
                if (getContainingElement() != -1) {
                    message = "In content of " + getContainingElementName() + ": " + message;
                }
                ValidationException ve = new ValidationException(message);
                ve.setSourceLocator(e.getLocator());
                ve.setConstraintReference(e.getConstraintSchemaPart(), e.getConstraintName(),
                        e.getConstraintClauseNumber());
                reportValidationError(ve, true, locationId);
                // A StripValidator takes the failed child's place, so the subtree still has a
                // validator and an annotation to read.
                childValidator = new StripValidator();
            }
            childValidator.setContainingElement(decl.getFingerprint(), locationId);
            annotation = childValidator.getAnnotation();

        } else {

            Wildcard card = (Wildcard)term;
            String mode = card.getProcessContents();
            // Strict mode needs a global element declaration for the name, unless the child
            // carries an xsi:type, which is then used as the type.
            if (mode.equals("strict")) {

                // find the elementdecl for the element
                ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
                if (decl == null) {
                    // no element declaration was found
                    if (xsiType == null) {
                        String message = "No element declaration found for element " +
                                Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT);
                        if (getContainingElement() != -1) {
                            message = "In content of " + getContainingElementName() + ": " + message;
                        }
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "cvc-wildcard", "2");
                        reportValidationError(ve, true, locationId);

                        nextReceiver.startElement(nameCode, 572, locationId, properties);
                        return;
                    } else {
                        // we have an xsi:type
                        childValidator = makeValidator(getConfiguration(), xsiType, xsiType, null, getUnderlyingReceiver());
                    }
                } else {

                    try {
                        childValidator = makeValidator(getConfiguration(), decl.getType(), xsiType, decl, getUnderlyingReceiver());
                    } catch (ValidationException e) {
                        reportValidationError(e, true, locationId);
                        childValidator = new StripValidator();
                        // This path sets the underlying receiver on the StripValidator directly,
                        // which the ElementDecl branch does not.
                        childValidator.setUnderlyingReceiver(getUnderlyingReceiver());
                    }

                }
                childValidator.setContainingElement(fingerprint, locationId);
                annotation = childValidator.getAnnotation();

            } else if (mode.equals("lax")) {

                // process contents "lax"

                ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
                // Lax mode with no global declaration uses xsi:type if present; otherwise a
                // LaxValidator is set up by hand and the annotation is -1.
                if (decl == null) {
                    // no element declaration was found
                    if (xsiType != null) {
                        childValidator = makeValidator(getConfiguration(), xsiType, xsiType, null, getUnderlyingReceiver());
                        annotation = childValidator.getAnnotation();

                    } else {
                        // we have a bypass situation
                        childValidator = new LaxValidator();
                        childValidator.setPipelineConfiguration(getPipelineConfiguration());
                        childValidator.setContainingElement(fingerprint, locationId);
                        childValidator.setUnderlyingReceiver(getUnderlyingReceiver());
                        annotation = -1;
                    }
                } else {

                    try {
                        childValidator = makeValidator(getConfiguration(), decl.getType(), xsiType, decl, getUnderlyingReceiver());
                    } catch (ValidationException e) {
                        String message = e.getMessage();
                        if (getContainingElement() != -1) {
                            message = "In content of " + getContainingElementName() + ": " + message;

                            // The prefixed copy keeps the original constraint reference. Without a
                            // containing element, the original exception is reported unchanged.
                            ValidationException ve = new ValidationException(message);
                            ve.setConstraintReference(e);
                            reportValidationError(ve, true, locationId);
                        } else {
                            reportValidationError(e, true, locationId);
                        }
                        childValidator = new StripValidator();
                    }
                    childValidator.setContainingElement(fingerprint, locationId);
                    annotation = childValidator.getAnnotation();

                }
            } else {
                // process = "skip"

                annotation = -1;
                // Skip mode never looks up a declaration: the annotation is -1 and the child goes
                // to a StripValidator.
                childValidator = new StripValidator();
                childValidator.setUnderlyingReceiver(getUnderlyingReceiver());
            }

        }
        // AttributeValidator.startElement resets the ID-attribute count and reports a child under
        // xsi:nil before passing the start on.
        super.startElement(nameCode, annotation, locationId, properties);
    }


    /**
     * An invalid element gets a new AnyTypeValidator on every call. Otherwise the result is the
     * validator chosen by the most recent startElement.
     */
    protected ContentValidator getChildValidator() {
        if (isInvalid()) {
            return new AnyTypeValidator();
        } else {
            return childValidator;
        }
    }


    /**
     * Notify a chunk of character data
     * @param chars the data
     * @param locationId the location of the character data
     * @param properties properties of the character data
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {

        // Mixed content accepts any text: every chunk is appended to the buffer and passed on
        // without checks.
        if (mixed) {
            if (buffer == null) {
                buffer = new FastStringBuffer(chars.length());
            }
            buffer.append(chars);
            nextReceiver.characters(chars, locationId, properties);
        } else {
            // In element-only content, whitespace is forwarded or dropped according to
            // ignoreIgnorable. Non-whitespace text is reported and not forwarded.
            if (Whitespace.isWhite(chars)) {
                if (!ignoreIgnorable) {
                    nextReceiver.characters(chars, locationId, properties);
                }
            } else {
                // non-whitespace data is not allowed
                String message = "The content model for " + getContainingElementName() +
                        " does not allow character content";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-complex-type", "2.3");
                reportValidationError(ve, true, locationId);
            }
        }
    }

    /**
     * Notify the end of the element.
     */

    public void endElement() throws XPathException {

        // If the element has fixed content, check if the actual content
        // matches the fixed content

        if (fixedValue != null) {
            // A nil element with a fixed value is reported, and the early return skips the default
            // and completeness checks.
            if (isNil()) {
                String message = "Element " + getContainingElementName() +
                        " has a fixed value so it must not be nil";
                ValidationException ve = new ValidationException(message);
                reportValidationError(ve, true, getContainingElementLocationId());
                nextReceiver.endElement();
                return;

            }

            // If there is no character content, supply the fixed value as the content

            if (buffer == null || buffer.length() == 0) {
                // Empty content receives the fixed value through characters(), so it gets the same
                // mixed or element-only handling as real text. In mixed content this also fills
                // the buffer.
                characters(fixedValue, 0, 0);

            } else if (!buffer.toString().equals(fixedValue)) {
                String message = "The content of " + getContainingElementName() +
                        " differs from the fixed value defined in the schema. " +
                        "Fixed value is " + Err.wrap(fixedValue, Err.VALUE) +
                        ", actual value is " + Err.wrap(buffer, Err.VALUE);
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        }

        // The default applies only when the element is not nil, no child element started and no
        // text was buffered.
        if (defaultValue != null && !foundChildren && !isNil()
                && (buffer == null || buffer.length() == 0)) {
            // For example, <a/> with default "x" has no children and a null buffer, so "x" is
            // emitted. In mixed content, a fixed value inserted above has already filled the
            // buffer, so it is not followed by the default.
            characters(defaultValue, 0, 0);
        }
        // Incomplete content is reported only when the element is neither nil nor already invalid,
        // so a nil element may end in a non-final state.
        if (!state.isFinalState() && !isNil() && !isInvalid()) {
            // we haven't reached a final state: report a failure
            String message = "The content of " + getContainingElementName() +
                    " is incomplete. " +
                    state.listAllowedElements();
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            reportValidationError(ve, true, getContainingElementLocationId());
        }
        nextReceiver.endElement();
    }


}
