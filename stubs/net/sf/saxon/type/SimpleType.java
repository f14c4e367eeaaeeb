package net.sf.saxon.type;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;

/**
 * Stand-in for the engine interface net.sf.saxon.type.SimpleType: an atomic, list or union type, able to check a
 * lexical value and give its typed value.
 */
public interface SimpleType extends SchemaType {

    boolean isListType();

    boolean isUnionType();

    /** The nearest built-in type among this type and its ancestors. */
    SchemaType getBuiltInBaseType();

    /** The atomic type that all values of this type belong to (xs:anyAtomicType if nothing narrower). */
    AtomicType getCommonAtomicType();

    /** Whether values depend on the namespace context (QName, NOTATION, or built from them). */
    boolean isNamespaceSensitive();

    /** Whitespace.PRESERVE, REPLACE or COLLAPSE. */
    int getWhitespaceAction(TypeHierarchy th);

    /** Check a lexical value: null if valid, otherwise the failure. */
    ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker checker);

    /** The typed value (a sequence of atomic values) of a lexical value. */
    SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker checker)
            throws ValidationException;
}
