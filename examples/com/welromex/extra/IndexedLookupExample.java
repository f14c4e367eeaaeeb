/*
 * Runs three lookups against one parsed document, all evaluated in a single dynamic context whose
 * context item is the document node. The first is a general comparison through
 * GeneralComparisonSA. The second is a filter through IndexedFilterExpression over a sequence held
 * in a local-variable slot. The third is a let binding marked as indexed, which the optimizer may
 * rewrite. The static field xpe must be set in main before compile is called. The default items
 * file is a path relative to the working directory.
 */
package com.welromex.extra;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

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
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;

/**
 * Does the host's part for issue 10: builds a hash-join comparison, an indexed filter and (through a let
 * expression marked as indexed and optimize) an indexed lookup, evaluates each and prints the results.
 * Usage: IndexedLookupExample [items.xml]
 */
public class IndexedLookupExample {

    /**
     * Static so that compile can reach it; it stays null until main assigns it.
     */
    private static XPathEvaluator xpe;

    private static Expression compile(String xpath) throws XPathException {
        // getInternalExpression exposes the parsed tree, so it can be combined by hand with other
        // trees below.
        return xpe.createExpression(xpath).getInternalExpression();
    }

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "examples/com/welromex/extra/items.xml";
        Configuration config = new Configuration();
        xpe = new XPathEvaluator(config);
        ExpressionVisitor visitor = ExpressionVisitor.make(xpe.getStaticContext());
        XPathContext context = new XPathContext(new Controller(config));
        // Paths starting with // are resolved from this document node.
        context.setContextItem(config.buildDocument(new StreamSource(new File(file))));

        // A = B, evaluated as a hash join
        Expression join = visitor.typeCheck(new GeneralComparisonSA(
                compile("//item/@colour"), Token.EQUALS, compile("('blue', 'green')")), Type.ITEM_TYPE);
        // The hand-built comparison is type-checked before it is evaluated; the result is true if
        // any item's colour attribute is blue or green.
        System.out.println("//item/@colour = ('blue', 'green'): " + join.effectiveBooleanValue(context));

        // $items[@colour = 'red'], with $items a function parameter (slot 0) indexed on first use
        UserFunctionParameter items = new UserFunctionParameter();
        items.setVariableQName(new StructuredQName("", "", "items"));
        items.setSlotNumber(0);
        // The items are held in slot 0, matching setSlotNumber(0) on the parameter, before the
        // filter runs; a SequenceExtent keeps them so they can be read more than once.
        context.setLocalVariable(0, SequenceExtent.makeSequenceExtent(compile("//item").iterate(context)));
        IndexedFilterExpression filter = new IndexedFilterExpression(new VariableReference(items),
                (ComparisonExpression)compile("@colour = 'red'"), true);
        System.out.print("$items[@colour = 'red']:");
        SequenceIterator iter = filter.iterate(context);
        for (Item item = iter.next(); item != null; item = iter.next()) {
            System.out.print(" " + item.getStringValue());
        }
        System.out.println();

        // let $colours := //item/string(@colour) return $colours = X, with $colours indexed
        for (String x : new String[]{"'yellow'", "'blue'"}) {
            // A new let is built on each pass, so the two optimizations share no tree.
            LetExpression let = new LetExpression();
            let.setVariableQName(new StructuredQName("", "", "colours"));
            // Slot 1 keeps this variable apart from the filter's parameter in slot 0.
            let.setSlotNumber(1);
            // Marks the variable so that optimize may replace the comparison in its action with an
            // indexed lookup.
            let.setIndexedVariable();
            let.setSequence(compile("//item/string(@colour)"));
            // The action refers to the let itself, so the let must exist before its action is set.
            let.setAction(new GeneralComparisonSA(new VariableReference(let), Token.EQUALS, compile(x)));
            // typeCheck runs before optimize; the cast on the next line assumes the optimized root
            // is still a LetExpression.
            Expression lookup = visitor.optimize(visitor.typeCheck(let, Type.ITEM_TYPE), Type.ITEM_TYPE);
            // The printed class name of the action shows whether the comparison was rewritten;
            // whether each colour matches depends on the file's contents.
            System.out.println("$colours = " + x + " (" + ((LetExpression)lookup).getAction().getClass().getSimpleName()
                    + "): " + lookup.effectiveBooleanValue(context));
        }
    }
}
