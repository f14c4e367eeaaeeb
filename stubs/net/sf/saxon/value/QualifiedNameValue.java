package net.sf.saxon.value;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Name10Checker;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

/**
 * Stand-in for the engine class net.sf.saxon.value.QualifiedNameValue: a value of xs:QName or xs:NOTATION (prefix,
 * namespace URI, local name; equal when URI and local name are equal).
 */
public abstract class QualifiedNameValue extends AtomicValue {

    protected final String prefix;
    protected final String uri;
    protected final String localName;

    protected QualifiedNameValue(String prefix, String uri, String localName, AtomicType type, NameChecker checker)
            throws XPathException {
        super(type);
        if (checker != null && (!checker.isValidNCName(localName)
                || (prefix.length() > 0 && !checker.isValidNCName(prefix)))) {
            throw new XPathException("Invalid QName " + prefix + ":" + localName);
        }
        this.prefix = prefix;
        this.uri = uri;
        this.localName = localName;
    }

    /** A QName or NOTATION value (by the primitive type of the given type), labelled with that type. */
    public static AtomicValue makeQName(String prefix, String uri, String localName, AtomicType type,
                                        CharSequence lexicalForm, Configuration config) throws XPathException {
        // In this stub lexicalForm and config are ignored and the value is only relabelled with
        // the type, whereas Saxon validates a user-defined type against lexicalForm using the
        // configuration's name checker.
        QualifiedNameValue v = type.getPrimitiveType() == 531 ? new NotationValue(prefix, uri, localName, null)
                : new QNameValue(prefix, uri, localName, BuiltInAtomicType.QNAME, null);
        v.setTypeLabel(type);
        return v;
    }

    /**
     * Parse a lexical QName for a built-in QName or NOTATION type, resolving the prefix with the resolver (without
     * a resolver only an unprefixed name, in no namespace, is accepted).
     */
    public static ConversionResult makeQName(CharSequence lexical, AtomicType type, NamespaceResolver resolver,
                                             NameChecker checker) {
        try {
            String[] parts = (checker == null ? Name10Checker.getInstance() : checker)
                    .getQNameParts(Whitespace.trimWhitespace(lexical));
            String uri = resolver != null ? resolver.getURIForPrefix(parts[0], true) : parts[0].length() == 0 ? "" : null;
            if (uri == null) {
                return new ValidationFailure("Namespace prefix " + parts[0] + " has not been declared");
            }
            return makeQName(parts[0], uri, parts[1], type, lexical, null);
        } catch (QNameException e) {
            return new ValidationFailure("Invalid lexical QName " + lexical);
        } catch (XPathException e) {
            return new ValidationFailure(e.getMessage());
        }
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNamespaceURI() {
        return uri;
    }

    public String getLocalName() {
        return localName;
    }

    public String getStringValue() {
        return prefix.length() == 0 ? localName : prefix + ':' + localName;
    }

    public Comparable getSchemaComparable() {
        return new Key(getPrimitiveType().getFingerprint(), '{' + uri + '}' + localName);
    }
}
