/*
 * Builds an IndexedFilterExpression and an IndexedLookupExpression over a variable in slot 0,
 * evaluates each one both interpreted and compiled through Generated, and checks that both agree
 * with a fixed expectation. The let expression only gives the reference its name and slot. At run
 * time slot 0 holds an IndexedValue over the same four items, which context() supplies.
 */
package com.welromex.codegen;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import com.welromex.extra.IndexedFilterExpression;
import com.welromex.extra.IndexedLookupExpression;
import com.welromex.extra.IndexedValue;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

import org.junit.Test;

/**
 * The indexed filter $s[. = E] and the indexed lookup $s = E compiled to Java give the interpreted result,
 * with $s holding an IndexedValue.
 */
public class IndexedExpressionCompilerTest {

    private final Configuration config = new Configuration();
    /**
     * Strings and integers are mixed, with 2 appearing twice, so a match must return both copies
     * and the string "a" must be told apart from the integers.
     */
    private final Value values = new SequenceExtent(new AtomicValue[]{new StringValue("a"), new Int64Value(2),
            new StringValue("b"), new Int64Value(2)});

    /**
     * Each call makes a fresh let, so the interpreted and compiled expressions never share one
     * declaration.
     */
    private VariableReference var() {
        LetExpression let = new LetExpression();
        let.setVariableQName(new StructuredQName("", "", "s"));
        let.setSlotNumber(0);
        let.setSequence(new Literal(values));
        return new VariableReference(let);
    }

    private XPathContext context() throws Exception {
        // Each call builds a new IndexedValue over values and a new context, so the interpreted
        // and compiled runs start from separate instances.
        return Generated.context(config, new IndexedValue(values.iterate()));
    }

    @Test
    public void indexedFilter() throws Exception {
        // The key 2 occurs twice in values and "z" never occurs, so the expected result is two
        // Int64Value items in one case and an empty list in the other.
        for (AtomicValue key : new AtomicValue[]{new Int64Value(2), new StringValue("z")}) {
            IndexedFilterExpression exp = new IndexedFilterExpression(var(),
                    new GeneralComparison(new ContextItemExpression(), Token.EQUALS, new Literal(key)), true);
            CompiledExpression compiled = Generated.compile(exp, config);
            // The string value "2" identifies the integer key, the only one with matches.
            Object expected = key.getStringValue().equals("2") ? Arrays.asList("Int64Value:2", "Int64Value:2")
                    : Collections.EMPTY_LIST;
            assertEquals(expected, Generated.items(exp.iterate(context())));
            assertEquals(expected, Generated.items(compiled.iterate(context())));
        }
    }

    @Test
    public void indexedLookup() throws Exception {
        for (String key : new String[]{"a", "z"}) {
            // The comparer uses codepoint collation; "a" is one of the values, so the lookup is
            // true for it and false for "z".
            IndexedLookupExpression exp = new IndexedLookupExpression(var(), new Literal(new StringValue(key)), config,
                    new GenericAtomicComparer(CodepointCollator.getInstance(), null));
            boolean expected = key.equals("a");
            assertEquals(expected, exp.effectiveBooleanValue(context()));
            assertEquals(expected, Generated.compile(exp, config).effectiveBooleanValue(context()));
        }
    }
}
