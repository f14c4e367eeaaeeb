package net.sf.saxon.value;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.regex.Pattern;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

/**
 * Stand-in for the engine class net.sf.saxon.value.Base64BinaryValue: a value of xs:base64Binary (spaces allowed
 * between characters; the unused bits before padding must be zero).
 */
public class Base64BinaryValue extends AtomicValue {

    private static final Pattern LEXICAL = Pattern.compile(
            "([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}[AEIMQUYcgkosw048]=|[A-Za-z0-9+/][AQgw]==)?");

    private final byte[] binary;

    public Base64BinaryValue(byte[] binary) {
        super(BuiltInAtomicType.BASE64_BINARY);
        this.binary = binary;
    }

    static ConversionResult makeBase64BinaryValue(String s) {
        // Only space characters are removed before matching, so a tab or line break inside the
        // text makes it invalid here, whereas Saxon's base64 decoding also skips those whitespace
        // characters.
        String t = s.replace(" ", "");
        if (!LEXICAL.matcher(t).matches()) {
            return new ValidationFailure("invalid lexical form for xs:base64Binary");
        }
        return new Base64BinaryValue(Base64.getDecoder().decode(t));
    }

    public int getLengthInOctets() {
        return binary.length;
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.BASE64_BINARY;
    }

    public String getStringValue() {
        return Base64.getEncoder().encodeToString(binary);
    }

    public Comparable getSchemaComparable() {
        return new Key(528, ByteBuffer.wrap(binary));
    }

    protected ConversionResult convertPrimitive(BuiltInAtomicType target) {
        return target == BuiltInAtomicType.HEX_BINARY ? new HexBinaryValue(binary) : cannotConvert(target);
    }
}
