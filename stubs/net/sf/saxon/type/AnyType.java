package net.sf.saxon.type;

/**
 * Stand-in for the engine class net.sf.saxon.type.AnyType: xs:anyType (fingerprint 572), the root of the type
 * hierarchy; mixed content, any attributes and children.
 */
public final class AnyType extends BuiltInType implements ComplexType {

    private static final AnyType INSTANCE = new AnyType();

    private AnyType() {
        super(572, "anyType", null);
    }

    public static AnyType getInstance() {
        return INSTANCE;
    }

    public boolean isSimpleType() {
        return false;
    }

    public boolean isAbstract() {
        return false;
    }

    public boolean isSimpleContent() {
        return false;
    }

    public boolean isEmptyContent() {
        return false;
    }

    public boolean isAllContent() {
        return false;
    }

    public boolean isMixedContent() {
        return true;
    }

    public boolean isEmptiable() {
        return true;
    }

    public SimpleType getSimpleContentType() {
        return null;
    }
}
