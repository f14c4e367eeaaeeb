package net.sf.saxon.instruct;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;

/**
 * Stand-in for the engine class net.sf.saxon.instruct.SavedNamespaceContext: a snapshot of namespace bindings
 * (the "xml" prefix always included).
 */
public class SavedNamespaceContext implements NamespaceResolver, Serializable {

    private final Map<String, String> bindings = new HashMap<String, String>();

    /** @param nsCodes namespace codes ((prefix code &lt;&lt; 16) | URI code); a code with URI code 0 undeclares */
    public SavedNamespaceContext(int[] nsCodes, NamePool pool) {
        bindings.put("xml", "http://www.w3.org/XML/1998/namespace");
        for (int code : nsCodes) {
            if (code == -1) {
                break;
            }
            String uri = pool.getURIFromNamespaceCode(code);
            if (uri.length() == 0) {
                bindings.remove(pool.getPrefixFromNamespaceCode(code));
            } else {
                bindings.put(pool.getPrefixFromNamespaceCode(code), uri);
            }
        }
    }

    /** Copy the bindings that a resolver reports */
    public SavedNamespaceContext(NamespaceResolver resolver, NamePool pool) {
        bindings.put("xml", "http://www.w3.org/XML/1998/namespace");
        for (Iterator it = resolver.iteratePrefixes(); it.hasNext(); ) {
            String prefix = (String)it.next();
            String uri = resolver.getURIForPrefix(prefix, true);
            if (uri != null && uri.length() > 0) {
                bindings.put(prefix, uri);
            }
        }
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.length() == 0 && !useDefault) {
            return "";
        }
        String uri = bindings.get(prefix);
        return uri == null && prefix.length() == 0 ? "" : uri;
    }

    public Iterator iteratePrefixes() {
        return bindings.keySet().iterator();
    }
}
