package net.sf.saxon.om;

/**
 * Stand-in for the engine class net.sf.saxon.om.StructuredQName: a QName as prefix, namespace URI and local name
 * (equal when URI and local name are equal).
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

    /** {uri}local, or local when there is no namespace. */
    public String getClarkName() {
        return uri.length() == 0 ? localName : '{' + uri + '}' + localName;
    }

    public boolean equals(Object other) {
        return other instanceof StructuredQName && ((StructuredQName) other).localName.equals(localName)
                && ((StructuredQName) other).uri.equals(uri);
    }

    public int hashCode() {
        return localName.hashCode() ^ uri.hashCode();
    }

    public String toString() {
        return getDisplayName();
    }
}
