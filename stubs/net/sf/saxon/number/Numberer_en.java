package net.sf.saxon.number;

/**
 * Stand-in for the engine class net.sf.saxon.number.Numberer_en: numbers in English words.
 */
public class Numberer_en extends AbstractNumberer {

    private static final String[] UNITS = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight",
            "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen",
            "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
            "eighty", "ninety"};
    private static final String[] SCALES = {"quintillion", "quadrillion", "trillion", "billion", "million",
            "thousand"};

    /** The words whose ordinal is not made by adding "th", each followed by its ordinal. */
    private static final String[] IRREGULAR = {"one", "first", "two", "second", "three", "third", "five", "fifth",
            "eight", "eighth", "nine", "ninth", "twelve", "twelfth"};

    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};
    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday",
            "Sunday"};

    private static String cut(String name, int maxWidth) {
        return name.length() > maxWidth ? name.substring(0, Math.max(maxWidth, 1)) : name;
    }

    /**
     * minWidth is ignored in this stub, and a maxWidth of 1 or 2 cuts the month name to that many
     * letters. The engine instead pads the name with spaces up to minWidth and never cuts it below
     * three letters.
     */
    public String monthName(int month, int minWidth, int maxWidth) {
        return cut(MONTHS[month - 1], maxWidth);
    }

    public String dayName(int day, int minWidth, int maxWidth) {
        return cut(DAYS[day - 1], maxWidth);
    }

    /** The last word made ordinal, joined to a preceding tens word by a hyphen: "twenty-first" */
    protected String toOrdinalWords(long n) {
        String s = n % 100 > 20 && n % 10 != 0 ? toWords(n).replaceFirst(" (\\w+)$", "-$1") : toWords(n);
        for (int i = 0; i < IRREGULAR.length; i += 2) {
            if (s.endsWith(IRREGULAR[i])) {
                return s.substring(0, s.length() - IRREGULAR[i].length()) + IRREGULAR[i + 1];
            }
        }
        return s.endsWith("y") ? s.substring(0, s.length() - 1) + "ieth" : s + "th";
    }

    protected String toWords(long n) {
        if (n < 0) {
            return "minus " + toWords(-n);
        }
        if (n < 20) {
            return UNITS[(int)n];
        }
        if (n < 100) {
            return TENS[(int)(n / 10)] + (n % 10 == 0 ? "" : " " + UNITS[(int)(n % 10)]);
        }
        if (n < 1000) {
            return UNITS[(int)(n / 100)] + " hundred" + (n % 100 == 0 ? "" : " and " + toWords(n % 100));
        }
        long scale = 1000000000000000000L;
        for (int i = 0; ; i++, scale /= 1000) {
            if (n >= scale) {
                long rest = n % scale;
                return toWords(n / scale) + " " + SCALES[i]
                        + (rest == 0 ? "" : (rest < 100 ? " and " : " ") + toWords(rest));
            }
        }
    }
}
