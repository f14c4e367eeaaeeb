package net.sf.saxon.type;

/**
 * Stand-in for the engine interface net.sf.saxon.type.SchemaType: a simple or complex type definition. Derivation
 * methods are bits: restriction 1, extension 2, union 4, list 8.
 */
public interface SchemaType extends SchemaComponent {

    String getName();

    String getTargetNamespace();

    int getFingerprint();

    int getNameCode();

    String getDisplayName();

    /** A description for messages: the name, or where an anonymous type is defined. */
    String getDescription();

    boolean isComplexType();

    boolean isSimpleType();

    boolean isAtomicType();

    boolean isAnonymousType();

    /** The block value: the derivation bits that may not be substituted. */
    int getBlock();

    /** The base type, or null for xs:anyType. */
    SchemaType getBaseType();

    int getDerivationMethod();

    /** Whether the final property allows derivation by the given method. */
    boolean allowsDerivation(int derivation);

    /** Throws unless this type is validly derived from the given type, given the blocked methods. */
    void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException;

    boolean isSameType(SchemaType other);
}
