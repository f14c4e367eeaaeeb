package net.sf.saxon.value;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * Stand-in for the engine class net.sf.saxon.value.QNameValue: a value of xs:QName.
 */
public class QNameValue extends QualifiedNameValue {

    /** The name parts are checked when a name checker is given. */
    public QNameValue(String prefix, String uri, String localName, AtomicType type, NameChecker checker)
            throws XPathException {
        super(prefix, uri, localName, type, checker);
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.QNAME;
    }
}
