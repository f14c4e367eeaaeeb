package net.sf.saxon.type;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Stand-in for the engine class net.sf.saxon.type.BuiltInAtomicType: the built-in atomic types, one constant each,
 * identified by their fixed fingerprints (see NamePool). Primitive types are the 19 of XML Schema plus xs:integer
 * and xs:untypedAtomic; xs:anyAtomicType and xs:numeric are abstract.
 */
public final class BuiltInAtomicType extends BuiltInType implements AtomicType {

    private final int whitespace;

    private BuiltInAtomicType(int fingerprint, String localName, SchemaType base, int whitespace) {
        super(fingerprint, localName, base);
        this.whitespace = whitespace;
    }

    private static BuiltInAtomicType make(int fp, String local, SchemaType base) {
        return new BuiltInAtomicType(fp, local, base, Whitespace.COLLAPSE);
    }

    public static final BuiltInAtomicType ANY_ATOMIC =
            new BuiltInAtomicType(632, "anyAtomicType", AnySimpleType.getInstance(), Whitespace.PRESERVE);
    public static final BuiltInAtomicType NUMERIC = make(635, "numeric", ANY_ATOMIC);
    public static final BuiltInAtomicType UNTYPED_ATOMIC =
            new BuiltInAtomicType(631, "untypedAtomic", ANY_ATOMIC, Whitespace.PRESERVE);
    public static final BuiltInAtomicType STRING = new BuiltInAtomicType(513, "string", ANY_ATOMIC, Whitespace.PRESERVE);
    public static final BuiltInAtomicType BOOLEAN = make(514, "boolean", ANY_ATOMIC);
    public static final BuiltInAtomicType DECIMAL = make(515, "decimal", ANY_ATOMIC);
    public static final BuiltInAtomicType FLOAT = make(516, "float", ANY_ATOMIC);
    public static final BuiltInAtomicType DOUBLE = make(517, "double", ANY_ATOMIC);
    public static final BuiltInAtomicType DURATION = make(518, "duration", ANY_ATOMIC);
    public static final BuiltInAtomicType DATE_TIME = make(519, "dateTime", ANY_ATOMIC);
    public static final BuiltInAtomicType TIME = make(520, "time", ANY_ATOMIC);
    public static final BuiltInAtomicType DATE = make(521, "date", ANY_ATOMIC);
    public static final BuiltInAtomicType G_YEAR_MONTH = make(522, "gYearMonth", ANY_ATOMIC);
    public static final BuiltInAtomicType G_YEAR = make(523, "gYear", ANY_ATOMIC);
    public static final BuiltInAtomicType G_MONTH_DAY = make(524, "gMonthDay", ANY_ATOMIC);
    public static final BuiltInAtomicType G_DAY = make(525, "gDay", ANY_ATOMIC);
    public static final BuiltInAtomicType G_MONTH = make(526, "gMonth", ANY_ATOMIC);
    public static final BuiltInAtomicType HEX_BINARY = make(527, "hexBinary", ANY_ATOMIC);
    public static final BuiltInAtomicType BASE64_BINARY = make(528, "base64Binary", ANY_ATOMIC);
    public static final BuiltInAtomicType ANY_URI = make(529, "anyURI", ANY_ATOMIC);
    public static final BuiltInAtomicType QNAME = make(530, "QName", ANY_ATOMIC);
    public static final BuiltInAtomicType NOTATION = make(531, "NOTATION", ANY_ATOMIC);
    public static final BuiltInAtomicType INTEGER = make(532, "integer", DECIMAL);
    public static final BuiltInAtomicType NON_POSITIVE_INTEGER = make(533, "nonPositiveInteger", INTEGER);
    public static final BuiltInAtomicType NEGATIVE_INTEGER = make(534, "negativeInteger", NON_POSITIVE_INTEGER);
    public static final BuiltInAtomicType LONG = make(535, "long", INTEGER);
    public static final BuiltInAtomicType INT = make(536, "int", LONG);
    public static final BuiltInAtomicType SHORT = make(537, "short", INT);
    public static final BuiltInAtomicType BYTE = make(538, "byte", SHORT);
    public static final BuiltInAtomicType NON_NEGATIVE_INTEGER = make(539, "nonNegativeInteger", INTEGER);
    public static final BuiltInAtomicType POSITIVE_INTEGER = make(540, "positiveInteger", NON_NEGATIVE_INTEGER);
    public static final BuiltInAtomicType UNSIGNED_LONG = make(541, "unsignedLong", NON_NEGATIVE_INTEGER);
    public static final BuiltInAtomicType UNSIGNED_INT = make(542, "unsignedInt", UNSIGNED_LONG);
    public static final BuiltInAtomicType UNSIGNED_SHORT = make(543, "unsignedShort", UNSIGNED_INT);
    public static final BuiltInAtomicType UNSIGNED_BYTE = make(544, "unsignedByte", UNSIGNED_SHORT);
    public static final BuiltInAtomicType NORMALIZED_STRING =
            new BuiltInAtomicType(553, "normalizedString", STRING, Whitespace.REPLACE);
    public static final BuiltInAtomicType TOKEN = make(554, "token", NORMALIZED_STRING);
    public static final BuiltInAtomicType LANGUAGE = make(555, "language", TOKEN);
    public static final BuiltInAtomicType NMTOKEN = make(556, "NMTOKEN", TOKEN);
    public static final BuiltInAtomicType NAME = make(558, "Name", TOKEN);
    public static final BuiltInAtomicType NCNAME = make(559, "NCName", NAME);
    public static final BuiltInAtomicType ID = make(560, "ID", NCNAME);
    public static final BuiltInAtomicType IDREF = make(561, "IDREF", NCNAME);
    public static final BuiltInAtomicType ENTITY = make(563, "ENTITY", NCNAME);
    public static final BuiltInAtomicType DAY_TIME_DURATION = make(633, "dayTimeDuration", DURATION);
    public static final BuiltInAtomicType YEAR_MONTH_DURATION = make(634, "yearMonthDuration", DURATION);

