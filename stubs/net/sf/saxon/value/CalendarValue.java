package net.sf.saxon.value;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

/**
 * Stand-in for the engine class net.sf.saxon.value.CalendarValue: a value of xs:dateTime, time, date, gYearMonth,
 * gYear, gMonthDay, gDay or gMonth (the kind is the primitive type's fingerprint 519..526), with an optional
 * timezone. Values compare as instants (absent fields taken from 1972-12-31); a value without timezone is not
 * ordered relative to one with a timezone within 14 hours of it.
 */
public class CalendarValue extends AtomicValue {

    private static final String[] FORMS = {
        "Y-M-DTh", "h", "Y-M-D", "Y-M", "Y", "--M-D", "---D", "--M"};
    private static final Pattern[] PATTERNS = new Pattern[FORMS.length];
    private static final int NO_TIMEZONE = Integer.MIN_VALUE;
    private static final BigDecimal FOURTEEN_HOURS = BigDecimal.valueOf(14 * 3600);

    static {
        for (int i = 0; i < FORMS.length; i++) {
            PATTERNS[i] = Pattern.compile(FORMS[i].replace("Y", "(-?[0-9]{4,})").replace("M", "([0-9]{2})")
                    .replace("D", "([0-9]{2})").replace("h", "([0-9]{2}):([0-9]{2}):([0-9]{2}(?:\\.[0-9]+)?)")
                    + "(Z|[+-][0-9]{2}:[0-9]{2})?");
        }
    }

    private final int kind;
    protected int year = 1972;
    protected int month = 12;
    protected int day = 31;
    protected int hour;
    protected int minute;
    protected int second;
    protected BigDecimal fraction = BigDecimal.ZERO;
    protected int timezone = NO_TIMEZONE;

    /** Parse a lexical form of the given type (kind 519..526); whitespace must already be collapsed. */
    protected CalendarValue(String s, BuiltInAtomicType type) throws XPathException {
        super(type);
        kind = type.getPrimitiveType();
        String form = FORMS[kind - 519];
        if (form.indexOf('D') < 0) {
            day = 1;
        }
        if (form.equals("Y")) {
            month = 1;
        }
        Matcher m = PATTERNS[kind - 519].matcher(s);
        if (!m.matches()) {
            throw new XPathException("invalid lexical form for " + type.getDisplayName());
        }
        int g = 1;
        for (char c : form.toCharArray()) {
            if (c == 'Y') {
                String y = m.group(g++);
                if (y.matches("-?0[0-9]{4,}") || y.matches("-?0000") || y.length() > 10) {
                    throw new XPathException("invalid year " + y);
                }
                year = Integer.parseInt(y);
            } else if (c == 'M') {
                month = Integer.parseInt(m.group(g++));
            } else if (c == 'D') {
                day = Integer.parseInt(m.group(g++));
            } else if (c == 'h') {
                hour = Integer.parseInt(m.group(g++));
                minute = Integer.parseInt(m.group(g++));
                BigDecimal sec = new BigDecimal(m.group(g++));
                second = sec.intValue();
                fraction = sec.subtract(BigDecimal.valueOf(second));
            }
        }
        String tz = m.group(g);
        if (tz != null) {
            int tzh = tz.equals("Z") ? 0 : Integer.parseInt(tz.substring(1, 3));
            int tzm = tz.equals("Z") ? 0 : Integer.parseInt(tz.substring(4));
            if (tzm > 59 || tzh > 14 || (tzh == 14 && tzm > 0)) {
                throw new XPathException("invalid timezone " + tz);
            }
            timezone = (tz.startsWith("-") ? -1 : 1) * (tzh * 60 + tzm);
        }
        if (month < 1 || month > 12 || day < 1 || day > LocalDate.of(javaYear(), month, 1).lengthOfMonth()
                || minute > 59 || second > 59 || hour > 24
                || (hour == 24 && (minute > 0 || second > 0 || fraction.signum() > 0))) {
            throw new XPathException("invalid date or time: " + s);
        }
        if (hour == 24) {
            hour = 0;
            if (kind == 519) {
                LocalDate next = LocalDate.of(javaYear(), month, day).plusDays(1);
                year = next.getYear() <= 0 ? next.getYear() - 1 : next.getYear();
                month = next.getMonthValue();
                day = next.getDayOfMonth();
            }
        }
    }

