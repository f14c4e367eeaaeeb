package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.type.BuiltInAtomicType;

/**
 * Stand-in for the engine class net.sf.saxon.value.DayTimeDurationValue: a value of xs:dayTimeDuration (seconds
 * only).
 */
public class DayTimeDurationValue extends DurationValue {

    public DayTimeDurationValue(BigDecimal seconds) {
        super(0, seconds, BuiltInAtomicType.DAY_TIME_DURATION);
    }

    public double getLengthInSeconds() {
        return seconds.doubleValue();
    }
}
