package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.Type;

/**
 * Stand-in for the engine class net.sf.saxon.om.InscopeNamespaceResolver: resolves prefixes using the in-scope
 * namespaces of an element node.
 */
public class InscopeNamespaceResolver implements NamespaceResolver {

    private final NodeInfo node;

    public InscopeNamespaceResolver(NodeInfo node) {
        this.node = node.getNodeKind() == Type.ELEMENT ? node : node.getParent();
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        if ("xml".equals(prefix)) {
            return NamespaceConstant.XML;
        }
        if (prefix.length() == 0 && !useDefault) {
            return "";
        }
        NamePool pool = node.getNamePool();
        for (NodeInfo n = node; n != null && n.getNodeKind() == Type.ELEMENT; n = n.getParent()) {
            int[] codes = n.getDeclaredNamespaces(null);
            for (int i = 0; i < codes.length && codes[i] != -1; i++) {
                if (pool.getPrefixFromNamespaceCode(codes[i]).equals(prefix)) {
                    String uri = pool.getURIFromNamespaceCode(codes[i]);
                    return uri.length() == 0 && prefix.length() != 0 ? null : uri;
                }
            }
        }
        return prefix.length() == 0 ? "" : null;
    }

    public Iterator iteratePrefixes() {
        NamePool pool = node.getNamePool();
        List prefixes = new ArrayList();
        prefixes.add("xml");
        for (NodeInfo n = node; n != null && n.getNodeKind() == Type.ELEMENT; n = n.getParent()) {
            int[] codes = n.getDeclaredNamespaces(null);
            for (int i = 0; i < codes.length && codes[i] != -1; i++) {
                String p = pool.getPrefixFromNamespaceCode(codes[i]);
                String uri = getURIForPrefix(p, true);
                if (!prefixes.contains(p) && uri != null && uri.length() != 0) {
                    prefixes.add(p);
                }
            }
        }
        return prefixes.iterator();
    }
}
