package net.sf.saxon.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.regex.RegularExpression: a regular expression of the XML Schema
 * dialect (or the XPath one), translated to java.util.regex. In the schema dialect a match covers the whole string,
 * ^ and $ are ordinary characters, \i \c \d \w \s (and capitals) are the XML classes, and [a-z-[aeiou]] subtracts.
 */
public class RegularExpression {

    private static final String NAME_START = ":A-Z_a-z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF\\u0370-\\u037D"
            + "\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD";
    private static final String NAME_CHAR = NAME_START + "\\-.0-9\\u00B7\\u0300-\\u036F\\u203F-\\u2040";

    private final Pattern pattern;
    private final boolean schemaSyntax;
    private String re;
    private int pos;

    /** flags: i (case-blind), s (dot matches all), m (multi-line), x (ignore whitespace in the expression). */
    public RegularExpression(String regex, boolean schemaSyntax, String flags) throws XPathException {
        this.schemaSyntax = schemaSyntax;
        int f = 0;
        re = regex;
        for (int i = 0; i < flags.length(); i++) {
            switch (flags.charAt(i)) {
                case 'i': f |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE; break;
                case 's': f |= Pattern.DOTALL; break;
                case 'm': f |= Pattern.MULTILINE | Pattern.UNIX_LINES; break;
                case 'x': re = re.replaceAll("[ \\t\\n\\r]", ""); break;
                default: throw new XPathException("Invalid regular expression flag: " + flags.charAt(i), "FORX0001", null);
            }
        }
        try {
            StringBuilder out = new StringBuilder();
            while (pos < re.length()) {
                char c = re.charAt(pos++);
                if (c == '\\') {
                    out.append(escape());
                } else if (c == '[') {
                    out.append(charClass());
                } else if (c == '.') {
                    out.append((f & Pattern.DOTALL) != 0 ? "(?s:.)" : "[^\\n\\r]");
                } else if ((c == '^' || c == '$') && schemaSyntax) {
                    out.append('\\').append(c);
                } else if (c == '$' && (f & Pattern.MULTILINE) == 0) {
                    out.append("\\z");   // only at the very end, not before a final newline
                } else {
                    out.append(c);
                }
            }
            pattern = Pattern.compile(out.toString(), f);
        } catch (PatternSyntaxException | IndexOutOfBoundsException e) {
            throw new XPathException("Invalid regular expression " + regex + ": "
                    + (e instanceof PatternSyntaxException ? ((PatternSyntaxException)e).getDescription() : "unexpected end"),
                    "FORX0002", null);
        } catch (XPathException e) {
            e.setErrorCode("FORX0002");
            throw e;
        }
    }

    /** In the schema dialect: whether the whole string matches; otherwise whether some part matches. */
    public boolean matches(CharSequence input) {
        Matcher m = pattern.matcher(input);
        return schemaSyntax ? m.matches() : m.find();
    }

    /** A matcher over the input, to find the matches one by one. */
    public Matcher matcher(CharSequence input) {
        return pattern.matcher(input);
    }

    /** Translate the escape after a backslash. */
    private String escape() throws XPathException {
        char e = re.charAt(pos++);
        switch (e) {
            case 'n': return "\\n";
            case 'r': return "\\r";
            case 't': return "\\t";
            case 's': return "[ \\t\\n\\r]";
            case 'S': return "[^ \\t\\n\\r]";
            case 'i': return "[" + NAME_START + "]";
            case 'I': return "[^" + NAME_START + "]";
            case 'c': return "[" + NAME_CHAR + "]";
            case 'C': return "[^" + NAME_CHAR + "]";
            case 'd': return "\\p{Nd}";
            case 'D': return "\\P{Nd}";
            case 'w': return "[^\\p{P}\\p{Z}\\p{C}]";
            case 'W': return "[\\p{P}\\p{Z}\\p{C}]";
            case 'p':
            case 'P':
                int close = re.indexOf('}', pos);
                if (re.charAt(pos) != '{' || close < 0) {
                    throw new XPathException("Invalid category escape in regular expression " + re);
                }
                String name = re.substring(pos + 1, close);
                pos = close + 1;
                return "\\" + e + "{" + (name.startsWith("Is") ? "In" + name.substring(2) : name) + "}";
            default:
                if ("\\|.-^?*+{}()[]$".indexOf(e) >= 0) {
                    return "\\" + e;
                }
                // A digit after the backslash falls through to here, so in this stub a
                // back-reference such as \1 fails with FORX0002, unlike Saxon, which accepts
                // back-references in the XPath dialect.
                throw new XPathException("Invalid escape \\" + e + " in regular expression " + re);
        }
    }

    /** One character of a class (escaped or literal), quoted for java.util.regex. */
    private String classChar() throws XPathException {
        char c = re.charAt(pos++);
        if (c == '\\') {
            return escape();
        }
        return Character.isLetterOrDigit(c) || Character.isSurrogate(c) ? String.valueOf(c) : "\\" + c;
    }

    /** Translate a character class; pos is just after its '['. */
    private String charClass() throws XPathException {
        StringBuilder sb = new StringBuilder("[");
        if (re.charAt(pos) == '^') {
            sb.append('^');
            pos++;
        }
        boolean first = true;
        while (true) {
            char c = re.charAt(pos);
            if (c == ']' && !first) {
                pos++;
                break;
            }
            if (c == '-' && re.charAt(pos + 1) == '[' && !first) {
                pos += 2;
                sb.append("&&[^").append(charClass()).append(']');
                if (re.charAt(pos++) != ']') {
                    throw new XPathException("Invalid character class subtraction in regular expression " + re);
                }
                break;
            }
            sb.append(classChar());
            if (re.charAt(pos) == '-' && re.charAt(pos + 1) != ']' && re.charAt(pos + 1) != '[') {
                pos++;
                sb.append('-').append(classChar());
            }
            first = false;
        }
        return sb.append(']').toString();
    }
}
