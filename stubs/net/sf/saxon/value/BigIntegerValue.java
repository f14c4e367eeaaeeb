package net.sf.saxon.value;

import java.math.BigInteger;

/**
 * Stand-in for the engine class net.sf.saxon.value.BigIntegerValue: an integer value that does not fit in a long.
 */
public class BigIntegerValue extends IntegerValue {

    private final BigInteger value;

    public BigIntegerValue(BigInteger value) {
        this.value = value;
    }

    public BigInteger asBigInteger() {
        return value;
    }
}
