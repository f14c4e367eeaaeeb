package net.sf.saxon;

/**
 * Stand-in for the engine class net.sf.saxon.Err: quotes names and values for use in error messages.
 */
public final class Err {

    public static final int ELEMENT = 1;
    public static final int ATTRIBUTE = 2;
    public static final int VALUE = 4;

    private Err() {
    }

    /** Quote a value: "value". */
    public static String wrap(CharSequence cs) {
        return wrap(cs, VALUE);
    }

    /** Quote an element name as &lt;name&gt;, an attribute name as @name, anything else as "value". */
    public static String wrap(CharSequence cs, int kind) {
        String s = cs == null ? "(null)" : cs.toString();
        if (kind == ELEMENT) {
            return "<" + s + ">";
        } else if (kind == ATTRIBUTE) {
            return "@" + s;
        }
        return s.length() > 30 ? "\"" + s.substring(0, 30) + "...\"" : "\"" + s + "\"";
    }
}
