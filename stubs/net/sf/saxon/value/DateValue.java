package net.sf.saxon.value;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * Stand-in for the engine class net.sf.saxon.value.DateValue: a value of xs:date.
 */
public class DateValue extends CalendarValue {

    /** Parse a date such as 2009-01-01 or 2009-01-01Z; throws if the lexical form is invalid. */
    public DateValue(String s) throws XPathException {
        super(Whitespace.trim(s), BuiltInAtomicType.DATE);
    }

    /** The difference this - other as a dayTimeDuration (a date without timezone is taken as UTC). */
    public DayTimeDurationValue subtract(DateValue other, XPathContext context) {
        // The context argument is unused here, whereas Saxon takes from it the implicit timezone
        // for a date that has none.
        return new DayTimeDurationValue(getInstant().subtract(other.getInstant()));
    }
}
