package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * The schema component model object corresponding to an xsd:attribute declaration.
 */

public final class AttributeDecl extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent, SchemaDeclaration {

    private UserComplexType containingComplexType = null;
    private boolean global;
    /**
     * The nameCode packs the namespace URI, prefix and local name. Name lookups all go through the
     * configuration's name pool.
     */
    private int nameCode;
    private TypeReference simpleTypeRef = null;
    private String defaultValue = null;
    private Value fixedValue = null;
    private NamespaceResolver namespaceResolver;

                          
    /**
     * Creates an incomplete empty AttributeDecl object
     * @param config The schema configuration
     * @param global indicates whether global or local attribute
     */

    public AttributeDecl(SchemaAwareConfiguration config, boolean global) {
        this.global = global;
        setConfiguration(config);
    }

    /**
     * Ask whether this attribute declaration is global
     * @return true if this attribute is declared at top-level in the schema
     */

    public boolean isGlobal() {
        return global;
    }

    /**
     * Set the containing complex type of the attribute
     * @param t the containing complex type
     */

    public void setContainingComplexType(UserComplexType t) {
        containingComplexType = t;
    }

    /**
     * Get the containing complex type of the attribute
     * @return the containing complex type
     */

    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    /**
     * Get the local name of the attribute
     * @return the local name
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the namespace of the attribute name, which is its target namespace
     * @return the target namespace
     */

    public String getNamespace() {
        return getTargetNamespace();
    }

    /**
     * Get the target namespace of the attribute name
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Get the display name of the attribute
     * @return the display name
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Set the name code for the attribute
     * @param code the name code
     */

    public void setNameCode(int code) {
        nameCode = code;
    }

    /**
     * Set a forwards reference to the simple type of the attribute
     * @param ref the forward reference
     */

    public void setTypeReference(TypeReference ref) {
        simpleTypeRef = ref;
    }

    /**
     * Get the fingerprint of the label
     * @return the fingerprint
     */

    public int getFingerprint() {
        // This keeps only the low 20 bits. For example, nameCode 0x00A00042 gives fingerprint 0x42
        // (66). Fingerprint comparisons therefore ignore everything encoded above those bits.
        return nameCode & NamePool.FP_MASK;
    }

    /**
     * Get the nameCode of the attribute declaration. This is an integer encoding the namespace URI,
     * the namespace prefix, and the local name.
     * @return the nameCode
     */

    public int getNameCode() {
        return nameCode;
    }

    /**
     * Get the simple type of the value of the attribute
     * @return the simple type
     * @throws UnresolvedReferenceException if the attribute simple type cannot be found
     */

    public SimpleType getSimpleType() throws UnresolvedReferenceException {
        // This throws NullPointerException if neither setTypeReference nor setSimpleType has been
        // called.
        return (SimpleType) simpleTypeRef.getTarget();
    }

    /**
     * Get the type of the attribute
     * @return the simple type
     * @throws UnresolvedReferenceException if the attribute simple type cannot be found
     */

    public SchemaType getType() throws UnresolvedReferenceException {
        return getSimpleType();
    }

    /**
     * Get the default value of the attribute declaration, if any
     * @return the default value as a string
     */

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the fixed value of the attribute declaration, if any
     * @return the fixed value
     */

    public Value getFixedValue() {
        return fixedValue;
    }

    /**
     * Set the simple type of the attribute
     * @param simpleType - the simple type
     */

    public void setSimpleType(SimpleType simpleType) {
        // An existing reference is retargeted rather than replaced, so anything holding the same
        // TypeReference sees the new type. Otherwise a new reference is keyed by the type's
        // fingerprint.
        if (simpleTypeRef != null) {
            simpleTypeRef.setTarget(simpleType);
        } else {
            simpleTypeRef = new TypeReference(simpleType.getFingerprint(), getConfiguration(), null);
            simpleTypeRef.setTarget(simpleType);
        }
    }

    /**
     * Set the default value
     * @param value the default value
     */

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    /**
     * Set the fixed value
     * @param value the fixed value
     */

    public void setFixedValue(Value value) {
        fixedValue = value;
    }

    /**
     * Once loaded from a component model, which holds the fixed value as a string: type it
     */
    public void elaborate() throws SchemaException {
        fixedValue = UserSimpleType.typedFixedValue(fixedValue, getSimpleType(), getConfiguration());
    }

    /**
     * Set the namespace resolver
     * @param resolver the namespace resolver
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Not supported for attribute declarations
     * @return never returns normally
     */

