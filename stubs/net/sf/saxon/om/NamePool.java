package net.sf.saxon.om;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Stand-in for the engine class net.sf.saxon.om.NamePool: maps expanded names to fingerprints, and URIs and
 * prefixes to small codes. Name code = (prefix code << 20) | fingerprint; namespace code = (prefix code << 16) |
 * URI code. The standard names are pre-registered at fixed fingerprints (table in /work/notes/fingerprints.md);
 * user names get fingerprints from 1024 up.
 */
public class NamePool implements Serializable {

    public static final int FP_MASK = 0xfffff;

    static final String XML = "http://www.w3.org/XML/1998/namespace";
    static final String XS = "http://www.w3.org/2001/XMLSchema";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** The standard names: first fingerprint, URI, then local names at consecutive fingerprints ("" = unused). */
    private static final Object[][] STANDARD = {
        {385, XML, "base", "space", "lang", "id"},
        {513, XS, "string", "boolean", "decimal", "float", "double", "duration", "dateTime", "time", "date",
            "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth", "hexBinary", "base64Binary", "anyURI", "QName",
            "NOTATION", "integer", "nonPositiveInteger", "negativeInteger", "long", "int", "short", "byte",
            "nonNegativeInteger", "positiveInteger", "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte"},
        {553, XS, "normalizedString", "token", "language", "NMTOKEN", "NMTOKENS", "Name", "NCName", "ID", "IDREF",
            "IDREFS", "ENTITY", "ENTITIES"},
        {572, XS, "anyType", "anySimpleType", "error"},
        {582, XS, "all", "annotation", "any", "anyAttribute", "appinfo", "attribute", "attributeGroup", "choice",
            "", "", "complexContent", "complexType", "documentation", "element", "enumeration", "extension", "field",
            "fractionDigits", "group", "", "import", "include", "key", "keyref", "length", "list", "maxExclusive",
            "maxInclusive", "", "", "maxLength", "minExclusive", "minInclusive", "minLength", "notation", "pattern",
            "redefine", "restriction", "schema", "", "selector", "sequence", "simpleContent", "simpleType",
            "totalDigits", "union", "unique", "whiteSpace", "untyped", "untypedAtomic", "anyAtomicType",
            "dayTimeDuration", "yearMonthDuration", "numeric", "assert"},
        {641, XSI, "type", "nil", "schemaLocation", "noNamespaceSchemaLocation"}
    };

    private final ArrayList<String> uris = new ArrayList<String>();
    private final HashMap<String, Short> uriCodes = new HashMap<String, Short>();
    private final ArrayList<String> prefixes = new ArrayList<String>();
    private final HashMap<String, Integer> prefixCodes = new HashMap<String, Integer>();
    private final HashMap<String, Integer> fingerprints = new HashMap<String, Integer>();
    private String[] localNames = new String[2048];
    private short[] uriOf = new short[2048];
    private int nextFingerprint = 1024;

    public NamePool() {
        allocateCodeForURI("");
        allocateCodeForPrefix("");
        for (Object[] row : STANDARD) {
            int fp = (Integer) row[0];
            short uc = allocateCodeForURI((String) row[1]);
            for (int i = 2; i < row.length; i++, fp++) {
                if (((String) row[i]).length() > 0) {
                    register(fp, uc, (String) row[i]);
                }
            }
        }
    }

    private void register(int fp, short uriCode, String local) {
        if (fp >= localNames.length) {
            localNames = Arrays.copyOf(localNames, fp * 2);
            uriOf = Arrays.copyOf(uriOf, fp * 2);
        }
        localNames[fp] = local;
        uriOf[fp] = uriCode;
        fingerprints.put(uriCode + "}" + local, fp);
    }

    /** Allocate (or find) the name code for a prefixed expanded name. */
    public synchronized int allocate(String prefix, String uri, String localName) {
        short uc = allocateCodeForURI(uri);
        Integer fp = fingerprints.get(uc + "}" + localName);
        if (fp == null) {
            if (nextFingerprint > FP_MASK) {
                throw new IllegalStateException("Too many names in the name pool");
            }
            fp = nextFingerprint++;
            register(fp, uc, localName);
        }
        // The bits above the fingerprint hold a pool-wide prefix code, up to 0x7ff, in this stub.
        // The engine's pool stores there an index into the URI's own list of prefixes, so the same
        // name can carry different high bits here.
        return (allocateCodeForPrefix(prefix) << 20) | fp;
    }

    /** The fingerprint of an expanded name, or -1 if the name is not in the pool. */
    public synchronized int getFingerprint(String uri, String localName) {
        Short uc = uriCodes.get(uri);
        Integer fp = uc == null ? null : fingerprints.get(uc + "}" + localName);
        return fp == null ? -1 : fp;
    }

    public synchronized String getLocalName(int nameCode) {
        // In this stub, an unallocated fingerprint inside the table gives null. One beyond it
        // throws ArrayIndexOutOfBoundsException; for example, -1 masks to 0xfffff, well past the
        // initial 2048 slots. The engine's pool throws IllegalArgumentException for any unknown
        // name code.
        return localNames[nameCode & FP_MASK];
    }

    public synchronized String getURI(int nameCode) {
        return uris.get(uriOf[nameCode & FP_MASK]);
    }

    /** The prefix of a name code; names in the XML namespace always have the prefix "xml". */
    public synchronized String getPrefix(int nameCode) {
        String p = prefixes.get(nameCode >>> 20);
        return p.length() == 0 && XML.equals(getURI(nameCode)) ? "xml" : p;
    }

    /** The lexical QName: prefix:local, or local when there is no prefix. */
    public String getDisplayName(int nameCode) {
        String p = getPrefix(nameCode);
        return p.length() == 0 ? getLocalName(nameCode) : p + ':' + getLocalName(nameCode);
    }

    private synchronized short allocateCodeForURI(String uri) {
        Short uc = uriCodes.get(uri);
        if (uc == null) {
            if (uris.size() > Short.MAX_VALUE) {
                throw new IllegalStateException("Too many URIs in the name pool");
            }
            uc = (short) uris.size();
            uris.add(uri);
            uriCodes.put(uri, uc);
        }
        return uc;
    }

    public synchronized String getURIFromURICode(short code) {
        return uris.get(code);
    }

    private synchronized int allocateCodeForPrefix(String prefix) {
        Integer pc = prefixCodes.get(prefix);
        if (pc == null) {
            if (prefixes.size() > 0x7ff) {
                throw new IllegalStateException("Too many prefixes in the name pool");
            }
            pc = prefixes.size();
            prefixes.add(prefix);
            prefixCodes.put(prefix, pc);
        }
        return pc;
    }

    /** The code of a prefix ("" is 0), or -1 if the prefix is not in the pool. */
    public synchronized int getCodeForPrefix(String prefix) {
        Integer pc = prefixCodes.get(prefix);
        return pc == null ? -1 : pc;
    }

    /** The namespace code of a prefix/URI binding: (prefix code << 16) | URI code. */
    public int allocateNamespaceCode(String prefix, String uri) {
        return (allocateCodeForPrefix(prefix) << 16) | allocateCodeForURI(uri);
    }

    public synchronized String getPrefixFromNamespaceCode(int namespaceCode) {
        return prefixes.get(namespaceCode >>> 16);
    }

    public String getURIFromNamespaceCode(int namespaceCode) {
        return getURIFromURICode((short) (namespaceCode & 0xffff));
    }
}
