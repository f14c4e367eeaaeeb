package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine class net.sf.saxon.om.AttributeCollectionImpl: a growable AttributeCollection.
 */
public class AttributeCollectionImpl implements AttributeCollection {

    private final NamePool pool;
    /** Per attribute: int[]{nameCode, typeCode}; values held alongside. Location and properties are not kept. */
    private final List<int[]> codes = new ArrayList<int[]>();
    private final List<String> values = new ArrayList<String>();

    public AttributeCollectionImpl(NamePool pool) {
        this.pool = pool;
    }

    public void addAttribute(int nameCode, int typeCode, String value, int locationId, int properties) {
        codes.add(new int[]{nameCode, typeCode});
        values.add(value);
    }

    public void clear() {
        codes.clear();
        values.clear();
    }

    private int code(int index, int field) {
        return codes.get(index)[field];
    }

    public int getLength() {
        return codes.size();
    }

    public int getNameCode(int index) {
        return code(index, 0);
    }

    public int getTypeAnnotation(int index) {
        return code(index, 1);
    }

    public String getURI(int index) {
        return pool.getURI(getNameCode(index));
    }

    public String getLocalName(int index) {
        return pool.getLocalName(getNameCode(index));
    }

    public String getValue(int index) {
        return values.get(index);
    }

    public String getValue(String uri, String localName) {
        int fp = pool.getFingerprint(uri, localName);
        return fp == -1 ? null : getValueByFingerprint(fp);
    }

    public String getValueByFingerprint(int fingerprint) {
        int i = getIndexByFingerprint(fingerprint);
        return i < 0 ? null : getValue(i);
    }

    public int getIndexByFingerprint(int fingerprint) {
        for (int i = 0; i < codes.size(); i++) {
            if ((getNameCode(i) & NamePool.FP_MASK) == fingerprint) {
                return i;
            }
        }
        return -1;
    }
}
