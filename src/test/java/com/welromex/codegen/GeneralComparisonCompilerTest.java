/*
 * Checks that a general comparison compiled by Generated gives the same effective boolean value as
 * Saxon's interpreter. It covers a sequence against a literal, a literal against a sequence, and
 * two sequences, including untyped and NaN operands. Each case is evaluated both ways in one
 * context whose slots hold the variable values. A failed untyped conversion must raise FORG0001.
 */
package com.welromex.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

import org.junit.Test;

/**
 * A general comparison compiled to Java gives the interpreted effective boolean value, for each of the
 * compiler's strategies (many against one, one against many, many against many).
 */
public class GeneralComparisonCompilerTest {

    private final Configuration config = new Configuration();
    private final Value ints = seq(new Int64Value(1), new Int64Value(2), new Int64Value(3));
    /**
     * Compared against integers, these untyped values are converted to numbers.
     */
    private final Value untyped = seq(new UntypedAtomicValue("1.5"), new UntypedAtomicValue("2"));

    private static Value seq(AtomicValue... values) {
        return new SequenceExtent(values);
    }

    private static Literal lit(long n) {
        return new Literal(new Int64Value(n));
    }

    /** @return a reference to a variable in the given slot, bound by a let to the value */
    private static VariableReference var(int slot, Value value) {
        LetExpression let = new LetExpression();
        let.setVariableQName(new StructuredQName("", "", "v" + slot));
        let.setSlotNumber(slot);
        let.setSequence(new Literal(value));
        return new VariableReference(let);
    }

    private void check(boolean expected, Expression left, int op, Expression right, Value... slots) throws Exception {
        GeneralComparison exp = new GeneralComparison(left, op, right);
        // Both forms use one context, so they read the same slot values.
        XPathContext c = Generated.context(config, slots);
        assertEquals(expected, exp.effectiveBooleanValue(c));
        assertEquals(expected, Generated.compile(exp, config).effectiveBooleanValue(c));
    }

    @Test
    public void manyAgainstOne() throws Exception {
        // The comparison is existential: 2 is among 1, 2, 3, so the result is true, while 5 is not
        // among them.
        check(true, var(0, ints), Token.EQUALS, lit(2), ints);
        check(false, var(0, ints), Token.EQUALS, lit(5), ints);
        // 3 > 1 holds, but 1 is not greater than any of 1, 2, 3.
        check(true, lit(3), Token.GT, var(0, ints), ints);
        check(false, lit(1), Token.GT, var(0, ints), ints);
        // 1.5 is compared as a number, and 1.5 < 2.
        check(true, var(0, untyped), Token.LT, lit(2), untyped);
    }

    @Test
    public void manyAgainstMany() throws Exception {
        Value other = seq(new Int64Value(7), new Int64Value(3));
        // 3 is in both sequences, so = is true. > is false because no item of 1, 2, 3 exceeds 7 or
        // 3.
        check(true, var(0, ints), Token.EQUALS, var(1, other), ints, other);
        check(false, var(0, ints), Token.GT, var(1, other), ints, other);
        check(true, var(0, untyped), Token.LT, var(1, ints), untyped, ints);
        // Two untyped operands compare as strings, and "1.5" differs from "2".
        check(true, var(0, untyped), Token.NE, var(1, untyped), untyped, untyped);
        Value nan = seq(new DoubleValue(Double.NaN), new DoubleValue(Double.NaN));
        // NaN equals nothing, not even NaN, so no pair matches.
        check(false, var(0, nan), Token.EQUALS, var(1, nan), nan, nan);
    }

    @Test
    public void failedConversionIsAnError() throws Exception {
        Value bad = seq(new UntypedAtomicValue("x"), new UntypedAtomicValue("y"));
        try {
            // Only the compiled form runs here. Converting "x" to a number for comparison with 2
            // fails.
            Generated.compile(new GeneralComparison(var(0, bad), Token.EQUALS, lit(2)), config)
                    .effectiveBooleanValue(Generated.context(config, bad));
            fail();
        } catch (XPathException e) {
            assertEquals("FORG0001", e.getErrorCodeLocalPart());
        }
    }
}