    public NodeTest makeSchemaNodeTest() {
        throw new UnsupportedOperationException();
    }

    /**
     * Fixup all references to schema components within this schema component
     *
     * @param compiler : the schema compiler
     * @return : true if the fixup completed successfully, false if it failed.
     * @throws SchemaException
     * @throws UnresolvedReferenceException
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // fixup status: 0 = not started, 2 = in progress, 3 = completed, 4 = failed
        if (getFixupStatus()==0) {
            // The status is marked in progress before the type is followed. A cyclic call that
            // arrives here with status 2 skips this block and reports success instead of
            // recursing.
            setFixupStatus(2);
            SchemaType type = (SchemaType)PreparedSchema.validateReference(simpleTypeRef, compiler);
            // A type that is not a UserSchemaComponent, such as a built-in type, is accepted
            // without its own fixup.
            if (type instanceof UserSchemaComponent) {
                if (!((UserSchemaComponent)type).fixup(compiler)) type = null;
            }
            if (type == null) {
                setFixupStatus(4);
                return false;
            }
        }
        // This is also reached when fixup had already started or finished.
        setFixupStatus(3);
        return true;
    }

    /**
     * Validate an attribute declaration
     *
     * @param compiler The schema compilation episode
     * @return boolean
     * @throws SchemaException
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // status 4 = failed
        if (getFixupStatus()==4) {
            setValidationStatus(4);
            return false;
        }
        boolean result = true;
        // The reference is resolved again here, independently of fixup.
        SchemaType type = (SchemaType)PreparedSchema.validateReference(simpleTypeRef, compiler);
        if (type.isComplexType()) {
            compiler.error("The complex type " + type.getDescription() + " cannot be used as the type of an attribute", this);
            return false;
        }
        SimpleType stype = (SimpleType) type;
        // A SimpleTypeDefinition wrapper is unwrapped and the reference retargeted, so later
        // getSimpleType calls return the underlying type.
        if (stype instanceof SimpleTypeDefinition) {
            stype = ((SimpleTypeDefinition)stype).getSimpleType();
            simpleTypeRef.setTarget(stype);
        }
        if (stype == null) {
            String err = "The type of attribute " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) + " has not been specified";
	        compiler.error(err, this);
            result = false;
	    } else {
            if (stype instanceof UserSimpleType) {
                result = ((UserSimpleType)stype).validate(compiler);
            }
            // 388 is the fingerprint of xml:id, 560 that of xs:ID
            if (getFingerprint() == 388 &&
                    stype.getFingerprint() != 560) {
                compiler.error("If the xml:id attribute is used, it must be of type xs:ID", this);
                result = false;
                // The method returns at once, so the fixed and default values are not checked.
                return result;
            } else if (
                result &&
                (getFixedValue() != null || getDefaultValue() != null) &&
                stype.getBuiltInBaseType().getFingerprint() == 560) {
                    compiler.error("An attribute of type xs:ID must have no fixed or default value", this);
                    result = false;
                    return result;
            }

            if (result) {
                if (getFixedValue() != null) {
                    // The fixed value is checked against the type through its canonical lexical
                    // form.
                    CharSequence fixedStringValue = getFixedValue().getCanonicalLexicalRepresentation();
                    ValidationFailure err = stype.validateContent(fixedStringValue, namespaceResolver, compiler.getConfiguration().getNameChecker());
                    if (err != null) {
                        String val = Err.wrap(fixedStringValue, Err.VALUE);
                        compiler.error(
                            "Fixed value " + val + " does not not conform to the attribute's type: " + err.getMessage(),
                            this);
                        result = false;
                    }
                    if (result) {
                        try {
				            // Namespace-sensitive types are handled first, because their values
				            // need the resolver. Other atomic types are converted directly, and
				            // xs:anySimpleType yields untypedAtomic. Any other type is re-typed
				            // only while the fixed value is still atomic.
				            if (stype.isNamespaceSensitive()) {
                                setFixedValue(SequenceExtent.makeSequenceExtent(
                                    stype.getTypedValue(
                                        getFixedValue().getStringValue(),
                                        namespaceResolver,
                                        compiler.getConfiguration().getNameChecker()
                                        )
                                    ));

				            } else if (stype.isAtomicType()) {
							    AtomicValue v = (AtomicValue)((AtomicValue)getFixedValue()).convert(
                                        (AtomicType)stype, false, compiler.getConfiguration().getConversionContext());
                                setFixedValue(v);
                            } else if (stype instanceof AnySimpleType) {
                                setFixedValue(new UntypedAtomicValue(getFixedValue().getStringValue()));
				            } else {
                                 if (getFixedValue() instanceof AtomicValue) {
				                    setFixedValue(SequenceExtent.makeSequenceExtent(
                                        stype.getTypedValue(
                                            getFixedValue().getStringValue(),
                                        null, compiler.getConfiguration().getNameChecker()
                                        )
                                    ));
                                }
                            }
                        } catch (XPathException e) {
                            // A conversion failure becomes a compile error rather than
                            // propagating.
                            compiler.error(e.getMessage(), this);
                            result = false;
                        }
                    }
                }
            }


            // Check that the default value is valid

            if (getDefaultValue() != null) {
                TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
                setDefaultValue(Whitespace.applyWhitespaceNormalization(stype.getWhitespaceAction(th), getDefaultValue()).toString());
                ValidationFailure err = stype.validateContent(getDefaultValue(), namespaceResolver, compiler.getConfiguration().getNameChecker());
                if (err != null) {
                    compiler.error("Default value " + Err.wrap(getDefaultValue(), Err.VALUE) + " does not not conform to the attribute's type: " + err.getMessage(), this);
                    result = false;
                }
            }

	    } // if stype null
        return result;
    }

    /**
     * Test whether a given value conforms to the fixed value of the attribute
     * @param val the value of the attribute, as a string
     * @return true if there is no fixed value defined, or if the value conforms to the fixed value, or false otherwise
     * @param currentResolver used for resolving namespace prefixes in the value
     * @throws ValidationException if the attribute value is not valid against its declared type
     */

