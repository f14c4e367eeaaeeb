package net.sf.saxon.om;

import java.util.Iterator;

/**
 * Stand-in for the engine interface net.sf.saxon.om.NamespaceResolver: maps prefixes to namespace URIs.
 */
public interface NamespaceResolver {

    /**
     * The URI bound to the prefix, or null if it is not declared. For the empty prefix, useDefault says whether the
     * default namespace applies; if not (or none is declared) the result is "".
     */
    String getURIForPrefix(String prefix, boolean useDefault);

    /** Iterates the in-scope prefixes (Strings, "" for the default namespace). */
    Iterator iteratePrefixes();
}
