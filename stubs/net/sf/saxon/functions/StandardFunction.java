package net.sf.saxon.functions;

import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Value;

/**
 * Stand-in for the engine class net.sf.saxon.functions.StandardFunction: the description of a built-in function
 * (name, implementing class, opcode, arity range, result and argument types) kept by a function library.
 */
public abstract class StandardFunction {

    /** A function description */
    public static class Entry {
        public String name;
        public Class implementationClass;
        public int opcode;
        public int minArguments;
        public int maxArguments;
        public ItemType itemType;
        public int cardinality;
        public ItemType[] argumentTypes;
    }

    private StandardFunction() {
    }

    public static Entry makeEntry(String name, Class implementationClass, int opcode, int minArguments,
                                  int maxArguments, ItemType itemType, int cardinality) {
        Entry e = new Entry();
        e.name = name;
        e.implementationClass = implementationClass;
        e.opcode = opcode;
        e.minArguments = minArguments;
        e.maxArguments = maxArguments;
        e.itemType = itemType;
        e.cardinality = cardinality;
        e.argumentTypes = new ItemType[Math.min(maxArguments, 10)];
        return e;
    }

    /** Declare the type of an argument (the stand-in keeps only the item type) */
    public static void arg(Entry e, int a, ItemType type, int cardinality, Value resultIfEmpty) {
        e.argumentTypes[a] = type;
    }
}