    static ConversionResult makeCalendarValue(String s, BuiltInAtomicType type) {
        try {
            // Only xs:date gets its own subclass here, and every other kind stays a plain
            // CalendarValue, whereas Saxon's CalendarValue is abstract and each kind has its own
            // class, such as DateTimeValue or GYearValue.
            return type.getPrimitiveType() == 521 ? new DateValue(s) : new CalendarValue(s, type);
        } catch (XPathException e) {
            return new ValidationFailure(e.getMessage());
        }
    }

    private int javaYear() {
        return year < 0 ? year + 1 : year;
    }

    /** @return year, month, day, hour, minute, second and timezone offset in minutes (Integer.MIN_VALUE if none) */
    public int[] getComponents() {
        return new int[]{year, month, day, hour, minute, second, timezone};
    }

    public BuiltInAtomicType getPrimitiveType() {
        return (BuiltInAtomicType) BuiltInType.getSchemaType(kind);
    }

    public String getStringValue() {
        return format(kind);
    }

    private String format(int kind) {
        String y = String.format("%04d", Math.abs(year));
        String sec = fraction.signum() == 0 ? "" : fraction.stripTrailingZeros().toPlainString().substring(1);
        String s = FORMS[kind - 519].replace("Y", year < 0 ? "-" + y : y).replace("M", String.format("%02d", month))
                .replace("D", String.format("%02d", day))
                .replace("h", String.format("%02d:%02d:%02d", hour, minute, second) + sec);
        if (timezone == NO_TIMEZONE) {
            return s;
        } else if (timezone == 0) {
            return s + "Z";
        }
        int tz = Math.abs(timezone);
        return s + String.format("%s%02d:%02d", timezone < 0 ? "-" : "+", tz / 60, tz % 60);
    }

    /** The instant in seconds since 1970-01-01T00:00:00Z (a value without timezone taken as UTC). */
    BigDecimal getInstant() {
        long secs = LocalDate.of(javaYear(), month, day).toEpochDay() * 86400 + hour * 3600 + minute * 60 + second
                - (timezone == NO_TIMEZONE ? 0 : timezone * 60L);
        return BigDecimal.valueOf(secs).add(fraction);
    }

    public Comparable getSchemaComparable() {
        return new Key(kind, new Instant(getInstant(), timezone != NO_TIMEZONE));
    }

    /** For XPath comparisons a value without timezone is taken as UTC, so all values of a kind are ordered. */
    public Comparable getXPathComparable() {
        // No implicit timezone is taken from a context here, while Saxon's version applies the
        // dynamic context's implicit timezone to a value that has none.
        BigDecimal instant = getInstant();
        return new Key(kind, instant.signum() == 0 ? BigDecimal.ZERO : instant.stripTrailingZeros());
    }

    /** From dateTime to date, time and the g types, and from date to dateTime and the g types. */
    protected ConversionResult convertPrimitive(BuiltInAtomicType target) {
        int k = target.getFingerprint();
        if ((kind == 519 || (kind == 521 && k != 520)) && k >= 519 && k <= 526) {
            return makeCalendarValue(format(k), target);
        }
        return cannotConvert(target);
    }

    private static final class Instant implements Comparable<Instant> {

        private final BigDecimal seconds;
        private final boolean hasTimezone;

        Instant(BigDecimal seconds, boolean hasTimezone) {
            this.seconds = seconds.signum() == 0 ? BigDecimal.ZERO : seconds.stripTrailingZeros();
            this.hasTimezone = hasTimezone;
        }

        public boolean equals(Object other) {
            return other instanceof Instant && ((Instant) other).hasTimezone == hasTimezone
                    && ((Instant) other).seconds.equals(seconds);
        }

        public int hashCode() {
            return seconds.hashCode();
        }

        public int compareTo(Instant other) {
            if (hasTimezone == other.hasTimezone) {
                return seconds.compareTo(other.seconds);
            }
            if (seconds.add(FOURTEEN_HOURS).compareTo(other.seconds) < 0) {
                return -1;
            } else if (seconds.subtract(FOURTEEN_HOURS).compareTo(other.seconds) > 0) {
                return 1;
            }
            return Integer.MIN_VALUE;
        }
    }
}
