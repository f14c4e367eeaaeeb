package net.sf.saxon.instruct;

import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Whitespace;

/**
 * Stand-in for the engine class net.sf.saxon.instruct.ProcessingInstruction: constructs a processing instruction
 * from a name expression and a content (select) expression. The stand-in evaluates it only in push mode (process).
 */
public class ProcessingInstruction extends Expression {

    private Expression name;
    private Expression select;

    public ProcessingInstruction(Expression name, Expression select) {
        this.name = name;
        this.select = select;
    }

    public Expression getNameExpression() {
        return name;
    }

    public Expression getSelect() {
        return select;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return NodeKindTest.PROCESSING_INSTRUCTION;
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(name, select);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (name == original) {
            name = replacement;
            found = true;
        }
        if (select == original) {
            select = replacement;
            found = true;
        }
        return found;
    }

    public Expression copy() {
        return new ProcessingInstruction(name.copy(), select.copy());
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        throw new XPathException("The stand-in constructs processing instructions only in push mode");
    }

    /** The name must be an NCName other than "xml"; the content loses its leading whitespace and may not hold "?>" */
    public void process(XPathContext context) throws XPathException {
        String target = Whitespace.trim(name.evaluateAsString(context));
        // The error code here is always XQuery's XQDY0041, whereas Saxon reports XTDE0890 for this
        // error in an XSLT stylesheet.
        if (!context.getConfiguration().getNameChecker().isValidNCName(target)) {
            throw new XPathException("Invalid processing instruction name " + target, "XQDY0041", context);
        }
        if (target.equalsIgnoreCase("xml")) {
            throw new XPathException("Processing instruction cannot be named " + target, "XQDY0064", context);
        }
        CharSequence content = select.evaluateAsString(context);
        // This is always an error here. For an XSLT instruction, Saxon instead inserts a space to
        // give "? >" and carries on.
        if (content.toString().contains("?>")) {
            throw new XPathException("Invalid characters (?>) in processing instruction", "XQDY0026", context);
        }
        context.getReceiver().processingInstruction(target, Whitespace.removeLeadingWhitespace(content),
                getLineNumber(), 0);
    }
}