    public String toString(NamePool pool) {
        return getDisplayName();
    }

    public boolean isAtomicType() {
        return true;
    }

    public AtomicType getCommonAtomicType() {
        return this;
    }

    public boolean isPrimitiveType() {
        return Type.isPrimitiveType(getFingerprint());
    }

    /** True for the primitive numeric types decimal, float, double and integer (and xs:numeric). */
    public boolean isPrimitiveNumeric() {
        int fp = getFingerprint();
        return fp == 515 || fp == 516 || fp == 517 || fp == 532 || this == NUMERIC;
    }

    /** True for the abstract types xs:anyAtomicType and xs:numeric. */
    public boolean isAbstract() {
        return this == ANY_ATOMIC || this == NUMERIC;
    }

    public boolean isOrdered() {
        switch (getPrimitiveType()) {
            case 518: case 522: case 523: case 524: case 525: case 526: case 527: case 528: case 530: case 531:
                return this == DAY_TIME_DURATION || this == YEAR_MONTH_DURATION;
            default:
                return !isAbstract();
        }
    }

    public boolean isNamespaceSensitive() {
        int p = getPrimitiveType();
        return p == 530 || p == 531;
    }

    public int getWhitespaceAction(TypeHierarchy th) {
        return whitespace;
    }

    public ItemType getSuperType(TypeHierarchy th) {
        return this == ANY_ATOMIC ? AnyItemType.getInstance() : (ItemType) getBaseType();
    }

    public ItemType getPrimitiveItemType() {
        return isPrimitiveType() || isAbstract() ? this : ((BuiltInAtomicType) getBaseType()).getPrimitiveItemType();
    }

    public int getPrimitiveType() {
        return ((BuiltInAtomicType) getPrimitiveItemType()).getFingerprint();
    }

    /** Facets of built-in types are checked during conversion, so there is nothing more to check. */
    public ValidationFailure validate(AtomicValue primValue, CharSequence lexicalValue, NameChecker checker) {
        return null;
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker checker) {
        ConversionResult r = convert(value, nsResolver, checker);
        return r instanceof ValidationFailure ? (ValidationFailure) r : null;
    }

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker checker)
            throws ValidationException {
        return SingletonIterator.makeIterator(convert(value, resolver, checker).asAtomic());
    }

    private ConversionResult convert(CharSequence value, NamespaceResolver resolver, NameChecker checker) {
        if (isNamespaceSensitive()) {
            return QualifiedNameValue.makeQName(value, this, resolver, checker);
        }
        return StringValue.convertStringToAtomicType(value, this, checker);
    }
}
