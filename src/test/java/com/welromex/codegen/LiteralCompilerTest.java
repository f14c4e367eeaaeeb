/*
 * Compiles a Literal through Generated and checks that the compiled class gives the same items, as
 * type:value strings, and the same effective boolean value as the interpreted Literal. The cases
 * are a string needing escapes, a QName, the empty sequence and a sequence of two atomic values.
 */
package com.welromex.codegen;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

import org.junit.Test;

/**
 * A literal compiled to Java gives the interpreted items and effective boolean value.
 */
public class LiteralCompilerTest {

    private final Configuration config = new Configuration();

    /** @param ebv the effective boolean value, null where it is an error */
    private void check(Value value, Boolean ebv, String... expected) throws Exception {
        Literal exp = new Literal(value);
        // One context with no local variables serves both evaluations, since a literal reads
        // nothing from it.
        XPathContext c = Generated.context(config);
        CompiledExpression compiled = Generated.compile(exp, config);
        assertEquals(Arrays.asList(expected), Generated.items(exp.iterate(c)));
        assertEquals(Arrays.asList(expected), Generated.items(compiled.iterate(c)));
        // A null ebv skips the boolean check. For a QName, and for a sequence of more than one
        // atomic value, the effective boolean value is an error, so only the items are compared.
        if (ebv != null) {
            assertEquals(ebv, exp.effectiveBooleanValue(c));
            assertEquals(ebv, compiled.effectiveBooleanValue(c));
        }
    }

    @Test
    public void oneItem() throws Exception {
        // The quotes, newline and non-ASCII character must survive being written into Java source
        // and compiled back.
        check(new StringValue("a \"quoted\"\n\u00e9"), true, "StringValue:a \"quoted\"\n\u00e9");
        // The string value of a QNameValue is prefix:local, here "p:local".
        check(new QNameValue("p", "urn:p", "local", BuiltInAtomicType.QNAME, null), null, "QNameValue:p:local");
    }

    @Test
    public void emptyAndMany() throws Exception {
        // The empty sequence gives no items and an effective boolean value of false.
        check(EmptySequence.getInstance(), false);
        check(new SequenceExtent(new AtomicValue[]{new UntypedAtomicValue("x"), new DoubleValue(1.5)}), null,
                "UntypedAtomicValue:x", "DoubleValue:1.5");
    }
}
