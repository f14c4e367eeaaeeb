package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

/**
 * Stand-in for the engine class net.sf.saxon.value.UntypedAtomicValue: a value of xs:untypedAtomic.
 */
public class UntypedAtomicValue extends StringValue {

    public UntypedAtomicValue(CharSequence value) {
        super(value, BuiltInAtomicType.UNTYPED_ATOMIC);
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.UNTYPED_ATOMIC;
    }
}
