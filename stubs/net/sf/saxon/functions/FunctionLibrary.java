package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine interface net.sf.saxon.functions.FunctionLibrary: binds a function name and arguments to
 * a call expression.
 */
public interface FunctionLibrary {

    /**
     * @return the function call, or null if this library has no function of that name
     * @throws XPathException (XPST0017) if it has the function but not with this number of arguments
     */
    Expression bind(String uri, String localName, Expression[] arguments, StaticContext env) throws XPathException;
}
