package net.sf.saxon.om;

/**
 * Stand-in for the engine class net.sf.saxon.om.FastStringBuffer: a growable character buffer that is a
 * CharSequence.
 */
public final class FastStringBuffer implements CharSequence {

    private final StringBuilder sb;

    public FastStringBuffer(int initialSize) {
        sb = new StringBuilder(initialSize);
    }

    public FastStringBuffer append(CharSequence s) {
        sb.append(s);
        return this;
    }

    public FastStringBuffer append(char c) {
        sb.append(c);
        return this;
    }

    public int length() {
        return sb.length();
    }

    public char charAt(int index) {
        return sb.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        return sb.subSequence(start, end);
    }

    public void setLength(int length) {
        // Longer lengths pad with NUL characters and negatives throw, as StringBuilder does; the
        // engine's buffer ignores both.
        sb.setLength(length);
    }

    public String toString() {
        return sb.toString();
    }
}
