package net.sf.saxon.om;

/**
 * Stand-in for the engine class net.sf.saxon.om.NameChecker: tests of XML names (NCName, QName, Name, Nmtoken)
 * given the character classes of an XML version.
 */
public abstract class NameChecker {

    protected abstract boolean isNCNameStartChar(int c);

    protected abstract boolean isNCNameChar(int c);

    public boolean isValidNCName(CharSequence name) {
        return isName(name, false, false);
    }

    /** An XML Name (colons allowed). */
    public boolean isValidName(CharSequence name) {
        return isName(name, true, false);
    }

    public boolean isValidNmtoken(CharSequence name) {
        return isName(name, true, true);
    }

    /** A lexical QName: NCName or NCName:NCName. */
    public boolean isQName(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? isValidNCName(name)
                : isValidNCName(name.substring(0, colon)) && isValidNCName(name.substring(colon + 1));
    }

    /** Split a lexical QName into {prefix, local name}; the prefix is "" if there is none. */
    public String[] getQNameParts(CharSequence qname) throws QNameException {
        String s = qname.toString();
        if (!isQName(s)) {
            throw new QNameException("Invalid QName " + s);
        }
        int colon = s.indexOf(':');
        return new String[]{colon < 0 ? "" : s.substring(0, colon), s.substring(colon + 1)};
    }

    private boolean isName(CharSequence name, boolean colons, boolean anyStart) {
        String s = name.toString();
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            boolean ok = c == ':' ? colons : i == 0 && !anyStart ? isNCNameStartChar(c) : isNCNameChar(c);
            if (!ok) {
                return false;
            }
            i += Character.charCount(c);
        }
        return true;
    }
}
