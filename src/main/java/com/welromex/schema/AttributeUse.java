package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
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
 * An attribute use in the form of an attributeUse element within a complex type definition. <br>
 * Represents an attribute declaration in a type
 */

public final class AttributeUse extends SimpleComponentReference implements UserSchemaComponent {

    /**
     * Defaults to OPTIONAL, which is also what getUse reports for any flag value other than the
     * three constants.
     */
    private short useFlag = OPTIONAL;
    private Value fixedValue = null;
    private String defaultValue = null;
    private NamespaceResolver namespaceResolver;

    /**
     * Use types
     */
    public static final short OPTIONAL = 3;
    public static final short PROHIBITED = 4;
    public static final short REQUIRED = 5;

    /**
     * Creates a new attribute use
     *
     * @param config The configuration to use
     */
    public AttributeUse(SchemaAwareConfiguration config) {
        setConfiguration(config);
        symbolSpace = 802;   // symbol space of the referenced attribute declarations
    }

    /**
     * Get the attribute declaration to which this attribute use refers
     * @return the declaration
     */

     public AttributeDecl getAttributeDeclaration() throws UnresolvedReferenceException {
         return (AttributeDecl)getTarget();
     }


    /**
     * Get the display name of the attribute
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(getFingerprint());
    }

    /**
     * Gives the lexical form of the use flag. Any value outside OPTIONAL, PROHIBITED and REQUIRED
     * is reported as "optional".
     */
    public String getUse() {
        switch (useFlag) {
            case OPTIONAL:
                return "optional";
            case PROHIBITED:
                return "prohibited";
            case REQUIRED:
                return "required";
        }
        return "optional";
    }

    /**
     * Get the default value assigned to the attribute. Returns null if there is
     * no default value. Note: applies to the node tree built for the schema.
     * For the schema as parsed, null will be returned if there is no default value
     * in the attribute use, irrespective of whether there is a default value in the
     * actual declaration.
     */

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the default value assigned to the attribute. Returns null if there is
     * no default value. Note: applies to the node tree built for the schema.
     * If there is no default value in the attribute use, the default value in the
     * declaration will be returned.
     */

    public String getUnderlyingDefaultValue() {
        // The use's own default wins. Only when it is null does the referenced declaration supply
        // one, and null is returned if there is no target.
        if (defaultValue==null) {
            AttributeDecl declaration = (AttributeDecl)getTarget();
            if (declaration != null) {
                return declaration.getDefaultValue();
            }
            return null;
        } else {
            return defaultValue;
        }
    }

    /**
     * Get the fixed value assigned to the attribute. Returns null if there is
     * no fixed value. Note: applies to the node tree built for the schema.
     * For the schema as parsed, null will be returned if there is no fixed value
     * in the attribute use, irrespective of whether there is a fixed value in the
     * actual declaration.
     */

    public Value getFixedValue() {
        return fixedValue;
    }

    /**
     * Get the fixed value assigned to the attribute. Returns null if there is
     * no fixed value. Note: applies to the node tree built for the schema.
     * If there is no fixed value in the attribute use, the fixed value in the
     * declaration will be returned.
     */

    public Value getUnderlyingFixedValue() {
        // The use's own fixed value wins. Only when it is null does the referenced declaration
        // supply one, and null is returned if there is no target.
        if (fixedValue==null) {
            AttributeDecl declaration = (AttributeDecl)getTarget();
            if (declaration != null) {
                return declaration.getFixedValue();
            }
            return null;
        } else {
            return fixedValue;
        }
    }

    /**
     * Set the namespaceResolver, if necessary, to resolve a fixed QName value
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        // This resolver is used by validate when checking fixed and default values against the
        // type. testFixedValue takes its own resolver instead.
        this.namespaceResolver = resolver;
    }


    /**
     * Determine whether the supplied value satisfies an attribute-specific "fixed"
     * constraint. The fixed value of the attribute use, or failing that of the
     * declaration, is compared with the typed value of the supplied string.
     *
     * @param value the string representation of the value
     * @param namespaceResolver a function for resolving namespace prefixes in the value
     * @throws ValidationException if the value is invalid against the attribute's type
     * @return false if the value does not match
     */

    public boolean testFixedValue(CharSequence value, NamespaceResolver namespaceResolver)
    throws ValidationException {
        // The target is dereferenced without a null check, so the reference must already be
        // resolved. The use's fixed value takes precedence over the declaration's, and with
        // neither any value passes.
        AttributeDecl decl = (AttributeDecl)getTarget();
        Value fix = fixedValue;
        if (fixedValue == null) {
            fix = decl.getFixedValue();
            if (fix == null) return true;   // not a case of testing a FIXED constraint
        }
        Configuration config = getConfiguration();
        // The comparison is on typed values, so different lexical forms of the same value match;
        // for a decimal type, "1.0" matches "1".
        SequenceIterator actual = decl.getSimpleType().getTypedValue(value, namespaceResolver, config.getNameChecker());
        try {
            // Codepoint collation compares string values character by character, with no case or
            // locale folding.
            return DeepEqual.deepEquals(
                fix.iterate(),
                actual,
                new GenericAtomicComparer(CodepointCollator.getInstance(),
                                        config.getConversionContext()), config, 0);
        } catch (XPathException err) {
            throw new AssertionError(err);      // can't happen
        }
    }

