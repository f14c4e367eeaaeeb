package net.sf.saxon.om;

/**
 * Stand-in for the engine interface net.sf.saxon.om.AttributeCollection: the attributes of an element, by index.
 */
public interface AttributeCollection {

    int getLength();

    int getNameCode(int index);

    int getTypeAnnotation(int index);

    String getURI(int index);

    String getLocalName(int index);

    String getValue(int index);

    /** The value of the attribute with this namespace URI and local name, or null. */
    String getValue(String uri, String localName);

    /** The value of the attribute with this fingerprint, or null. */
    String getValueByFingerprint(int fingerprint);

    /** The index of the attribute with this fingerprint, or -1. */
    int getIndexByFingerprint(int fingerprint);
}
