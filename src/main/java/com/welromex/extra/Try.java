/*
 * Implements a function that evaluates its first argument and, if that raises an XPathException,
 * yields its second argument instead. At compile time, simplify, typeCheck and optimize each
 * process the first argument inside a try block. If that throws, the whole call is replaced by the
 * processed second argument, and if the first argument becomes a Literal, the call is replaced by
 * that literal. At run time the first argument is evaluated eagerly, so its errors arise inside
 * the try block rather than later while the caller reads a lazy result. When the second argument
 * is a literal FirstClassFunction, that function is called instead, possibly with a document
 * describing the error.
 */
package com.welromex.extra;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Value;

/**
 * The Try() function has two arguments: the expression to be evaluated, and the
 * fall-back value (as an expression, which means in practice that it is often simply a literal)
 */

public class Try extends SystemFunction {

    /**
     * Simplify an expression. This performs any context-independent rewrites.
     *
     * @param visitor an expression visitor
     * @return the simplified expression
     * @throws XPathException if an error is discovered during static analysis
     */

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        // A static error in the first argument means it can never succeed, so the fallback alone
        // is returned. The second argument is simplified only when the call itself survives.
        try {
            argument[0] = visitor.simplify(argument[0]);
            if (argument[0] instanceof Literal) {
                return argument[0];
            }
        } catch (XPathException err) {
            return visitor.simplify(argument[1]);
        }
        argument[1] = visitor.simplify(argument[1]);
        return this;
    }

    /**
     * Type-check the expression.
     */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        try {
            argument[0] = visitor.typeCheck(argument[0], contextItemType);
            if (argument[0] instanceof Literal) {
                return argument[0];
            }
        } catch (XPathException err) {
            return visitor.typeCheck(argument[1], contextItemType);
        }
        argument[1] = visitor.typeCheck(argument[1], contextItemType);
        // Argument checks run only when both arguments remain; the early returns above hand back a
        // single argument instead.
        checkArguments(visitor);
        return this;
    }

    /**
     * Optimize the expression.
     *
     * @throws net.sf.saxon.trans.XPathException if an error is discovered during static analysis
     */

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        try {
            argument[0] = visitor.optimize(argument[0], contextItemType);
            if (argument[0] instanceof Literal) {
                return argument[0];
            }
        } catch (XPathException err) {
            return visitor.optimize(argument[1], contextItemType);
        }
        argument[1] = visitor.optimize(argument[1], contextItemType);
        return this;
    }

    /**
     * Determine the cardinality of the expression. This establishes how many items
     * there will be in the result of the expression, at compile time (i.e., without
     * actually evaluating the result.
     *
     * @return the union of the cardinalities of the two arguments
     */

    public int computeCardinality() {
        // For example, an exactly-one first argument and an empty fallback give zero-or-one.
        return Cardinality.union(argument[0].getCardinality(), argument[1].getCardinality());
    }

    public ItemType getItemType(TypeHierarchy th) {
        // For example, xs:integer and xs:string results give xs:anyAtomicType.
        return Type.getCommonSuperType(argument[0].getItemType(th), argument[1].getItemType(th), th);
    }

    public Item evaluateItem(XPathContext c) throws XPathException {
        try {
            // eagerEvaluate computes the whole value now, so any dynamic error is caught here;
            // Value.asItem then reduces it to a single item.
            return Value.asItem(ExpressionTool.eagerEvaluate(argument[0], c));
        } catch (XPathException err) {
            // A catch function held in a literal is called with the error; any other fallback is
            // simply evaluated.
            if (argument[1] instanceof Literal && ((Literal)argument[1]).getValue() instanceof FirstClassFunction) {
                return Value.asItem(callCatchFunction((FirstClassFunction)((Literal)argument[1]).getValue(), err, c));
            } else {
                return Value.asItem(ExpressionTool.eagerEvaluate(argument[1], c));
            }
        }
    }

    public SequenceIterator iterate(XPathContext c) throws XPathException {
        try {
            ValueRepresentation v = ExpressionTool.eagerEvaluate(argument[0], c);
            // An eager result is either a Value, iterated directly, or a single node, wrapped in a
            // one-item iterator.
            if (v instanceof Value) {
                return ((Value)v).iterate();
            } else {
                return SingletonIterator.makeIterator((NodeInfo)v);
            }
        } catch (XPathException err) {
            if (argument[1] instanceof Literal && ((Literal)argument[1]).getValue() instanceof FirstClassFunction) {
                return Value.asIterator(callCatchFunction((FirstClassFunction)((Literal)argument[1]).getValue(), err, c));
            } else {
                // The fallback is iterated lazily and outside the try, so its own errors are not
                // caught and reach the caller.
                return argument[1].iterate(c);
            }
        }
    }

    /**
     * Call the catch function
     */

    private ValueRepresentation callCatchFunction(FirstClassFunction fcf, XPathException err, XPathContext context) throws XPathException {
        // Only arities 0 and 1 are accepted; a higher arity is a dynamic error located at this
        // call.
        int arity = fcf.getArity();
        if (arity == 0) {
            return fcf.invoke(ValueRepresentation.EMPTY_VALUE_ARRAY, context);
        } else if (arity == 1) {
            NamePool pool = context.getNamePool();
            // The single argument is a new document built with a TinyBuilder. It holds an
            // unnamespaced error element whose code, namespace, module, line and column attributes
            // appear only when known, containing one message element with the error text.
            TinyBuilder builder = new TinyBuilder();
            PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
            pipe.setHostLanguage(getContainer().getHostLanguage());
            builder.setPipelineConfiguration(pipe);
            builder.open();
            builder.startDocument(0);
            int fp = pool.allocate("", "", "error");
            // 630: xs:untyped element annotation; 631: xs:untypedAtomic attribute annotation
            builder.startElement(fp, 630, 0, 0);
            String aval;
            aval = err.getErrorCodeLocalPart();
            if (aval != null) {
                fp = pool.allocate("", "", "code");
                builder.attribute(fp, 631, aval, 0, 0);
            }
            aval = err.getErrorCodeNamespace();
            if (aval != null) {
                fp = pool.allocate("", "", "namespace");
                builder.attribute(fp, 631, aval, 0, 0);
            }
            SourceLocator loc = err.getLocator();
            if (loc != null) {
                aval = loc.getSystemId();
                if (aval != null) {
                    fp = pool.allocate("", "", "module");
                    builder.attribute(fp, 631, aval, 0, 0);
                }
                aval = "" + loc.getLineNumber();
                if (!"-1".equals(aval)) {
                    fp = pool.allocate("", "", "line");
                    builder.attribute(fp, 631, aval, 0, 0);
                }
                aval = "" + loc.getColumnNumber();
                if (!"-1".equals(aval)) {
                    fp = pool.allocate("", "", "column");
                    builder.attribute(fp, 631, aval, 0, 0);
                }
            }
            builder.startContent();
            fp = pool.allocate("", "", "message");
            builder.startElement(fp, 630, 0, 0);
            builder.startContent();
            builder.characters(err.getMessage(), 0, 0);
            builder.endElement();
            builder.endElement();
            builder.endDocument();
            builder.close();
            // The root of the tree just built is the document node started above, so the cast
            // holds.
            DocumentInfo doc = (DocumentInfo)builder.getCurrentRoot();
            return fcf.invoke(new ValueRepresentation[]{doc}, context);
        } else {
            XPathException tooMany = new XPathException("Catch function has too many arguments");
            tooMany.setLocator(this);
            throw tooMany;
        }
    }

}
