package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.functions.FunctionLibraryList: libraries tried in the order added.
 */
public class FunctionLibraryList implements FunctionLibrary {

    private final List<FunctionLibrary> libraries = new ArrayList<FunctionLibrary>();

    public void addFunctionLibrary(FunctionLibrary library) {
        libraries.add(library);
    }

    public Expression bind(String uri, String localName, Expression[] arguments, StaticContext env)
            throws XPathException {
        for (FunctionLibrary lib : libraries) {
            Expression call = lib.bind(uri, localName, arguments, env);
            if (call != null) {
                return call;
            }
        }
        return null;
    }
}
