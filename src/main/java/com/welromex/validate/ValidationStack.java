/*
 * Validates a document as it streams through. Each element's start tag, namespaces and attributes
 * are held until startContent. That method resolves any xsi:type and gets the element's
 * ContentValidator, from makeValidator for the top element or from the parent validator otherwise.
 * It then pushes the validator and replays the held events to it. Text and end tags go to the
 * innermost validator, and an end tag pops it.
 */
package com.welromex.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * The head of the validation pipeline (this, then a ConstraintChecker, an IdValidator and the receiver
 * given). It routes the events of a document to a stack of ContentValidators, one per open element: a
 * child's start tag goes to its parent's validator, which supplies the child's validator; the element's
 * own attributes, startContent, characters and end tag go to its own validator. The start tag, namespaces
 * and attributes are held until startContent so that an xsi:type attribute is known first.
 */
public class ValidationStack extends ValidatingFilter {

    private final int validationMode;
    /**
     * Shared by the whole pipeline: it is the next receiver, the namespace resolver of every
     * validator, and the constraint checker of the IdValidator.
     */
    private final ConstraintChecker checker = new ConstraintChecker();
    /**
     * Holds one ContentValidator per open element, with the innermost on top.
     */
    private final Stack validators = new Stack();
    /**
     * The validator of the document element, which receives endDocument.
     */
    private ContentValidator top;

    /**
     * The pending start tag, overwritten by each startElement and read by the startContent that
     * follows it.
     */
    private int nameCode, typeCode, locationId, properties;
    private final List namespaces = new ArrayList();
    private final List attributes = new ArrayList();

    private static class Att {
        int nameCode, typeCode, locationId, properties;
        String value;

        Att(int nameCode, int typeCode, String value, int locationId, int properties) {
            this.nameCode = nameCode;
            this.typeCode = typeCode;
            this.value = value;
            this.locationId = locationId;
            this.properties = properties;
        }
    }

    /**
     * Make the validation pipeline
     * @param out the receiver of the validated (annotated) events
     * @param validationMode 1 (strict: the top element must have a global declaration) or 2 (lax)
     * @param pipe the pipeline configuration, whose location provider gives the line numbers
     */
    public ValidationStack(Receiver out, int validationMode, PipelineConfiguration pipe) {
        this.validationMode = validationMode;
        IdValidator ids = new IdValidator();
        ids.setConstraintChecker(checker);
        // The chain is linked from the far end: this filter passes to checker, checker to ids, and
        // ids to out.
        ids.setUnderlyingReceiver(out);
        checker.setUnderlyingReceiver(ids);
        setUnderlyingReceiver(checker);
        setPipelineConfiguration(pipe);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) {
        this.nameCode = nameCode;
        this.typeCode = typeCode;
        this.locationId = locationId;
        this.properties = properties;
    }

    public void namespace(int namespaceCode, int properties) {
        namespaces.add(Integer.valueOf(namespaceCode));
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) {
        attributes.add(new Att(nameCode, typeCode, value.toString(), locationId, properties));
    }

    public void startContent() throws XPathException {
        SchemaType xsiType = null;
        for (int i = 0; i < attributes.size(); i++) {
            Att a = (Att)attributes.get(i);
            // If several attributes have this fingerprint, each is resolved and reported if
            // unknown, and the last one wins.
            if ((a.nameCode & NamePool.FP_MASK) == 641) {
                xsiType = getXSIType(a.value, a.locationId);
            }
        }
        ContentValidator v;
        // An empty stack means this is the document element.
        if (validators.isEmpty()) {
            try {
                v = ContentValidator.makeValidator(nameCode, locationId, xsiType, validationMode,
                        getPipelineConfiguration(), checker);
            } catch (ValidationException e) {
                reportValidationError(e, false, locationId);
                // The error is reported and then rethrown, so processing stops at a top element
                // that has no validator.
                throw e;
            }
            if (v.getElementDeclaration() != null) {
                // Must be set before checker.startElement, which registers the identity
                // constraints of this declaration and then clears it.
                checker.setElementDeclaration(v.getElementDeclaration());
            }
            checker.startElement(nameCode, v.getAnnotation(), locationId, properties);
            top = v;
        } else {
            ContentValidator parent = (ContentValidator)validators.peek();
            // setXSIType must come before parent.startElement, which builds the child validator
            // that getChildValidator returns.
            parent.setXSIType(xsiType);
            parent.startElement(nameCode, typeCode, locationId, properties);
            v = parent.getChildValidator();
        }
        v.setPipelineConfiguration(getPipelineConfiguration());
        v.setNamespaceResolver(checker);
        validators.push(v);
        // The held events are replayed after the push and cleared before startContent, so the next
        // element starts with empty buffers.
        for (int i = 0; i < namespaces.size(); i++) {
            v.namespace(((Integer)namespaces.get(i)).intValue(), 0);
        }
        for (int i = 0; i < attributes.size(); i++) {
            Att a = (Att)attributes.get(i);
            v.attribute(a.nameCode, a.typeCode, a.value, a.locationId, a.properties);
        }
        namespaces.clear();
        attributes.clear();
        v.startContent();
    }

    /**
     * Resolve the QName of an xsi:type attribute (prefixes of the pending element first) to a type
     */
    private SchemaType getXSIType(String value, int locationId) throws XPathException {
        String qname = Whitespace.trim(value);
        int colon = qname.indexOf(':');
        // For " p:T " the trimmed name gives prefix p and local part T. For an unprefixed name the
        // colon index is -1, the prefix is empty, and the whole name becomes the local part.
        String prefix = colon < 0 ? "" : qname.substring(0, colon);
        NamePool pool = getNamePool();
        String uri = null;
        // Bindings declared on the pending element are searched first, because checker does not
        // know them yet.
        for (int i = 0; i < namespaces.size() && uri == null; i++) {
            int ns = ((Integer)namespaces.get(i)).intValue();
            if (pool.getPrefixFromNamespaceCode(ns).equals(prefix)) {
                uri = pool.getURIFromNamespaceCode(ns);
            }
        }
        if (uri == null) {
            // The true argument makes an empty prefix map to the default namespace.
            uri = checker.getURIForPrefix(prefix, true);
        }
        SchemaType type = null;
        if (uri != null) {
            int fp = pool.getFingerprint(uri, qname.substring(colon + 1));
            // A name absent from the name pool gives -1, and so no type.
            type = fp == -1 ? null : getConfiguration().getSchemaType(fp);
        }
        if (type == null) {
            ValidationException ve = new ValidationException("Unknown type " + Err.wrap(qname) + " named in xsi:type");
            ve.setConstraintReference(1, "cvc-elt", "4.2");
            // An unknown type is reported but not thrown. null is returned and the element is
            // validated without an xsi:type.
            reportValidationError(ve, false, locationId);
        }
        return type;
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (validators.isEmpty()) {
            // Text outside any element is passed on without validation.
            nextReceiver.characters(chars, locationId, properties);
        } else {
            ((ContentValidator)validators.peek()).characters(chars, locationId, properties);
        }
    }

    public void endElement() throws XPathException {
        ((ContentValidator)validators.pop()).endElement();
    }

    public void endDocument() throws XPathException {
        (top == null ? nextReceiver : top).endDocument();
    }
}
