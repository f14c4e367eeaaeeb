package net.sf.saxon.type;

import net.sf.saxon.value.AtomicValue;

/**
 * Stand-in for the engine interface net.sf.saxon.type.ConversionResult: the outcome of a conversion, either an
 * AtomicValue or a ValidationFailure.
 */
public interface ConversionResult {

    /** The value, or the failure thrown as a ValidationException. */
    AtomicValue asAtomic() throws ValidationException;
}
