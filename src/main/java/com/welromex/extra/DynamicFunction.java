/*
 * Resolves a function name and an arity to a callable function item. simplify records the static
 * context and, when both arguments are literals, makes the item once; otherwise evaluateItem makes
 * a new one on each evaluation from that same recorded context. The item wraps a call expression
 * whose arguments are references to slots 0 to arity-1. Invoking the item fills those slots in a
 * fresh context before the call is evaluated.
 */
package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionParser;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * The function function(name, arity): the function item for the function of that name and arity known to the
 * static context. With literal arguments the function item is made at compile time and the call is replaced by a
 * Literal holding it.
 */
public class DynamicFunction extends SystemFunction {

    /**
     * Recorded by simplify and used by makeFunction for prefixes, the function library and type
     * checking, so simplify must run before any evaluation.
     */
    private StaticContext env;

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        env = visitor.getStaticContext();
        super.simplify(visitor);
        if (argument[0] instanceof Literal && argument[1] instanceof Literal) {
            // The null context is passed only here, where both arguments are literals.
            return new Literal(makeFunction(null));
        }
        return this;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return makeFunction(context);
    }

    /**
     * Bind the named function to a call whose arguments are the parameters of the function item, held in the
     * local variable slots 0 to arity-1 of the invocation's stack frame.
     */
    private FirstClassFunction makeFunction(XPathContext context) throws XPathException {
        String name = argument[0].evaluateAsString(context).toString();
        String a = argument[1].evaluateAsString(context).toString();
        // One to nine digits rules out signs and keeps the value within int range for parseInt;
        // 999999999 is the largest arity accepted.
        if (!a.matches("[0-9]{1,9}")) {
            throw new XPathException("The arity must be a non-negative integer, not " + a, "XPTY0004", context);
        }
        int arity = Integer.parseInt(a);
        int colon = name.indexOf(':');
        // A name without a prefix is looked up in the standard function namespace. In that case
        // colon is -1, so substring(colon + 1) below is the whole name, for example concat.
        String uri = colon < 0 ? ExpressionParser.FN_NAMESPACE : env.getURIForPrefix(name.substring(0, colon));
        Expression[] params = new Expression[arity];
        // For arity 2 the call gets references to arg0 in slot 0 and arg1 in slot 1, which
        // NamedFunction.invoke fills from its arguments.
        for (int i = 0; i < arity; i++) {
            UserFunctionParameter p = new UserFunctionParameter();
            p.setVariableQName(new StructuredQName("", "", "arg" + i));
            p.setSlotNumber(i);
            params[i] = new VariableReference(p);
        }
        Expression call = env.getFunctionLibrary().bind(uri, name.substring(colon + 1), params, env);
        // A null result from bind means that no function of that name and arity is known.
        if (call == null) {
            throw new XPathException("Unknown function " + name + "#" + arity, "XPST0017", context);
        }
        ExpressionVisitor visitor = ExpressionVisitor.make(env);
        // The call is simplified and type-checked against any item before it becomes the function
        // body.
        return new NamedFunction(name, arity, visitor.typeCheck(visitor.simplify(call), Type.ITEM_TYPE));
    }

    /**
     * The function item of a named function
     */
    private static class NamedFunction extends FirstClassFunction {

        private final String name;
        private final int arity;
        private final Expression body;

        NamedFunction(String name, int arity, Expression body) {
            this.name = name;
            this.arity = arity;
            this.body = body;
        }

        public int getArity() {
            return arity;
        }

        public ValueRepresentation invoke(ValueRepresentation[] args, XPathContext context) throws XPathException {
            // a new stack frame for the parameters, with the caller's context item
            XPathContext c = new XPathContext(context.getController());
            // The context item is copied only when the caller has one.
            if (context.getContextItem() != null) {
                c.setContextItem(context.getContextItem());
            }
            // Argument i goes into slot i, matching the slot numbers given to the parameters in
            // makeFunction. The caller's own local variables are not visible to the body.
            for (int i = 0; i < args.length; i++) {
                c.setLocalVariable(i, args[i]);
            }
            // The whole result is computed before invoke returns.
            return ExpressionTool.eagerEvaluate(body, c);
        }

        public String getStringValue() {
            // For concat with arity 3 this gives concat#3.
            return name + "#" + arity;
        }
    }
}
