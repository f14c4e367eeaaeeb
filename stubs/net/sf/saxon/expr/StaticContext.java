package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine interface net.sf.saxon.expr.StaticContext: what the parser needs to know about the
 * surroundings of an expression.
 */
public interface StaticContext {

    Configuration getConfiguration();

    /**
     * @return the namespace URI bound to the prefix ("" for no namespace when the prefix is "")
     * @throws XPathException if the prefix is not declared
     */
    String getURIForPrefix(String prefix) throws XPathException;

    FunctionLibrary getFunctionLibrary();

    /**
     * @return the binding of the variable with this name
     * @throws XPathException (XPST0008) if there is no such variable
     */
    Binding bindVariable(StructuredQName name) throws XPathException;

    String getBaseURI();
}
