package net.sf.saxon.om;

/**
 * Stand-in for the engine class net.sf.saxon.om.StructuredQName: a QName as prefix, namespace URI and local name.
 */
public final class StructuredQName {

    private final String prefix;
    private final String uri;
    private final String localName;

    public StructuredQName(String prefix, String uri, String localName) {
        this.prefix = prefix == null ? "" : prefix;
        this.uri = uri == null ? "" : uri;
        this.localName = localName;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNamespaceURI() {
        return uri;
    }

    public String getLocalName() {
        return localName;
    }

    /** prefix:local, or local when there is no prefix. */
    public String getDisplayName() {
        return prefix.length() == 0 ? localName : prefix + ':' + localName;
    }
}
