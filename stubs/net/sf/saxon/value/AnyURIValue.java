package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

/**
 * Stand-in for the engine class net.sf.saxon.value.AnyURIValue: a value of xs:anyURI (any string is accepted as
 * lexical form).
 */
public class AnyURIValue extends StringValue {

    public AnyURIValue(CharSequence value) {
        super(value, BuiltInAtomicType.ANY_URI);
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.ANY_URI;
    }
}
