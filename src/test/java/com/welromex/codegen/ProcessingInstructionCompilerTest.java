/*
 * Builds ProcessingInstruction constructors with a literal or variable name and content. It checks
 * that the interpreted process, the compiled process and the compiled iterate all give the same
 * name=content. Push mode reads the node back from a CompiledExpression.Collector made on the
 * context before process runs, and pull mode takes the first item from iterate. The error test
 * runs the compiled and then the interpreted expression on content that holds the PI end marker.
 */
package com.welromex.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.ProcessingInstruction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

import org.junit.Test;

/**
 * A processing-instruction constructor compiled to Java pushes the PI that the interpreter pushes, with
 * literal and computed name and content.
 */
public class ProcessingInstructionCompilerTest {

    private final Configuration config = new Configuration();

    /** @return a reference to the variable in slot 0 */
    private static VariableReference var() {
        // Tests supply the value of slot 0 through Generated.context, so each check can set the
        // name or content it needs.
        LetExpression let = new LetExpression();
        let.setVariableQName(new StructuredQName("", "", "v"));
        let.setSlotNumber(0);
        let.setSequence(new Literal(new StringValue("")));
        return new VariableReference(let);
    }

    /** @return the PI pushed by process: name=content */
    private static String push(Expression exp, CompiledExpression compiled, XPathContext c) throws Exception {
        // The collector is made on c before process runs, so the PI that process writes is the one
        // read back below.
        CompiledExpression.Collector out = new CompiledExpression.Collector(c);
        // A null compiled argument selects the interpreter.
        if (compiled == null) {
            exp.process(c);
        } else {
            compiled.process(c);
        }
        // Only the first item is read, since each constructor writes a single PI.
        NodeInfo pi = (NodeInfo)out.iterate().next();
        return pi.getLocalPart() + "=" + pi.getStringValue();
    }

    private void check(String expected, Expression name, Expression content, Value variable) throws Exception {
        ProcessingInstruction exp = new ProcessingInstruction(name, content);
        CompiledExpression compiled = Generated.compile(exp, config);
        // Every run gets its own context, so the three results come from independent evaluations.
        assertEquals(expected, push(exp, null, Generated.context(config, variable)));
        assertEquals(expected, push(exp, compiled, Generated.context(config, variable)));
        // The pull path: iterate on the compiled class must build the same node that process
        // writes.
        NodeInfo pulled = (NodeInfo)compiled.iterate(Generated.context(config, variable)).next();
        assertEquals(expected, pulled.getLocalPart() + "=" + pulled.getStringValue());
    }

    @Test
    public void literalAndComputedParts() throws Exception {
        // The name " target " is trimmed to "target", and the leading spaces of "  data here" are
        // dropped, giving "target=data here".
        check("target=data here", new Literal(new StringValue(" target ")), var(), new UntypedAtomicValue("  data here"));
        // Here the name comes from the variable, " computed " trimmed to "computed", and the
        // content is the literal.
        check("computed=fixed", var(), new Literal(new StringValue("fixed")), new UntypedAtomicValue(" computed "));
        // Empty-sequence content from the variable gives an empty string value, so the result is
        // "target=".
        check("target=", new Literal(new StringValue("target")), var(), EmptySequence.getInstance());
        // The same empty content given as a literal must give the same result as the variable case
        // above.
        check("target=", new Literal(new StringValue("target")), new Literal(EmptySequence.getInstance()),
                EmptySequence.getInstance());
    }

    @Test
    public void computedContentHoldingEndMarkerIsAnError() throws Exception {
        ProcessingInstruction exp = new ProcessingInstruction(new Literal(new StringValue("t")), var());
        // The compiled class runs first and then null, which selects the interpreter; both must
        // throw.
        for (CompiledExpression compiled : new CompiledExpression[]{Generated.compile(exp, config), null}) {
            try {
                // The content "a ?> b" contains the "?>" that would end a PI, so building it must
                // fail.
                push(exp, compiled, Generated.context(config, new UntypedAtomicValue("a ?> b")));
                fail();
            } catch (XPathException e) {
                assertEquals("XQDY0026", e.getErrorCodeLocalPart());
            }
        }
    }
}
