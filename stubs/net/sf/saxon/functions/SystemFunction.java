package net.sf.saxon.functions;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Stand-in for the engine class net.sf.saxon.functions.SystemFunction: a call of a function described by a
 * StandardFunction.Entry; a library makes one instance of the entry's class per call.
 */
public abstract class SystemFunction extends FunctionCall {

    private StandardFunction.Entry details;
    private String staticBaseURI;

    /** Instantiate the entry's class for a call with these arguments */
    public static SystemFunction makeSystemFunction(StandardFunction.Entry entry, Expression[] arguments,
                                                    String staticBaseURI) throws XPathException {
        SystemFunction f;
        try {
            f = (SystemFunction)entry.implementationClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new XPathException("Cannot instantiate the implementation of function " + entry.name, e);
        }
        f.details = entry;
        f.staticBaseURI = staticBaseURI;
        f.setArguments(arguments);
        return f;
    }

    public int getOperation() {
        return details.opcode;
    }

    public String getDisplayName() {
        return details.name;
    }

    /** @return the base URI of the expression containing the call */
    public String getStaticBaseURI() {
        return staticBaseURI;
    }

    /** Atomize the arguments declared with an atomic type (the library's bind has checked their number) */
    public void checkArguments(ExpressionVisitor visitor) throws XPathException {
        // Nothing is checked beyond atomizing: declared cardinality and non-atomic types go
        // unchecked. Saxon, by contrast, type-checks every argument against its declared sequence
        // type and reports a static type error when one cannot match.
        for (int i = 0; i < argument.length; i++) {
            ItemType type = details.argumentTypes[Math.min(i, details.argumentTypes.length - 1)];
            if (type != null && type.isAtomicType()) {
                argument[i] = Atomizer.makeAtomizer(argument[i], visitor.getConfiguration());
            }
        }
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        super.typeCheck(visitor, contextItemType);
        checkArguments(visitor);
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return details.itemType;
    }

    protected int computeCardinality() {
        return details.cardinality;
    }

    public Expression copy() {
        Expression[] args = new Expression[argument.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = argument[i].copy();
        }
        try {
            return makeSystemFunction(details, args, staticBaseURI);
        } catch (XPathException e) {
            throw new IllegalStateException(e);
        }
    }
}
