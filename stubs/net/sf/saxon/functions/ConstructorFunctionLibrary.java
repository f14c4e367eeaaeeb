package net.sf.saxon.functions;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaType;

/**
 * Stand-in for the engine class net.sf.saxon.functions.ConstructorFunctionLibrary: xs:TYPE(value) for the built-in
 * atomic types, a conversion of the value to the type.
 */
public class ConstructorFunctionLibrary implements FunctionLibrary {

    public Expression bind(String uri, String localName, Expression[] arguments, StaticContext env)
            throws XPathException {
        if (!"http://www.w3.org/2001/XMLSchema".equals(uri)) {
            return null;
        }
        int fp = env.getConfiguration().getNamePool().getFingerprint(uri, localName);
        // Only built-in types are looked up here. Saxon's library also builds constructor
        // functions for atomic types defined in imported schemas.
        SchemaType type = fp < 0 ? null : BuiltInType.getSchemaType(fp);
        if (!(type instanceof AtomicType) || localName.equals("anyAtomicType") || localName.equals("NOTATION")) {
            return null;
        }
        if (arguments.length != 1) {
            throw new XPathException("A constructor function takes one argument", "XPST0017", null);
        }
        return new CastExpression(arguments[0], (AtomicType)type);
    }
}
