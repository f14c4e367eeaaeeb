package net.sf.saxon.value;

import java.math.BigInteger;

/**
 * Stand-in for the engine class net.sf.saxon.value.Int64Value: an integer value that fits in a long.
 */
public class Int64Value extends IntegerValue {

    private final long value;

    public Int64Value(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    public BigInteger asBigInteger() {
        return BigInteger.valueOf(value);
    }
}
