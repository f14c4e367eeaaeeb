package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * This class validates the content of an element or document.
 */


public abstract class ContentValidator extends ValidatingFilter {

    /**
     * Nillability modes. NIL_IGNORED is the default and is kept when a validator is built without
     * an element declaration. A declared element gets NIL_ALLOWED or NIL_DISALLOWED from its
     * declaration's nillable flag.
     */
    public static final int NIL_IGNORED = 0;
    public static final int NIL_ALLOWED = 1;
    public static final int NIL_DISALLOWED = 2;

    /**
     * The value -1 means the containing element is unknown, as for a document node.
     * getContainingElementName tests for exactly -1 to fall back to "this element".
     */
    private int containingElement = -1;
    private int containingElementLocation;
    protected SchemaType xsiType;
    protected boolean nil = false;
    private int nillability = NIL_IGNORED;
    private ElementDecl elementDecl;
    private NamespaceResolver namespaceResolver;

    /**
     * Type code 630 is the annotation used until a factory method or a subclass constructor calls
     * setAnnotation.
     */
    private int annotation = 630;

    protected List pendingMessages;

    /**
    * Set the fingerprint of the name of the containing element.
    * @param fingerprint The fingerprint of the name of the containing element
    * @param container The location ID of the containing element
    */

    protected void setContainingElement(int fingerprint, int container) {
        containingElement = fingerprint;
        containingElementLocation = container;
    }

    /**
    * Set the declaration of the containing element
    * @param decl The element declaration in the schema
    */

    protected void setElementDeclaration(ElementDecl decl) {
        elementDecl = decl;
    }

        /**
        * Get the declaration of the containing element
        * @return The element declaration in the schema
        */

        protected ElementDecl getElementDeclaration() {
            return elementDecl;
        }


    /**
     * Get the fingerprint of the name of the containing element
     */

    public int getContainingElement() {
        return containingElement;
    }

    /**
     * Get the numeric Location ID of the containing element
     * @return the location ID
     */

    public int getContainingElementLocationId() {
        return containingElementLocation;
    }

    /**
     * Get the name of the containing element for diagnostics
     * @return a string showing the name of the containing element, or "this element" if the
     * name is not known
     */

    protected String getContainingElementName() {
        int fp = getContainingElement();
        if (fp==-1) {
            return "this element";
        } else {
            return ("element " + Err.wrap(getNamePool().getDisplayName(fp), Err.ELEMENT));
        }
    }

    /**
    * Get the schema type associated with this validator
    */

   public abstract SchemaType getSchemaType();

    /**
     * Set the annotation to be set on outputs
     */

    protected final void setAnnotation(int annotation) {
        this.annotation = annotation;
    }

    /**
     * Get the annotation to be set on outputs
     */

    protected final int getAnnotation() {
        return annotation;
    }

    /**
     * Set the type for an xsi:type attribute
     */

    public void setXSIType(SchemaType xsiType) {
        this.xsiType = xsiType;
    }

    /**
     * Set a namespace resolver to resolve namespace prefixes used in comparison values
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Get the namespace resolver used to resolve namespace prefixes in comparison values
     */

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
    * Specify whether this element is nillable
    */

    public void setNillability(int nillability) {
        this.nillability = nillability;
    }

    /**
     * Ask whether this element is nillable
     */

    public int getNillability() {
        return nillability;
    }

    /**
     * Ask whether this element was found to be nilled
     */

    public boolean isNil() {
        return nil;
    }

    /**
     * startElement
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        // Clears any xsi:type recorded for an earlier element, so it does not carry over to this
        // one.
        xsiType = null;
        // A ConstraintChecker downstream is told which declaration governs the child about to
        // start. That declaration is obtained through getChildValidator. A child with no
        // declaration leaves the checker's previous setting in place.
        if (nextReceiver instanceof ConstraintChecker) {
            ElementDecl element = getChildValidator().getElementDeclaration();
            if (element != null) {
                ((ConstraintChecker)nextReceiver)
                    .setElementDeclaration(element);
            }
        }
        // A ValidationException from downstream goes through reportValidationError with this
        // element's location, so it does not escape startElement directly.
        try {
            nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        } catch (ValidationException ve) {
            reportValidationError(ve, true, locationId);
        }
    }

    /**
     * Factory method to construct the appropriate ContentValidator for a given element
     * in the source document
     * @param nameCode The element name code: if this is -1, it indicates that the subtree to
     * be constructed is a document node.
     * @param locationId The location of the element (for diagnostics)
     * @param validation The validation mode
     * @param xsiType The explicitly requested type of the element, or null. If present, this overrides
     * the declared type, provided it is validly derived.
     * @param pipe The pipeline configuration
     * @param nextReceiver The next receiver in the pipeline
     */

