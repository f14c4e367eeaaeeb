package net.sf.saxon.expr;

/**
 * Stand-in for the engine class net.sf.saxon.expr.StaticProperty: bit masks for cardinality, dependencies and
 * special properties of expressions.
 */
public abstract class StaticProperty {

    public static final int DEPENDS_ON_CONTEXT_ITEM = 2;
    public static final int DEPENDS_ON_POSITION = 4;
    public static final int DEPENDS_ON_LAST = 8;
    public static final int DEPENDS_ON_CONTEXT_DOCUMENT = 16;
    public static final int DEPENDS_ON_LOCAL_VARIABLES = 128;
    /** The focus: context item, position, last and context document (0x1e). */
    public static final int DEPENDS_ON_FOCUS = 0x1e;

    public static final int ALLOWS_ZERO = 1 << 13;
    public static final int ALLOWS_ONE = 1 << 14;
    public static final int ALLOWS_MANY = 1 << 15;
    public static final int EMPTY = ALLOWS_ZERO;
    public static final int EXACTLY_ONE = ALLOWS_ONE;
    public static final int ALLOWS_ZERO_OR_ONE = ALLOWS_ZERO | ALLOWS_ONE;
    public static final int ALLOWS_ONE_OR_MORE = ALLOWS_ONE | ALLOWS_MANY;
    public static final int ALLOWS_ZERO_OR_MORE = ALLOWS_ZERO | ALLOWS_ONE | ALLOWS_MANY;

    public static final int ORDERED_NODESET = 1 << 17;
    public static final int SINGLE_DOCUMENT_NODESET = 1 << 23;

    private StaticProperty() {
    }
}
