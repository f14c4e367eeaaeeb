package net.sf.saxon.sort;

import java.util.Comparator;

/**
 * Stand-in for the engine class net.sf.saxon.sort.CodepointCollator: compares strings by Unicode code points.
 */
public class CodepointCollator implements Comparator {

    private static final CodepointCollator INSTANCE = new CodepointCollator();

    public static CodepointCollator getInstance() {
        return INSTANCE;
    }

    public int compare(Object a, Object b) {
        String s1 = a.toString();
        String s2 = b.toString();
        int i = 0;
        int j = 0;
        while (i < s1.length() && j < s2.length()) {
            int c1 = s1.codePointAt(i);
            int c2 = s2.codePointAt(j);
            if (c1 != c2) {
                return c1 < c2 ? -1 : 1;
            }
            i += Character.charCount(c1);
            j += Character.charCount(c2);
        }
        return Boolean.compare(i < s1.length(), j < s2.length());
    }
}
