package net.sf.saxon.functions;

import java.time.LocalDate;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.number.AbstractNumberer;
import net.sf.saxon.number.Numberer_en;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Stand-in for the engine class net.sf.saxon.functions.FormatDate: format-date, format-dateTime and format-time
 * (opcodes 521, 519, 520) with a picture string of literal text and [component presentation,width] markers:
 * components Y M D d F H h P m s Z z; presentations digits (0001, 01, 1, with "o" for ordinals), N n Nn (names),
 * I i (roman), W w Ww (words). English only; the language, calendar and country arguments are ignored.
 */
public class FormatDate extends SystemFunction {

    private static final Numberer_en NUMBERER = new Numberer_en();

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = Atomizer.atomize(argument[0].iterate(context)).next();
        if (item == null) {
            return null;
        }
        if (item instanceof UntypedAtomicValue) {
            BuiltInAtomicType type = getOperation() == 521 ? BuiltInAtomicType.DATE
                    : getOperation() == 519 ? BuiltInAtomicType.DATE_TIME : BuiltInAtomicType.TIME;
            ConversionResult r = ((AtomicValue)item).convert(type, true, context);
            if (r instanceof ValidationFailure) {
                throw dynamicError("Cannot convert '" + item.getStringValue() + "' to " + type.getDisplayName(),
                        "FORG0001", context);
            }
            item = (Item)r;
        }
        if (!(item instanceof CalendarValue)) {
            throw dynamicError("The first argument of " + getDisplayName() + "() is not a date or time", "XPTY0004",
                    context);
        }
        return new StringValue(format((CalendarValue)item, argument[1].evaluateAsString(context).toString(), context));
    }

    private String format(CalendarValue value, String picture, XPathContext context) throws XPathException {
        int[] c = value.getComponents();
        int kind = value.getPrimitiveType().getFingerprint();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < picture.length()) {
            char ch = picture.charAt(i);
            if ((ch == '[' || ch == ']') && i + 1 < picture.length() && picture.charAt(i + 1) == ch) {
                sb.append(ch);
                i += 2;
            } else if (ch == '[') {
                int close = picture.indexOf(']', i);
                if (close < 0) {
                    throw dynamicError("Unclosed '[' in date picture", "XTDE1340", context);
                }
                sb.append(component(picture.substring(i + 1, close).replaceAll("\\s", ""), c, kind, context));
                i = close + 1;
            } else if (ch == ']') {
                throw dynamicError("Unmatched ']' in date picture", "XTDE1340", context);
            } else {
                sb.append(ch);
                i++;
            }
        }
        return sb.toString();
    }

    private String component(String marker, int[] c, int kind, XPathContext context) throws XPathException {
        if (marker.length() == 0) {
            throw dynamicError("Empty component in date picture", "XTDE1340", context);
        }
        char comp = marker.charAt(0);
        String modifier = marker.substring(1);
        int minWidth = 1;
        int maxWidth = Integer.MAX_VALUE;
        int comma = modifier.indexOf(',');
        if (comma >= 0) {
            String[] w = modifier.substring(comma + 1).split("-");
            minWidth = w[0].equals("*") ? 1 : Integer.parseInt(w[0]);
            maxWidth = w.length < 2 || w[1].equals("*") ? Integer.MAX_VALUE : Integer.parseInt(w[1]);
            modifier = modifier.substring(0, comma);
        }
        boolean hasDate = kind != 520;
        boolean hasTime = kind != 521;
        int value;
        String defaultPresentation = "1";
        switch (comp) {
            case 'Y': value = Math.abs(c[0]); break;
            case 'M': value = c[1]; break;
            case 'D': value = c[2]; break;
            case 'd': value = LocalDate.of(c[0], c[1], c[2]).getDayOfYear(); break;
            case 'F': value = LocalDate.of(c[0], c[1], c[2]).getDayOfWeek().getValue(); defaultPresentation = "n"; break;
            case 'H': value = c[3]; break;
            case 'h': value = c[3] % 12 == 0 ? 12 : c[3] % 12; break;
            case 'P': value = c[3] < 12 ? 0 : 1; defaultPresentation = "n"; break;
            case 'm': value = c[4]; defaultPresentation = "01"; break;
            case 's': value = c[5]; defaultPresentation = "01"; break;
            case 'Z': case 'z':
                if (c[6] == Integer.MIN_VALUE) {
                    return "";
                }
                int tz = Math.abs(c[6]);
                return (comp == 'z' ? "GMT" : "") + (c[6] < 0 ? "-" : "+") + pad(tz / 60, 2) + ":" + pad(tz % 60, 2);
            default:
                // Components such as f (fractional seconds), W and w (week numbers) and E (era)
                // end here with XTDE1340. Saxon formats them.
                throw dynamicError("Unknown date component [" + comp + "]", "XTDE1340", context);
        }
        boolean dateComp = "YMDdF".indexOf(comp) >= 0;
        if (dateComp ? !hasDate : !hasTime) {
            throw dynamicError("Component [" + comp + "] is not available in " + getDisplayName() + "()",
                    "XTDE1350", context);
        }
        String p = modifier.length() == 0 ? defaultPresentation : modifier;
        boolean ordinal = p.endsWith("o") && p.length() > 1;
        if (ordinal) {
            p = p.substring(0, p.length() - 1);
        }
        String result;
        if (p.equals("N") || p.equals("n") || p.equals("Nn")) {
            String name = comp == 'M' ? NUMBERER.monthName(value, minWidth, maxWidth)
                    : comp == 'F' ? NUMBERER.dayName(value, minWidth, maxWidth)
                    : comp == 'P' ? (value == 0 ? "am" : "pm") : null;
            if (name == null) {
                return format(value, "1", minWidth, maxWidth, comp, false);
            }
            result = p.equals("N") ? name.toUpperCase() : p.equals("n") ? name.toLowerCase()
                    : Character.toUpperCase(name.charAt(0)) + name.substring(1).toLowerCase();
        } else {
            // Any presentation other than names, roman or words is treated as digits here, so "A"
            // or "a" prints a decimal number. Saxon formats those alphabetically.
            result = format(value, p, minWidth, maxWidth, comp, ordinal);
        }
        return result;
    }

    private static String format(int value, String p, int minWidth, int maxWidth, char comp, boolean ordinal) {
        if (p.equals("I") || p.equals("i")) {
            String roman = roman(value);
            return p.equals("I") ? roman : roman.toLowerCase();
        }
        if (p.equals("W") || p.equals("w") || p.equals("Ww")) {
            return NUMBERER.toWords(value, p.equals("W") ? AbstractNumberer.UPPER_CASE
                    : p.equals("w") ? AbstractNumberer.LOWER_CASE : AbstractNumberer.TITLE_CASE, ordinal);
        }
        int digits = 0;
        for (char ch : p.toCharArray()) {
            if (Character.isDigit(ch)) {
                digits++;
            }
        }
        int width = Math.max(Math.max(digits, 1), minWidth);
        if (comp == 'Y' && (digits == 2 || maxWidth == 2)) {
            value = value % 100;
            width = 2;
        }
        String s = pad(value, width);
        if (ordinal) {
            int t = value % 100;
            s += t >= 11 && t <= 13 ? "th" : value % 10 == 1 ? "st" : value % 10 == 2 ? "nd" : value % 10 == 3 ? "rd" : "th";
        }
        return s;
    }

    private static String pad(int value, int width) {
        StringBuilder s = new StringBuilder(Integer.toString(value));
        while (s.length() < width) {
            s.insert(0, '0');
        }
        return s.toString();
    }

    private static String roman(int n) {
        String[] symbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            for (; n >= values[i]; n -= values[i]) {
                sb.append(symbols[i]);
            }
        }
        return sb.toString();
    }
}