    public boolean testFixedValue(CharSequence val, NamespaceResolver currentResolver)
        throws ValidationException {
        // With no fixed value, every value conforms.
        if (fixedValue == null) {
            return true;
        }
        Configuration config = getConfiguration();
        // The actual value is typed first, so an invalid lexical form raises ValidationException
        // before any comparison. Prefixes are resolved with the caller's resolver, not the
        // declaration's.
        SequenceIterator actual = getSimpleType().getTypedValue(
                val, currentResolver, config.getNameChecker());
        try {
            // The comparison uses deep-equal on typed values with codepoint collation. For
            // example, an xs:decimal attribute fixed at "1.0" accepts "1".
            return DeepEqual.deepEquals(fixedValue.iterate(), actual,
                        new GenericAtomicComparer(
                        CodepointCollator.getInstance(),
                        config.getConversionContext()),
                        config, 0);
        } catch (XPathException err) {
            // A comparison error is rethrown unchecked, so it is not reported as a validation
            // failure.
            throw new AssertionError(err);
        }
    }


    /**
     * Test whether this attribute declaration matches another, in the sense required
     * during the consistency checking of particles for deterministic content models
     * @param other the attribute declaration to compare with this one
     * @return true if the attribute declarations are the same object, or have the same name
     * and are declared at the same location in the same schema document
     */

    public boolean isSameDeclaration(AttributeDecl other) {
        // && binds tighter than ||, so this means either the same object, or the same fingerprint,
        // line, column and system ID together.
        return ((this == other) ||
            getFingerprint()==other.getFingerprint()
            && getLineNumber() == other.getLineNumber()
                && getColumnNumber() == other.getColumnNumber()
                && getSystemId().equals(other.getSystemId()));
    }

    /**
     * Test whether this declaration is nillable
     * @return always false for an attribute declaration
     */

    public boolean isNillable() {
        return false;
    }

    /**
     * Test whether this declaration is abstract
     * @return always false for an attribute declaration
     */

    public boolean isAbstract() {
        return false;
    }

    /**
     * Serialize this attribute declaration
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);

        serializer.startElement("attribute");
        serializer.emitAttribute("id", id);

        // The name is written only when present, and targetNamespace only when non-empty.
        if (getName() != null) {
            serializer.emitAttribute("name", getName());
            if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }

        SimpleType type = (SimpleType)getType();
        serializer.emitAttribute("type", serializer.getTypeLink(type));
        serializer.emitAttribute("global", (isGlobal() ? "true" : "false"));
        if (!isGlobal() && getContainingComplexType() != null) {
            serializer.emitAttribute("containingComplexType", serializer.getId(getContainingComplexType(), false));
        }
        // If both values are set, only the fixed value is written.
        if (getFixedValue() != null) {
            serializer.emitAttribute("fixed", getFixedValue().getStringValue());
        } else if (getDefaultValue() != null) {
            serializer.emitAttribute("default", getDefaultValue());
        }
        serializer.endElement();
    }

}
