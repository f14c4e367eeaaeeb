package net.sf.saxon.type;

/**
 * Stand-in for the engine class net.sf.saxon.type.BuiltInType: lookup of built-in types by fingerprint; here also
 * the common base of the built-in type classes (names are in the XML Schema namespace).
 */
public abstract class BuiltInType implements SchemaType {

    private static final SchemaType[] TYPES = new SchemaType[1024];

    private final int fingerprint;
    private final String localName;
    private final SchemaType base;

    BuiltInType(int fingerprint, String localName, SchemaType base) {
        this.fingerprint = fingerprint;
        this.localName = localName;
        this.base = base;
        TYPES[fingerprint] = this;
    }

    /** The built-in type with this fingerprint, or null. */
    public static SchemaType getSchemaType(int fingerprint) {
        if (BuiltInListType.NMTOKENS == null || fingerprint < 0 || fingerprint >= TYPES.length) {
            return null;
        }
        return TYPES[fingerprint];
    }

    public String getName() {
        return localName;
    }

    public String getTargetNamespace() {
        return "http://www.w3.org/2001/XMLSchema";
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public int getNameCode() {
        return fingerprint;
    }

    public String getDisplayName() {
        return "xs:" + localName;
    }

    public String getDescription() {
        return getDisplayName();
    }

    public String toString() {
        return getDisplayName();
    }

    public int hashCode() {
        return fingerprint;
    }

    public boolean isSimpleType() {
        return true;
    }

    public final boolean isComplexType() {
        return !isSimpleType();
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return false;
    }

    public boolean isAnonymousType() {
        return false;
    }

    public int getBlock() {
        return 0;
    }

    public SchemaType getBaseType() {
        return base;
    }

    public int getDerivationMethod() {
        return 1;
    }

    public boolean allowsDerivation(int derivation) {
        return true;
    }

    public boolean isSameType(SchemaType other) {
        return other.getFingerprint() == fingerprint;
    }

    public SchemaType getBuiltInBaseType() {
        return this;
    }

    /** A built-in type derives only by restriction from the types above it. */
    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        for (SchemaType t = this; t != null; t = t.getBaseType()) {
            if (t.isSameType(type)) {
                return;
            }
        }
        throw new SchemaException("Type " + getDescription() + " is not validly derived from " + type.getDescription());
    }
}
