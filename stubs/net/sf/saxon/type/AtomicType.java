package net.sf.saxon.type;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.value.AtomicValue;

/**
 * Stand-in for the engine interface net.sf.saxon.type.AtomicType: a built-in or user-defined atomic type.
 */
public interface AtomicType extends SimpleType, ItemType {

    boolean isPrimitiveType();

    boolean isOrdered();

    boolean isAbstract();

    /**
     * Check a value already converted to the primitive (or built-in base) type against the facets of this type.
     * Called back by StringValue.convertStringToAtomicType for user-defined types.
     * @return null if valid, otherwise the failure
     */
    ValidationFailure validate(AtomicValue primValue, CharSequence lexicalValue, NameChecker checker);
}
