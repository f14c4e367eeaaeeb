package com.welromex.schema;

import java.io.Serializable;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Abstract base class for schema types.<BR>
 * A schema type can be simple or complex.
 */

public abstract class SchemaTypeImpl extends SchemaStructure implements Serializable, SchemaType {

    protected int finalProhibitions = 0;
    private TypeReference baseTypeReference;
    private int containingDeclarationName = -1;
    private boolean containingDeclarationIsElement = true;
    /**
     * Defaults to 1, the same code that setDerivationMethodName uses for "restriction".
     */
    private int derivation = 1;
    /**
     * A value of -1 means no name has been set. getFingerprint then returns -1.
     */
    private int nameCode = -1;

    /**
     * Get the local name of the type.
     *
     * @return the local name of the type, taken from its name code
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(getNameCode());
    }

    /**
     * Get the target namespace.
     *
     * @return the namespace URI of the type's name code
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(getNameCode());
    }

    /**
     * Determine whether the type is external to this schema.
     *
     * @return false, unless overridden. True if the type is imported from another schema.
     */

    public boolean isExternalType() {
        return false;
    }

    /**
     * Get the type's fingerprint. This will return an integer (effectively an index into a name pool)
     * which is a fingerprint for the combination of namespace fingerprint and local name fingerprint
     *
     * @return the fingerprint of the type name, or -1 if no name code has been set
     */

    public int getFingerprint() {
        if (nameCode == -1) {
            return -1;
        } else {
            // Keeps the low 20 bits of the name code. For example, name code 0x300005 gives
            // fingerprint 0x5.
            return (nameCode & NamePool.FP_MASK);
        }
    }

    /**
     * Get the name code of the type
     *
     * @return the name code, or -1 if none has been set
     */

    public int getNameCode() {
        return nameCode;
    }

    public boolean isAnonymousType() {
        // Anonymity is decided only by the namespace URI of the type's name.
        return getNamePool().getURI(getFingerprint()).equals("http://ns.welromex.com/anonymous-type");
    }

    /**
     * Set the name of the type as a nameCode
     *
     * @param nameCode the name code representing the name of the type
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    public int getBaseTypeFingerprint() {
        if (baseTypeReference != null) {
            return baseTypeReference.getFingerprint();
        } else {
            return -1;
        }
    }

    /**
     * Get the local name of the type; same as getName().
     */

    public String getLocalName() {
        return getName();
    }

    /**
     * Get the display name of the type, for use in diagnostics: the name pool's
     * display name for the type's name code
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Returns true if this is a complex type.
     */
    public final boolean isComplexType() {
        // Subclasses decide both simple and complex through isSimpleType(). This method cannot be
        // overridden.
        return !isSimpleType();
    }

    /**
     * Get the value of the block property
     *
     * @return 0 unless overridden
     */

    public int getBlock() {
        return 0;
    }

    /**
     * Get the NamePool used for the names in this type.
     *
     * @return the namepool
     */

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * Get the base type
     * @return the base type definition
     */

    public SchemaType getBaseType() throws UnresolvedReferenceException {
        // With no base reference, a simple type derives from anySimpleType and a complex type from
        // anyType.
        if (baseTypeReference == null) {
            if (isSimpleType()) {
                return AnySimpleType.getInstance();
            } else {
                return AnyType.getInstance();
            }
        }
        return (SchemaType)baseTypeReference.getTarget();
    }

    public void setBaseTypeReference(TypeReference baseType) {
        baseTypeReference = baseType;
    }

    public int getDerivationMethod() {
        return derivation;
    }

    public boolean allowsDerivation(int derivation) {
        // Treats both values as bit sets. With finalProhibitions 3, derivation 2 is refused (3 & 2
        // = 2), while derivation 4 is allowed.
        return (finalProhibitions & derivation) == 0;
    }

    /**
     * Set the derivation method from its name. This is called during compilation of a schema to record how the
     * type was derived.
     *
     * @param derivation the name of the derivation method: restriction, union, list or extension
     * @throws net.sf.saxon.type.SchemaException
     *          if the derivation method is
     *          unknown.
     */

    public void setDerivationMethodName(String derivation) throws SchemaException {
        // Codes: restriction 1, extension 2, union 4, list 8. These are single bits, so they
        // combine with finalProhibitions in allowsDerivation.
        if (derivation.equals("restriction")) {
            this.derivation = 1;
        } else if (derivation.equals("union")) {
            this.derivation = 4;
        } else if (derivation.equals("list")) {
            this.derivation = 8;
        } else if (derivation.equals("extension")) {
            this.derivation = 2;
        } else {
            throw new SchemaException("Unknown derivation method: " + derivation);
        }
    }

    public void setDerivationMethod(int derivation) {
        this.derivation = derivation;
    }

    /**
     * Set the value of the final attribute, used to define the derivations for which this type
     * may not act as a base type.
     *
     * @param finalValue the value of the final attribute as a set of bit-significant
     *                   flags
     */

    public void setFinalProhibitions(int finalValue) {
        finalProhibitions = finalValue;
    }

    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        // Delegates to UserComplexType, treating this type as a ComplexType.
        UserComplexType.checkTypeDerivation((ComplexType)this, type, block);
    }

    public void setContainingDeclaration(int fingerprint, boolean isElement) {
        containingDeclarationName = fingerprint;
        containingDeclarationIsElement = isElement;
    }

    public String getDescription() {
        int fp = getFingerprint();
        NamePool pool = getNamePool();
        // Falls back from the type's own name, to the enclosing element or attribute declaration,
        // to the source location. For example: "defined at line 12 of s.xsd".
        if (fp != -1 && !"http://ns.welromex.com/anonymous-type".equals(pool.getURI(fp))) {
            return pool.getDisplayName(fp);
        } else if (containingDeclarationName != -1) {
            return "of " + (containingDeclarationIsElement ? "element " : "attribute ") +
                    pool.getDisplayName(containingDeclarationName);
        } else {
            return "defined at line " + getLineNumber() + " of " + getSystemId();
        }
    }

    public int getContainingDeclarationName() {
        return containingDeclarationName;
    }

    public boolean containingDeclarationIsElement() {
        return containingDeclarationIsElement;
    }

    public boolean isSameType(SchemaType other) {
        if (this == other) return true;
        // Two SchemaTypeImpl objects match on fingerprint and source location. As defined here,
        // the column is always -1, so line and system ID do the distinguishing. Other SchemaType
        // implementations are compared by fingerprint alone.
        if (other instanceof SchemaTypeImpl) {
            SchemaTypeImpl so = (SchemaTypeImpl)other;
            return getFingerprint() == so.getFingerprint() &&
                getLineNumber() == so.getLineNumber() &&
                getColumnNumber() == so.getColumnNumber() &&
                getSystemId().equals(so.getSystemId());
        }
        else {
            return getFingerprint() == other.getFingerprint();
        }
    }

}
