package net.sf.saxon;

import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.Platform: what depends on the platform (here always Java).
 */
public class Platform {

    public boolean isJava() {
        return true;
    }

    /**
     * Compile a regular expression. xmlVersion 10 or 11; syntax 1 = the XML Schema dialect (whole-string match),
     * otherwise XPath (searching); flags as in fn:matches.
     */
    public RegularExpression compileRegularExpression(String regex, int xmlVersion, int syntax, String flags)
            throws XPathException {
        // xmlVersion is ignored in this stub; Saxon's Java platform passes it on to its regex
        // translator.
        return new RegularExpression(regex, syntax == 1, flags);
    }
}
