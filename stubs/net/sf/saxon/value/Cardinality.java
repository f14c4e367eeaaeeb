package net.sf.saxon.value;

import net.sf.saxon.expr.StaticProperty;

/**
 * Stand-in for the engine class net.sf.saxon.value.Cardinality: operations on cardinalities, which are sets of the
 * bits StaticProperty.ALLOWS_ZERO, ALLOWS_ONE, ALLOWS_MANY (occurrence counts 0, 1, more than one).
 */
public final class Cardinality {

    public static final int EXACTLY_ONE = StaticProperty.EXACTLY_ONE;
    public static final int ALLOWS_ZERO_OR_ONE = StaticProperty.ALLOWS_ZERO_OR_ONE;
    public static final int ALLOWS_ONE_OR_MORE = StaticProperty.ALLOWS_ONE_OR_MORE;
    public static final int ALLOWS_ZERO_OR_MORE = StaticProperty.ALLOWS_ZERO_OR_MORE;

    private Cardinality() {
    }

    public static boolean allowsMany(int cardinality) {
        return (cardinality & StaticProperty.ALLOWS_MANY) != 0;
    }

    public static boolean allowsZero(int cardinality) {
        return (cardinality & StaticProperty.ALLOWS_ZERO) != 0;
    }

    /** Cardinality of either of two sequences. */
    public static int union(int c1, int c2) {
        return c1 | c2;
    }

    /** Cardinality of the concatenation of two sequences. */
    public static int sum(int c1, int c2) {
        return combine(c1, c2, false);
    }

    /** Cardinality of c1 repetitions of a sequence of cardinality c2. */
    public static int multiply(int c1, int c2) {
        return combine(c1, c2, true);
    }

    // counts 0, 1 and 2 (meaning many) are bits ALLOWS_ZERO << count; "many" also allows one, as in
    // ALLOWS_ONE_OR_MORE, so that results are always one of the named cardinalities
    private static int combine(int c1, int c2, boolean product) {
        int result = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if ((c1 & (StaticProperty.ALLOWS_ZERO << i)) != 0 && (c2 & (StaticProperty.ALLOWS_ZERO << j)) != 0) {
                    result |= StaticProperty.ALLOWS_ZERO << Math.min(2, product ? i * j : i + j);
                }
            }
        }
        return allowsMany(result) ? result | StaticProperty.ALLOWS_ONE : result;
    }
}
