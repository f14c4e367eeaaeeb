package net.sf.saxon.value;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * Stand-in for the engine class net.sf.saxon.value.NotationValue: a value of xs:NOTATION.
 */
public class NotationValue extends QualifiedNameValue {

    /** The name parts are checked when a name checker is given. */
    public NotationValue(String prefix, String uri, String localName, NameChecker checker) throws XPathException {
        super(prefix, uri, localName, BuiltInAtomicType.NOTATION, checker);
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.NOTATION;
    }
}
