package net.sf.saxon.type;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * Stand-in for the engine class net.sf.saxon.type.AnySimpleType: xs:anySimpleType (fingerprint 573); any lexical
 * value is valid and its typed value is untypedAtomic.
 */
public final class AnySimpleType extends BuiltInType implements SimpleType {

    private static final AnySimpleType INSTANCE = new AnySimpleType();

    private AnySimpleType() {
        super(573, "anySimpleType", AnyType.getInstance());
    }

    public static AnySimpleType getInstance() {
        return INSTANCE;
    }

    public AtomicType getCommonAtomicType() {
        return BuiltInAtomicType.ANY_ATOMIC;
    }

    public boolean isNamespaceSensitive() {
        return false;
    }

    public int getWhitespaceAction(TypeHierarchy th) {
        return Whitespace.PRESERVE;
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker checker) {
        return null;
    }

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker checker) {
        return SingletonIterator.makeIterator(new UntypedAtomicValue(value));
    }
}