    public boolean isOptional() {
        return useFlag == OPTIONAL;
    }

    public boolean isProhibited() {
        return useFlag == PROHIBITED;
    }

    public boolean isRequired() {
        return useFlag == REQUIRED;
    }

    /**
     * There is no range check here. A value other than the three constants makes isOptional,
     * isProhibited and isRequired all false.
     */
    public void setUse(short value) {
        this.useFlag = value;
    }

    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    public void setFixedValue(Value value) {
        this.fixedValue = value;
    }


    /**
     * Check name is resolved. No other processing
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
		// This only checks that the reference resolves. Checks of fixed and default values against
		// the type are left to validate.
		PreparedSchema.validateReference(this, compiler);
		setValidationStatus(3);
        return true;
    }

    /**
     * Validate this structure.
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // If the reference still cannot be resolved, this returns false, so the casts below are
        // only reached with a target.
        tryToResolve(compiler);
        if (!isResolved())
            return false;
        AttributeDecl declaration = (AttributeDecl)getTarget();

        // The declaration is validated first so that its type can be used. Its failure ends the
        // check before any values are examined.
        boolean result = declaration.validate(compiler);
        if (!result) return false;

        SimpleType stype = (SimpleType)declaration.getType();
        SchemaAwareConfiguration config = compiler.getConfiguration();

        // The fixed value is checked through its canonical lexical form.
        if (getFixedValue() != null) {
            ValidationFailure err =
                    stype.validateContent(
                        getFixedValue().getCanonicalLexicalRepresentation(),
                        namespaceResolver,
                        config.getNameChecker());
            if (err != null) {
                String val = Err.wrap(getFixedValue().getCanonicalLexicalRepresentation(), Err.VALUE);
                compiler.error("Fixed value " + val + " does not not conform to the attribute's type: " +
                    err.getMessage(), this);
                result = false;
            }
            // A fixed value that passed the check is converted to the attribute's type and stored
            // back, so later comparisons work on typed values. Atomic types convert the atomic
            // value, xs:anySimpleType keeps it untyped, and list or union types reparse the string
            // into a sequence.
            if (result) {
                try {
                    if (stype.isAtomicType()) {
                        AtomicValue fv = (AtomicValue)((AtomicValue)getFixedValue()).convert(
                            (AtomicType)stype, false, config.getConversionContext());
                        setFixedValue(fv);
                    } else if (stype instanceof AnySimpleType) {
                        setFixedValue(new UntypedAtomicValue(getFixedValue().getStringValue()));
                    } else if (getFixedValue() instanceof AtomicValue) {
                        setFixedValue(
                                        SequenceExtent.makeSequenceExtent(
                                                stype.getTypedValue(
                                                            getFixedValue().getStringValue(),
                                                            null,
                                                            config.getNameChecker())));
                    }
                } catch (XPathException e) {
                    compiler.error(e.getMessage(), this);
                    result = false;
                }
            }
        }

        if (getDefaultValue() != null) {
            TypeHierarchy th = config.getTypeHierarchy();
            // The default is whitespace-normalised by the type's whitespace rule, and the result
            // replaces the stored string before validation. For a collapsing type, " a  b "
            // becomes "a b".
            setDefaultValue(
                Whitespace.applyWhitespaceNormalization(stype.getWhitespaceAction(th), getDefaultValue())
                    .toString());
            ValidationFailure err = stype.validateContent(
						getDefaultValue(),
                        namespaceResolver,
                        config.getNameChecker());
            if (err != null) {
                compiler.error("Default value " + Err.wrap(getDefaultValue(), Err.VALUE) +
                    " does not not conform to the attribute's type: " +
                        err.getMessage(), this);
                result = false;
            }
        }

		// Consistency with the declaration is checked only if the use's own values are valid. A
		// default on the use conflicts with any fixed value on the declaration.
		if (result) {
			Value fixedVal = declaration.getFixedValue();
			if (fixedVal != null) {
				if (getDefaultValue()!=null) {
					String err = "An attribute reference " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
								 " cannot have a default value if the attribute declaration has a fixed value";
		            compiler.error(err, this);
			        return false;
				}
				Value thisFixedValue = getFixedValue();
				if (thisFixedValue == null) {
					// A use without its own fixed value takes the declaration's, so there is
					// nothing to compare.
					; // no-op
				} else if (!thisFixedValue.getSchemaComparable().equals(
						    fixedVal.getSchemaComparable())) {
					String err = "The attribute reference " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
								 " and the corresponding declaration have different fixed values";
					compiler.error(err, this);
					return false;
				}
			}
		}

        return result;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Prohibited uses are left out of the serialized model entirely. At most one of fixed and
        // default is emitted, and fixed takes precedence.
        if (!isProhibited()) {
            serializer.startElement("attributeUse");
            serializer.emitAttribute("required", (isRequired() ? "true" : "false"));
            serializer.emitAttribute("ref", serializer.getId(getAttributeDeclaration(), false));
            if (getFixedValue() != null) {
                serializer.emitAttribute("fixed", getFixedValue().getStringValue());
            } else if (getDefaultValue() != null) {
                serializer.emitAttribute("default", getDefaultValue());
            }
            serializer.endElement();
        }
    }
}
