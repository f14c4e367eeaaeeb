package net.sf.saxon.value;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

/**
 * Stand-in for the engine class net.sf.saxon.value.DurationValue: a value of xs:duration (or xs:yearMonthDuration),
 * held as a signed number of months and a signed number of seconds. Durations are partially ordered (compared at
 * the four reference dates of XML Schema).
 */
public class DurationValue extends AtomicValue {

    private static final Pattern LEXICAL = Pattern.compile(
            "(-)?P(?:([0-9]+)Y)?(?:([0-9]+)M)?(?:([0-9]+)D)?(T(?:([0-9]+)H)?(?:([0-9]+)M)?(?:([0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)S)?)?");
    private static final LocalDateTime[] REFERENCE = {LocalDateTime.of(1696, 9, 1, 0, 0), LocalDateTime.of(1697, 2, 1, 0, 0),
        LocalDateTime.of(1903, 3, 1, 0, 0), LocalDateTime.of(1903, 7, 1, 0, 0)};

    protected final long months;
    protected final BigDecimal seconds;

    protected DurationValue(long months, BigDecimal seconds, BuiltInAtomicType type) {
        super(type);
        this.months = months;
        this.seconds = seconds;
    }

    static ConversionResult makeDuration(String s, BuiltInAtomicType type) {
        Matcher m = LEXICAL.matcher(s);
        boolean dayTime = type == BuiltInAtomicType.DAY_TIME_DURATION;
        boolean yearMonth = type == BuiltInAtomicType.YEAR_MONTH_DURATION;
        if (!m.matches() || s.endsWith("P") || s.endsWith("T") || (dayTime && (m.group(2) != null || m.group(3) != null))
                || (yearMonth && (m.group(4) != null || m.group(5) != null))) {
            return new ValidationFailure("invalid lexical form for " + type.getDisplayName());
        }
        int sign = m.group(1) == null ? 1 : -1;
        long mo = sign * (12 * number(m.group(2)).longValue() + number(m.group(3)).longValue());
        BigDecimal sec = number(m.group(4)).multiply(BigDecimal.valueOf(86400))
                .add(number(m.group(6)).multiply(BigDecimal.valueOf(3600)))
                .add(number(m.group(7)).multiply(BigDecimal.valueOf(60))).add(number(m.group(8)));
        sec = sign < 0 ? sec.negate() : sec;
        // An xs:yearMonthDuration comes back as a plain DurationValue labelled with that type,
        // whereas Saxon builds a YearMonthDurationValue for it.
        return dayTime ? new DayTimeDurationValue(sec) : new DurationValue(mo, sec, type);
    }

    private static BigDecimal number(String s) {
        return s == null ? BigDecimal.ZERO : new BigDecimal(s.startsWith(".") ? "0" + s : s);
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DURATION;
    }

    /** As XPath: e.g. "P1Y2M", "-P3DT4H5M6.5S", "PT0S" (yearMonthDuration: "P0M"). */
    public String getStringValue() {
        long mo = Math.abs(months);
        BigDecimal sec = seconds.abs();
        if (mo == 0 && sec.signum() == 0) {
            return typeLabel == BuiltInAtomicType.YEAR_MONTH_DURATION ? "P0M" : "PT0S";
        }
        StringBuilder sb = new StringBuilder(months < 0 || seconds.signum() < 0 ? "-P" : "P");
        append(sb, mo / 12, "Y");
        append(sb, mo % 12, "M");
        BigDecimal[] days = sec.divideAndRemainder(BigDecimal.valueOf(86400));
        append(sb, days[0].longValue(), "D");
        if (days[1].signum() != 0) {
            BigDecimal[] hours = days[1].divideAndRemainder(BigDecimal.valueOf(3600));
            BigDecimal[] minutes = hours[1].divideAndRemainder(BigDecimal.valueOf(60));
            sb.append('T');
            append(sb, hours[0].longValue(), "H");
            append(sb, minutes[0].longValue(), "M");
            if (minutes[1].signum() != 0) {
                sb.append(minutes[1].stripTrailingZeros().toPlainString()).append('S');
            }
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, long n, String unit) {
        if (n != 0) {
            sb.append(n).append(unit);
        }
    }

    public Comparable getSchemaComparable() {
        return new Key(518, new Length(months, seconds));
    }

    protected ConversionResult convertPrimitive(BuiltInAtomicType target) {
        return target == BuiltInAtomicType.DURATION ? new DurationValue(months, seconds, target) : cannotConvert(target);
    }

    /** A duration in the value space: equal when both parts are equal; ordered when all reference dates agree. */
    private static final class Length implements Comparable<Length> {

        private final long months;
        private final BigDecimal seconds;

        Length(long months, BigDecimal seconds) {
            this.months = months;
            this.seconds = seconds.signum() == 0 ? BigDecimal.ZERO : seconds.stripTrailingZeros();
        }

        public boolean equals(Object other) {
            return other instanceof Length && ((Length) other).months == months && ((Length) other).seconds.equals(seconds);
        }

        public int hashCode() {
            return Long.hashCode(months) ^ seconds.hashCode();
        }

        public int compareTo(Length other) {
            int result = 2;
            for (LocalDateTime ref : REFERENCE) {
                int c = Integer.signum(add(ref).compareTo(other.add(ref)));
                if (result != 2 && c != result) {
                    return Integer.MIN_VALUE;
                }
                result = c;
            }
            return result;
        }

        private LocalDateTime add(LocalDateTime ref) {
            BigDecimal whole = seconds.setScale(0, RoundingMode.FLOOR);
            return ref.plusMonths(months).plusSeconds(whole.longValue())
                    .plusNanos(seconds.subtract(whole).movePointRight(9).longValue());
        }
    }
}
