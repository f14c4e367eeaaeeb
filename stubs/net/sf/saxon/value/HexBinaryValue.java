package net.sf.saxon.value;

import java.nio.ByteBuffer;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

/**
 * Stand-in for the engine class net.sf.saxon.value.HexBinaryValue: a value of xs:hexBinary (canonical form in
 * upper case).
 */
public class HexBinaryValue extends AtomicValue {

    private final byte[] binary;

    public HexBinaryValue(byte[] binary) {
        super(BuiltInAtomicType.HEX_BINARY);
        this.binary = binary;
    }

    static ConversionResult makeHexBinaryValue(String s) {
        // Surrounding whitespace is not trimmed, so " 0A" fails here, while Saxon trims the string
        // before decoding it.
        if (s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) {
            return new ValidationFailure("invalid lexical form for xs:hexBinary");
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return new HexBinaryValue(b);
    }

    public int getLengthInOctets() {
        return binary.length;
    }

    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.HEX_BINARY;
    }

    public String getStringValue() {
        StringBuilder sb = new StringBuilder();
        for (byte b : binary) {
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 15, 16)))
                    .append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
        }
        return sb.toString();
    }

    public Comparable getSchemaComparable() {
        return new Key(527, ByteBuffer.wrap(binary));
    }

    protected ConversionResult convertPrimitive(BuiltInAtomicType target) {
        return target == BuiltInAtomicType.BASE64_BINARY ? new Base64BinaryValue(binary) : cannotConvert(target);
    }
}
