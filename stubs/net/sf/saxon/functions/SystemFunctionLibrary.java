package net.sf.saxon.functions;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.ExpressionParser;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;

/**
 * Stand-in for the engine class net.sf.saxon.functions.SystemFunctionLibrary: the functions of one namespace,
 * registered by name; by default the standard functions the project uses (count, sum, not, boolean, true, false,
 * exists, empty, string, number, concat, contains, string-length, position, last, doc, document).
 */
public class SystemFunctionLibrary implements FunctionLibrary {

    private final String namespace;
    private final Map<String, StandardFunction.Entry> functions = new HashMap<String, StandardFunction.Entry>();

    public SystemFunctionLibrary() {
        this(ExpressionParser.FN_NAMESPACE);
    }

    protected SystemFunctionLibrary(String namespace) {
        this.namespace = namespace;
        init();
    }

    /** Register the functions of the library */
    protected void init() {
        int opt = StaticProperty.ALLOWS_ZERO_OR_ONE;
        int many = StaticProperty.ALLOWS_ZERO_OR_MORE;
        int one = StaticProperty.EXACTLY_ONE;
        ItemType item = Type.ITEM_TYPE;
        ItemType atomic = BuiltInAtomicType.ANY_ATOMIC;
        ItemType string = BuiltInAtomicType.STRING;
        StandardFunction.Entry e;
        e = register("count", CoreFunction.class, CoreFunction.COUNT, 1, 1, BuiltInAtomicType.INTEGER, one);
        StandardFunction.arg(e, 0, item, many, null);
        e = register("sum", CoreFunction.class, CoreFunction.SUM, 1, 2, atomic, opt);
        StandardFunction.arg(e, 0, atomic, many, null);
        StandardFunction.arg(e, 1, atomic, opt, null);
        String[] names = {"not", "boolean", "exists", "empty"};
        int[] codes = {CoreFunction.NOT, CoreFunction.BOOLEAN, CoreFunction.EXISTS, CoreFunction.EMPTY};
        for (int i = 0; i < 4; i++) {
            e = register(names[i], CoreFunction.class, codes[i], 1, 1, BuiltInAtomicType.BOOLEAN, one);
            StandardFunction.arg(e, 0, item, many, null);
        }
        register("true", CoreFunction.class, CoreFunction.TRUE, 0, 0, BuiltInAtomicType.BOOLEAN, one);
        register("false", CoreFunction.class, CoreFunction.FALSE, 0, 0, BuiltInAtomicType.BOOLEAN, one);
        e = register("string", CoreFunction.class, CoreFunction.STRING, 0, 1, string, one);
        StandardFunction.arg(e, 0, item, opt, null);
        e = register("number", CoreFunction.class, CoreFunction.NUMBER, 0, 1, BuiltInAtomicType.DOUBLE, one);
        StandardFunction.arg(e, 0, atomic, opt, null);
        e = register("string-length", CoreFunction.class, CoreFunction.STRING_LENGTH, 0, 1,
                BuiltInAtomicType.INTEGER, one);
        StandardFunction.arg(e, 0, string, opt, null);
        e = register("concat", CoreFunction.class, CoreFunction.CONCAT, 2, Integer.MAX_VALUE, string, one);
        StandardFunction.arg(e, 0, atomic, opt, null);
        e = register("contains", CoreFunction.class, CoreFunction.CONTAINS, 2, 2, BuiltInAtomicType.BOOLEAN, one);
        StandardFunction.arg(e, 0, string, opt, null);
        StandardFunction.arg(e, 1, string, opt, null);
        register("position", CoreFunction.class, CoreFunction.POSITION, 0, 0, BuiltInAtomicType.INTEGER, one);
        register("last", CoreFunction.class, CoreFunction.LAST, 0, 0, BuiltInAtomicType.INTEGER, one);
        e = register("doc", Doc.class, 0, 1, 1, NodeKindTest.DOCUMENT, opt);
        StandardFunction.arg(e, 0, string, opt, null);
        e = register("document", Document.class, 0, 1, 2, AnyNodeTest.getInstance(), many);
        StandardFunction.arg(e, 0, item, many, null);
        StandardFunction.arg(e, 1, AnyNodeTest.getInstance(), one, null);
    }

    /** Add a function to the library */
    protected StandardFunction.Entry register(String name, Class implementationClass, int opcode, int minArguments,
                                              int maxArguments, ItemType itemType, int cardinality) {
        StandardFunction.Entry e = StandardFunction.makeEntry(name, implementationClass, opcode, minArguments,
                maxArguments, itemType, cardinality);
        functions.put(name, e);
        return e;
    }

    public Expression bind(String uri, String localName, Expression[] arguments, StaticContext env)
            throws XPathException {
        // Only the names registered in init resolve. Any other function of the namespace, such as
        // fn:upper-case, gives null here as if it were unknown, whereas Saxon's library binds the
        // full standard set.
        StandardFunction.Entry e = namespace.equals(uri) ? functions.get(localName) : null;
        if (e == null) {
            return null;
        }
        if (arguments.length < e.minArguments || arguments.length > e.maxArguments) {
            throw new XPathException("Function " + localName + "() cannot be called with " + arguments.length
                    + " argument(s)", "XPST0017", null);
        }
        return SystemFunction.makeSystemFunction(e, arguments, env.getBaseURI());
    }
}
