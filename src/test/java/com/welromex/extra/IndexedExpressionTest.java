/*
 * Checks GeneralComparisonSA, after type checking, as an equality join of two sequences, covering
 * mixed types, untyped nodes compared with numbers, and NaN. It checks IndexedFilterExpression
 * over a parameter in slot 0 that holds nodes, for a matched key, an unmatched key and two filters
 * on one variable. It also checks that optimizing a let marked indexed turns its
 * GeneralComparisonSA action into an IndexedLookupExpression with the same result. Expressions are
 * compiled by one XPathEvaluator and their internal expression is taken; each evaluation gets a
 * context on a new Controller.
 */
package com.welromex.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;

/**
 * The hash join of GeneralComparisonSA, the IndexedFilterExpression and the IndexedLookupExpression that
 * GeneralComparisonSA's optimize makes for an indexed let variable.
 */
public class IndexedExpressionTest {

    private final Configuration config = new Configuration();
    private final XPathEvaluator xpe = new XPathEvaluator(config);
    /**
     * The visitor uses the evaluator's static context for both typeCheck and optimize.
     */
    private final ExpressionVisitor visitor = ExpressionVisitor.make(xpe.getStaticContext());

    private Expression compile(String xpath) throws XPathException {
        // The internal expression is taken so the tests can wrap it in other expressions.
        return xpe.createExpression(xpath).getInternalExpression();
    }

    private XPathContext context(Item item) {
        XPathContext c = new XPathContext(new Controller(config));
        // A null item leaves the context item unset, which suits expressions that never read it.
        if (item != null) {
            c.setContextItem(item);
        }
        return c;
    }

    private Item doc(String xml) throws XPathException {
        return config.buildDocument(new StreamSource(new StringReader(xml)));
    }

    private boolean join(String a, String b, Item item) throws XPathException {
        // Type checking runs before evaluation, and its result is what gets evaluated.
        Expression cmp = visitor.typeCheck(new GeneralComparisonSA(compile(a), Token.EQUALS, compile(b)), Type.ITEM_TYPE);
        return cmp.effectiveBooleanValue(context(item));
    }

    @Test
    public void hashJoin() throws Exception {
        // The value 3 occurs on both sides, so the join is true.
        assertTrue(join("(1, 2, 3)", "(5, 3)", null));
        assertFalse(join("(1, 2)", "(3, 4)", null));
        assertTrue(join("xs:anyURI('http://a')", "('b', 'http://a')", null));   // comparable types, not the same
        Item d = doc("<doc><v>7</v><v>4</v></doc>");
        // The untyped values 7 and 4 are compared as numbers with the integers, and 4 matches.
        assertTrue(join("//v", "(3, 4)", d));
        try {
            // The untyped "abc" cannot become a number, so the comparison raises FORG0001 instead
            // of returning false.
            join("//v", "4", doc("<doc><v>abc</v></doc>"));
            fail();
        } catch (XPathException e) {
            assertEquals("FORG0001", e.getErrorCodeLocalPart());
        }
    }

    @Test
    public void hashJoinNaN() throws Exception {
        assertFalse(join("(number('x'), 1)", "(number('y'), 2)", null));   // NaN equals nothing
    }

    @Test
    public void indexedFilter() throws Exception {
        Item d = doc("<doc><item k='a' n='1'/><item k='b' n='2'/><item k='a' n='3'/><item k='a' n='4'/></doc>");
        // The parameter only declares the name and slot; the nodes are put into slot 0 of the
        // context directly.
        UserFunctionParameter param = new UserFunctionParameter();
        param.setVariableQName(new StructuredQName("", "", "items"));
        param.setSlotNumber(0);
        XPathContext c = context(d);
        // The //item nodes are materialized into a SequenceExtent before they are stored in slot
        // 0.
        c.setLocalVariable(0, SequenceExtent.makeSequenceExtent(compile("//item").iterate(c)));
        for (String key : new String[]{"a", "z"}) {
            ComparisonExpression filter = (ComparisonExpression)compile("@k = '" + key + "'");
            IndexedFilterExpression ife = new IndexedFilterExpression(new VariableReference(param), filter, true);
            List<String> found = new ArrayList<String>();
            SequenceIterator iter = ife.iterate(c);
            for (Item item = iter.next(); item != null; item = iter.next()) {
                // The n attribute identifies each returned item, so both the count and the order
                // can be checked.
                found.add(((NodeInfo)item).getAttributeValue(config.getNamePool().allocate("", "", "n") & 0xfffff));
            }
            // The items with k='a' have n values 1, 3 and 4 in document order; "z" matches none.
            assertEquals(key.equals("a") ? java.util.Arrays.asList("1", "3", "4") : new ArrayList<String>(), found);
        }
    }

    @Test
    public void indexedFiltersOnTwoUseExpressions() throws Exception {
        UserFunctionParameter param = new UserFunctionParameter();
        param.setVariableQName(new StructuredQName("", "", "p"));
        param.setSlotNumber(0);
        XPathContext c = context(doc("<doc><p s='x' id='a1'>1</p><p s='y' id='a2'>2</p></doc>"));
        c.setLocalVariable(0, SequenceExtent.makeSequenceExtent(compile("//p").iterate(c)));
        SequenceIterator iter = null;
        for (String cond : new String[]{"@s = 'x'", "@id = 'a2'"}) {   // the second filter has its own index
            iter = new IndexedFilterExpression(new VariableReference(param), (ComparisonExpression)compile(cond), true).iterate(c);
        }
        // The p with id='a2' has the text 2, while @s = 'x' would select the p with the text 1, so
        // "2" shows that the last filter matched on @id.
        assertEquals("2", iter.next().getStringValue());
    }

    @Test
    public void indexedLookup() throws Exception {
        for (String value : new String[]{"'b'", "'z'"}) {
            LetExpression let = new LetExpression();
            let.setVariableQName(new StructuredQName("", "", "v"));
            let.setSlotNumber(0);
            // Marking the variable indexed is what allows optimize to replace the comparison in
            // the action.
            let.setIndexedVariable();
            let.setSequence(compile("('a', 'b', 'c')"));
            let.setAction(new GeneralComparisonSA(new VariableReference(let), Token.EQUALS, compile(value)));
            // Type checking must come before optimize. The result is still a LetExpression, now
            // with a new action.
            Expression exp = visitor.optimize(visitor.typeCheck(let, Type.ITEM_TYPE), Type.ITEM_TYPE);
            assertTrue(((LetExpression)exp).getAction() instanceof IndexedLookupExpression);
            // 'b' is in ('a', 'b', 'c') and 'z' is not.
            assertEquals(!value.equals("'z'"), exp.effectiveBooleanValue(context(null)));
        }
    }
}
