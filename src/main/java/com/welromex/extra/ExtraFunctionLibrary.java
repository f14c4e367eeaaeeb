/*
 * Registers a set of extension functions with Saxon's vendor function library, mapping each
 * function name to the class that implements it along with its allowed argument counts, result
 * item type and result cardinality. init first lets the superclass register its own entries. It
 * then calls register for each name and declares the type and cardinality of every argument
 * position through StandardFunction.arg on the returned entry. Implementing classes are resolved
 * by name through loadClass and cached in static fields shared by all instances, so a class
 * already found is reused.
 */
package com.welromex.extra;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;

public class ExtraFunctionLibrary extends VendorFunctionLibrary {

    /**
     * Static caches of the implementing classes; null means the class has not yet been looked up,
     * and once set a later call to init reuses the value instead of calling loadClass again.
     */
    static Class analyzeStringFunctionClass;
    static Class dynamicFunctionCallClass;
    static Class findClass;
    static Class dynamicFunctionClass;
    static Class forEachGroupFunctionClass;
    static Class formatDateClass;
    static Class formatNumberClass;
    static Class indexClass;
    static Class resultDocumentFunctionClass;
    static Class tryClass;


    /**
     * super.init runs first so the inherited functions are registered before these ones. Each
     * function is then set up as one register call followed by arg calls for positions 0 upward.
     */
    protected void init() {
        super.init();

        // Holds the entry most recently registered, so the arg calls that follow attach their
        // argument declarations to that function and not to an earlier one.
        StandardFunction.Entry e;

        // the implementing classes are loaded lazily and cached

        e = register("analyze-string",
                analyzeStringFunctionClass == null ?
                (analyzeStringFunctionClass = loadClass("com.welromex.extra.AnalyzeStringFunction")) :
                analyzeStringFunctionClass, 0, 4, 5, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        // analyze-string accepts 4 or 5 arguments, so the declaration for position 4 applies only
        // when a fifth argument is supplied; the first argument alone may be empty.
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 3, Type.ITEM_TYPE, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);

        e = register("call",
                dynamicFunctionCallClass == null ?
                (dynamicFunctionCallClass = loadClass("com.welromex.extra.DynamicFunctionCall")) :
                dynamicFunctionCallClass, 0, 1, 999, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        // Up to 999 arguments are accepted, yet only position 0 is declared here, as any sequence
        // of items.
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        e = register("find",
                findClass == null ?
                (findClass = loadClass("com.welromex.extra.Find")) :
                findClass, 0, 1, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        // find takes one or two arguments: a single item, then an optional sequence of atomic
        // values.
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        e = register("function",
                dynamicFunctionClass == null ?
                (dynamicFunctionClass = loadClass("com.welromex.extra.DynamicFunction")) :
                dynamicFunctionClass, 0, 2, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ONE );
        // function requires exactly two arguments and always yields exactly one item.
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        e = register("for-each-group",
                forEachGroupFunctionClass == null ?
                (forEachGroupFunctionClass = loadClass("com.welromex.extra.ForEachGroupFunction")) :
                forEachGroupFunctionClass, 0, 3, 3, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ONE, null);

        // format-date, format-dateTime and format-time share one implementing class and one cache
        // field; the three registrations differ only in the integer passed after the class and in
        // the type of argument 0.
        e = register("format-date",
                formatDateClass == null ?
                (formatDateClass = loadClass("net.sf.saxon.functions.FormatDate")):
                formatDateClass, 521, 2, 5, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.DATE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        // If format-date has already loaded the class, formatDateClass is non-null here and the
        // cached value is used without another lookup.
        e = register("format-dateTime",
                formatDateClass == null ?
                (formatDateClass = loadClass("net.sf.saxon.functions.FormatDate")):
                formatDateClass, 519, 2, 5, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.DATE_TIME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        e = register("format-number",
                formatNumberClass == null ?
                (formatNumberClass = loadClass("net.sf.saxon.functions.FormatNumber")) :
                formatNumberClass, 0, 2, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE);
        // format-number takes exactly two arguments, both required singletons: one numeric value
        // and one string.
        StandardFunction.arg(e, 0, BuiltInAtomicType.NUMERIC, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);

        e = register("format-time",
                formatDateClass == null ?
                (formatDateClass = loadClass("net.sf.saxon.functions.FormatDate")):
                formatDateClass, 520, 2, 5, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.TIME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        e = register("index",
                indexClass == null ?
                (indexClass = loadClass("com.welromex.extra.Index")) :
                indexClass, 0, 2, 3, Type.ITEM_TYPE, StaticProperty.ALLOWS_ONE);
        // index returns exactly one item; its third argument, a single string, is optional because
        // at least two arguments are required.
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);

        e = register("result-document",
                resultDocumentFunctionClass == null ?
                (resultDocumentFunctionClass = loadClass("com.welromex.extra.ResultDocumentFunction")) :
                resultDocumentFunctionClass, 0, 3, 3, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ONE, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        // The third argument must be exactly one element node, a stricter requirement than the
        // item type used for most other arguments.
        StandardFunction.arg(e, 2, NodeKindTest.ELEMENT, StaticProperty.ALLOWS_ONE, null);

        e = register("try",
                tryClass == null ?
                (tryClass = loadClass("com.welromex.extra.Try")) :
                tryClass, 0, 2, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        // try takes exactly two arguments, each of which may be any sequence of items, including
        // an empty one.
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

    }

    /**
     * Resolves the class with Class.forName. A ClassNotFoundException is rethrown as an unchecked
     * NoClassDefFoundError that carries the original exception as its cause, so init needs no
     * throws clause, and the first class that cannot be found ends init at that registration.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError err = new NoClassDefFoundError();
            err.initCause(e);
            throw err;
        }
    }

}