    public static ContentValidator makeValidator(int nameCode,
                                                   int locationId,
                                                   SchemaType xsiType,
                                                   int validation,
                                                   PipelineConfiguration pipe,
                                                   Receiver nextReceiver)
    throws XPathException {
        Configuration config = pipe.getConfiguration();
        ContentValidator val;
        // Mode 4 with no xsi:type gets a StripValidator. Mode 8 validates only against the
        // supplied xsiType and never looks up an element declaration.
        if (validation == 4 && xsiType==null) {
            val = new StripValidator();
        } else if (validation==8) {
            val = makeValidator(
                        config, xsiType, xsiType, null, nextReceiver
                    );
        } else {
            ElementDecl elementDecl = null;
            if (nameCode!=-1) {   // -1 is used for the top-level document node
                // The low 20 bits of the name code are the fingerprint. For example, 0x00300123 &
                // 0xfffff gives 0x00123.
                elementDecl = (ElementDecl)
                        config.getElementDeclaration(nameCode & NamePool.FP_MASK);
            }
            // Without a declaration, an xsi:type is enough to validate against. Otherwise mode 1
            // is an error and every other mode falls back to lax validation.
            if (elementDecl==null) {
                if (xsiType!=null) {
                    val = makeValidator(
                        config, xsiType, xsiType, null, nextReceiver
                    );
                } else if (validation==1) {
                    String message = "Cannot validate " + Err.wrap(config.getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                                ": no element declaration available";
                    throw new ValidationException(message);
                } else {   // lax validation
                    val = new LaxValidator();
                    val.setUnderlyingReceiver(nextReceiver);
                }
            } else {
                // An element whose declaration is abstract may never appear in the instance,
                // whatever xsi:type it carries.
                if (elementDecl.isAbstract()) {
                    throw new ValidationException("Invalid element " + Err.wrap(config.getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                        ": the element is declared to be abstract");
                }

                SchemaType eltype = elementDecl.getType();
                // When the declaration names no type and there is no xsi:type, the content is
                // accepted as any type.
                if (eltype==null) {
                    if (xsiType==null) {
                        val = new AnyTypeValidator();
                        val.setUnderlyingReceiver(nextReceiver);
                    } else {
                        val = makeValidator(elementDecl, xsiType, pipe, nextReceiver);
                    }

                } else if (eltype instanceof UserComplexType && ((ComplexType)eltype).isAbstract()) {
                    if (xsiType==null) {
                        val = new EmptyContentValidator((UserComplexType)eltype);
                        val.setUnderlyingReceiver(nextReceiver);
                    } else {
                        val = makeValidator(elementDecl, xsiType, pipe, nextReceiver);
                    }
                } else {                    
                    val = makeValidator(
                        config, eltype, xsiType, elementDecl, nextReceiver
                    );
                }
            }
        }
        // Applied to every branch, so every validator returned here has its pipeline and
        // containing element set. The document node keeps -1 instead of being masked: -1 & NamePool.FP_MASK
        // would give 0xfffff, which is not the "unknown" marker.
        val.setPipelineConfiguration(pipe);
        val.setContainingElement((nameCode==-1 ? -1 : nameCode & NamePool.FP_MASK), locationId);
        return val;
    }

    /**
    * Factory method to construct the appropriate ContentValidator for a given element
     * @param config The Saxon configuration
     * @param type The type annotation of the element being validated
    * @throws ValidationException if there is an error
     * @param decl The declaration of the element
     * @return The constructed ContentValidator
     * @param nextReceiver The next receiver in the filter chain
    */

    protected static ContentValidator makeValidator(Configuration config, SchemaType type,
                                      SchemaType xsiType, ElementDecl decl,
                                      Receiver nextReceiver) throws ValidationException {
        // Stays NIL_IGNORED when there is no declaration.
        int nillability = NIL_IGNORED;
        if (decl != null) {
            if (decl.isAbstract()) {
                String message = "Invalid element " + Err.wrap(decl.getDisplayName(), Err.ELEMENT) +
                                 ": the element is declared to be abstract";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "2");
                throw ve;
            }
            // The blocked derivations are the union of the declaration's and the declared type's
            // block flags. An xsi:type must be reachable from the declared type without using any
            // of them.
            int block = decl.getBlock();

            if (type != null) {
                block |= type.getBlock();
            }

            nillability = decl.isNillable() ? NIL_ALLOWED : NIL_DISALLOWED;
            if (xsiType != null) {
                try {
                    config.checkTypeDerivationIsOK(xsiType, type, block);
                } catch (SchemaException err) {
                    ValidationException ve = new ValidationException(
                        "The xsi:type is not validly derived from the declared type. " +
                        err.getMessage());
                    ve.setConstraintReference(1, "cvc-elt", "4.3");
                    throw ve;
                }
                // From here on the xsi:type, having passed the derivation check, replaces the
                // declared type when choosing the validator.
                type = xsiType;
            }
            config.sealNamespace(decl.getTargetNamespace());
        }

        final ContentValidator val;

        // The validator class follows the effective type. Simple types and complex types with
        // simple content both use SimpleContentValidator.
        if (type.isSimpleType()) {
            val = new SimpleContentValidator(decl, type);
            val.setUnderlyingReceiver(nextReceiver);

        } else if (type instanceof AnyType) {
            val = new AnyTypeValidator(decl);
            val.setUnderlyingReceiver(nextReceiver);

        } else {
            ComplexType complex = (ComplexType)type;
            // An abstract complex type cannot govern an element directly, whether it came from the
            // declaration or from xsi:type.
            if (complex.isAbstract()) {
                throw new ValidationException("Invalid element" +
                    (decl == null ? "" : " " + Err.wrap(decl.getDisplayName(), Err.ELEMENT)) +
                    ": the type " + complex.getDescription() +
                    " is declared to be abstract");
            }
            if (complex.isSimpleContent()) {
                val = new SimpleContentValidator(decl, type);
            } else if (complex.isEmptyContent()) {
                val = new EmptyContentValidator((UserComplexType)complex);
            } else if (complex.isAllContent()) {
                val = new AllElementValidator((UserComplexType)complex);
            } else {
                val = new ComplexContentValidator(decl, (UserComplexType)complex);
            }
            val.setUnderlyingReceiver(nextReceiver);
            NamePool pool = config.getNamePool();
            config.sealNamespace(pool.getURI(complex.getNameCode()));
        }

        val.setNillability(nillability);
        val.setElementDeclaration(decl);
        // The output annotation is the xsi:type's fingerprint when one was given, otherwise the
        // declared type's.
        if (xsiType != null) {
            val.setAnnotation(xsiType.getFingerprint());
        } else {
            val.setAnnotation(decl.getType().getFingerprint());
        }
        return val;
    }

    /**
     * Factory method to make a ContentValidator suitable for use with the child
     * elements of an element whose content model is defined by this ContentValidator
     * @return The constructed ContentValidator
     */

    protected abstract ContentValidator getChildValidator();

    /**
     * Factory method to construct the appropriate ContentValidator for a given element
     * in the source document
     * @param elementDecl The element declaration
     * @param schemaType The validated element's schema type
     * @param pipe The pipeline configuration
     * @param nextReceiver The next receiver in the pipeline
     * @return a ContentValidator for the supplied type
     */

    public static ContentValidator makeValidator(ElementDecl elementDecl,
                                                   SchemaType schemaType,
                                                   PipelineConfiguration pipe,
                                                   Receiver nextReceiver)
    throws ValidationException {
        // Unlike the five-argument factory, this one performs no abstract-element, block or
        // derivation checks and does not set nillability or the element declaration.
        ContentValidator val;

        if (schemaType instanceof SimpleType) {
            val = new SimpleContentValidator(null, schemaType);

        } else if (schemaType instanceof AnyType) {
            val = new AnyTypeValidator(elementDecl);
        } else {
            // Simple content is tested before abstractness, so an abstract type with simple
            // content still gets a SimpleContentValidator.
            ComplexType complexType = (ComplexType) schemaType;
            if (complexType.isSimpleContent()) {
                val = new SimpleContentValidator(elementDecl, complexType);

            } else if (complexType.isAbstract()) {
                // treat abstract type like xs:anyType
                val = new AnyTypeValidator(elementDecl);

            } else if (complexType.isEmptyContent()) {
                val = new EmptyContentValidator((UserComplexType)complexType);

            } else if (complexType.isAllContent()) {
                val = new AllElementValidator((UserComplexType)complexType);

            } else {
                val = new ComplexContentValidator(elementDecl, (UserComplexType)complexType);
            }
        }
        val.setPipelineConfiguration(pipe);
        val.setUnderlyingReceiver(nextReceiver);
        return val;
    }

    /**
     * Handle the end of the document
     * @throws ValidationException if the document has invalid content
     */

    public void endDocument() throws XPathException {
        // Errors reported earlier without being thrown leave the validator marked invalid. They
        // become one failure here, before the end of the document is passed downstream.
        if (isInvalid()) {
            throw new ValidationException("One or more validation errors were reported");
        }
        nextReceiver.endDocument();
    }

}
