package net.sf.saxon.om;

/**
 * Stand-in for the engine class net.sf.saxon.om.NamespaceConstant: well-known namespace URIs.
 */
public final class NamespaceConstant {

    public static final String XML = "http://www.w3.org/XML/1998/namespace";
    public static final String SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";

    private NamespaceConstant() {
    }
}
