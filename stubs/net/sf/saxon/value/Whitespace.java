package net.sf.saxon.value;

/**
 * Stand-in for the engine class net.sf.saxon.value.Whitespace: XML whitespace (space, tab, CR, LF) tests and the
 * whiteSpace facet actions preserve, replace and collapse.
 */
public class Whitespace {

    public static final int PRESERVE = 0;
    public static final int REPLACE = 1;
    public static final int COLLAPSE = 2;

    private Whitespace() {
    }

    public static boolean isWhitespace(int ch) {
        return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r';
    }

    /** Whether the string consists of whitespace only (true for ""). */
    public static boolean isWhite(CharSequence value) {
        for (int i = 0; i < value.length(); i++) {
            if (!isWhitespace(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static CharSequence applyWhitespaceNormalization(int action, CharSequence value) {
        if (action == COLLAPSE) {
            return collapseWhitespace(value);
        } else if (action == REPLACE) {
            StringBuilder sb = new StringBuilder(value);
            for (int i = 0; i < sb.length(); i++) {
                if (isWhitespace(sb.charAt(i))) {
                    sb.setCharAt(i, ' ');
                }
            }
            return sb;
        }
        return value;
    }

    /** Replace runs of whitespace by one space and remove leading and trailing whitespace. */
    public static CharSequence collapseWhitespace(CharSequence value) {
        StringBuilder sb = new StringBuilder(value.length());
        boolean pendingSpace = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (isWhitespace(c)) {
                pendingSpace = sb.length() > 0;
            } else {
                if (pendingSpace) {
                    sb.append(' ');
                    pendingSpace = false;
                }
                sb.append(c);
            }
        }
        return sb;
    }

    public static CharSequence removeLeadingWhitespace(CharSequence value) {
        int start = 0;
        while (start < value.length() && isWhitespace(value.charAt(start))) {
            start++;
        }
        return value.subSequence(start, value.length());
    }

    /** Remove leading and trailing whitespace. */
    public static CharSequence trimWhitespace(CharSequence value) {
        int end = value.length();
        while (end > 0 && isWhitespace(value.charAt(end - 1))) {
            end--;
        }
        return removeLeadingWhitespace(value.subSequence(0, end));
    }

    /** Remove leading and trailing whitespace; null for null. */
    public static String trim(CharSequence value) {
        return value == null ? null : trimWhitespace(value).toString();
    }
}
