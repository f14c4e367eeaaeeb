package net.sf.saxon.value;

import java.util.regex.Pattern;

import net.sf.saxon.Err;
import net.sf.saxon.om.Name10Checker;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;

/**
 * Stand-in for the engine class net.sf.saxon.value.StringValue: a value of xs:string or a type derived from it.
 * Also holds the conversion of a lexical form to any atomic type (convertStringToAtomicType).
 */
public class StringValue extends AtomicValue {

    public static final StringValue EMPTY_STRING = new StringValue("");

    private static final Pattern LANGUAGE = Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");

    protected final String value;

    public StringValue(CharSequence value) {
        this(value, BuiltInAtomicType.STRING);
    }

    protected StringValue(CharSequence value, AtomicType type) {
        super(type);
        this.value = value.toString();
    }

    public static StringValue makeStringValue(CharSequence value) {
        return value.length() == 0 ? EMPTY_STRING : new StringValue(value);
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.STRING;
    }

    public String getStringValue() {
        return value;
    }

    /** The length in Unicode code points. */
    public int getStringLength() {
        return value.codePointCount(0, value.length());
    }

    public Comparable getSchemaComparable() {
        return new Key(getPrimitiveType().getFingerprint(), value);
    }

    public Comparable getXPathComparable() {
        return value;
    }

    /**
     * Convert a lexical form to a value of an atomic type: apply the type's whitespace rule, check the lexical
     * form and build the value of the nearest built-in type (checking the built-in restrictions, e.g. integer
     * ranges, NCName syntax); for a user-defined type, label the value with the type and call back
     * type.validate(value, normalized lexical form, checker) so that its facets apply.
     * QName and NOTATION values are made without a namespace context (a prefix is an error).
     * @return the value, or a ValidationFailure
     */
    public static ConversionResult convertStringToAtomicType(CharSequence value, AtomicType type, NameChecker checker) {
        if (checker == null) {
            checker = Name10Checker.getInstance();
        }
        SchemaType base = type.getBuiltInBaseType();
        if (!(base instanceof BuiltInAtomicType)) {
            return new ValidationFailure("Type " + type.getDescription() + " is not derived from a built-in atomic type");
        }
        BuiltInAtomicType b = (BuiltInAtomicType) base;
        int ws = Math.max(b.getWhitespaceAction(null), type == b ? 0 : type.getWhitespaceAction(null));
        String s = Whitespace.applyWhitespaceNormalization(ws, value).toString();
        ConversionResult r = makeBuiltIn(s, b, checker);
        if (r instanceof ValidationFailure) {
            return new ValidationFailure("Cannot convert " + Err.wrap(s) + " to " + type.getDescription() + ": "
                    + ((ValidationFailure) r).getMessage());
        }
        if (type == b) {
            return r;
        }
        AtomicValue v = (AtomicValue) r;
        v.setTypeLabel(type);
        ValidationFailure f = type.validate(v, s, checker);
        return f == null ? v : f;
    }

    private static ConversionResult makeBuiltIn(String s, BuiltInAtomicType type, NameChecker checker) {
        switch (type.getPrimitiveType()) {
            case 513:
                if (type.getFingerprint() == 555 ? !LANGUAGE.matcher(s).matches()
                        : type.getFingerprint() == 556 ? !checker.isValidNmtoken(s)
                        : type.getFingerprint() == 558 ? !checker.isValidName(s)
                        : type.getFingerprint() >= 559 && !checker.isValidNCName(s)) {
                    return new ValidationFailure("the value is not a valid " + type.getName());
                }
                return new StringValue(s, type);
            case 631:
                return new UntypedAtomicValue(s);
            case 529:
                return new AnyURIValue(s);
            case 514:
                return BooleanValue.fromString(s);
            case 515:
                return DecimalValue.makeDecimalValue(s);
            case 532: {
                ConversionResult r = IntegerValue.stringToInteger(s);
                if (r instanceof IntegerValue) {
                    if (!((IntegerValue) r).checkRange(type)) {
                        return new ValidationFailure("the value is out of range for " + type.getDisplayName());
                    }
                    ((IntegerValue) r).setTypeLabel(type);
                }
                return r;
            }
            case 516:
            case 517:
                return DoubleValue.makeDoubleValue(s, type);
            case 518:
                return DurationValue.makeDuration(s, type);
            case 527:
                return HexBinaryValue.makeHexBinaryValue(s);
            case 528:
                return Base64BinaryValue.makeBase64BinaryValue(s);
            case 530:
            case 531:
                return QualifiedNameValue.makeQName(s, type, null, checker);
            case 632:
            case 635:
                return new ValidationFailure("cannot convert to an abstract type");
            default:
                return CalendarValue.makeCalendarValue(s, type);
        }
    }
}
