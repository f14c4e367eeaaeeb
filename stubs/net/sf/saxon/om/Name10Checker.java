package net.sf.saxon.om;

/**
 * Stand-in for the engine class net.sf.saxon.om.Name10Checker: the name rules of XML 1.0 (character classes as in
 * its fifth edition).
 */
public final class Name10Checker extends NameChecker {

    private static final Name10Checker INSTANCE = new Name10Checker();

    private Name10Checker() {
    }

    public static Name10Checker getInstance() {
        return INSTANCE;
    }

    protected boolean isNCNameStartChar(int c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || (c >= 0xC0 && c <= 0xD6)
                || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF) || (c >= 0x370 && c <= 0x37D)
                || (c >= 0x37F && c <= 0x1FFF) || c == 0x200C || c == 0x200D || (c >= 0x2070 && c <= 0x218F)
                || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF)
                || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
    }

    protected boolean isNCNameChar(int c) {
        return isNCNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
                || (c >= 0x300 && c <= 0x36F) || c == 0x203F || c == 0x2040;
    }
}
