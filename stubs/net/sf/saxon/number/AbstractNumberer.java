package net.sf.saxon.number;

/**
 * Stand-in for the engine class net.sf.saxon.number.AbstractNumberer: spells numbers in words; a language
 * subclass supplies the words.
 */
public abstract class AbstractNumberer {

    public static final int UPPER_CASE = 0;
    public static final int LOWER_CASE = 1;
    public static final int TITLE_CASE = 2;

    /** The name of the month (1-12), cut to maxWidth characters when longer. */
    public abstract String monthName(int month, int minWidth, int maxWidth);

    /** The name of the day of the week (1 = Monday ... 7 = Sunday), cut to maxWidth characters when longer. */
    public abstract String dayName(int day, int minWidth, int maxWidth);

    /** The number in lower-case words. */
    protected abstract String toWords(long number);

    /** The ordinal number in lower-case words. */
    protected abstract String toOrdinalWords(long number);

    public String toWords(long number, int wordCase) {
        return toWords(number, wordCase, false);
    }

    /** The number, or the ordinal number, in words, in the given case (UPPER_CASE, LOWER_CASE or TITLE_CASE). */
    public String toWords(long number, int wordCase, boolean ordinal) {
        String s = ordinal ? toOrdinalWords(number) : toWords(number);
        if (wordCase == UPPER_CASE) {
            return s.toUpperCase();
        } else if (wordCase == TITLE_CASE) {
            StringBuilder sb = new StringBuilder(s);
            for (int i = 0; i < sb.length(); i++) {
                if (i == 0 || sb.charAt(i - 1) == ' ') {
                    sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
                }
            }
            return sb.toString();
        }
        return s;
    }
}
