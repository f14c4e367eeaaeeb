package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * Stand-in for the engine class net.sf.saxon.om.Axis: the axis numbers, their names and principal node kinds.
 */
public final class Axis {

    public static final byte ANCESTOR = 0;
    public static final byte ANCESTOR_OR_SELF = 1;
    public static final byte ATTRIBUTE = 2;
    public static final byte CHILD = 3;
    public static final byte DESCENDANT = 4;
    public static final byte DESCENDANT_OR_SELF = 5;
    public static final byte FOLLOWING = 6;
    public static final byte FOLLOWING_SIBLING = 7;
    public static final byte NAMESPACE = 8;
    public static final byte PARENT = 9;
    public static final byte PRECEDING = 10;
    public static final byte PRECEDING_SIBLING = 11;
    public static final byte SELF = 12;
    /** Internal axis: all nodes before this one in reverse document order, ancestors included. */
    public static final byte PRECEDING_OR_ANCESTOR = 13;

    public static final String[] axisName = {"ancestor", "ancestor-or-self", "attribute", "child", "descendant",
            "descendant-or-self", "following", "following-sibling", "namespace", "parent", "preceding",
            "preceding-sibling", "self", "preceding-or-ancestor"};

    public static final short[] principalNodeType = {Type.ELEMENT, Type.ELEMENT, Type.ATTRIBUTE, Type.ELEMENT,
            Type.ELEMENT, Type.ELEMENT, Type.ELEMENT, Type.ELEMENT, Type.NAMESPACE, Type.ELEMENT, Type.ELEMENT,
            Type.ELEMENT, Type.ELEMENT, Type.ELEMENT};

    private Axis() {
    }

    public static byte getAxisNumber(String name) throws XPathException {
        for (byte i = 0; i < 13; i++) {
            if (axisName[i].equals(name)) {
                return i;
            }
        }
        throw new XPathException("Unknown axis name: " + name);
    }
}
