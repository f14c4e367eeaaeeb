package net.sf.saxon.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.event.NamespaceReducer: drops namespace declarations that are already
 * in scope, adds those that the element and attribute names need, and resolves prefixes against the namespaces in
 * scope at the current point of the stream.
 */
public class NamespaceReducer extends ProxyReceiver implements NamespaceResolver {

    private int[] namespaces = new int[32];
    private int namespacesSize;
    private int[] countStack = new int[32];
    private int depth;
    private int pendingElement = -1;

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        if (depth == countStack.length) {
            countStack = Arrays.copyOf(countStack, depth * 2);
        }
        countStack[depth++] = 0;
        pendingElement = nameCode;
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        NamePool pool = getNamePool();
        String prefix = pool.getPrefixFromNamespaceCode(namespaceCode);
        String uri = pool.getURIFromNamespaceCode(namespaceCode);
        String current = getURIForPrefix(prefix, true);
        if (uri.equals(current) || (current == null && uri.length() == 0) || prefix.equals("xml")) {
            return;
        }
        if (namespacesSize == namespaces.length) {
            namespaces = Arrays.copyOf(namespaces, namespacesSize * 2);
        }
        namespaces[namespacesSize++] = namespaceCode;
        countStack[depth - 1]++;
        nextReceiver.namespace(namespaceCode, properties);
    }

    private void declare(int nameCode) throws XPathException {
        NamePool pool = getNamePool();
        namespace(pool.allocateNamespaceCode(pool.getPrefix(nameCode), pool.getURI(nameCode)), 0);
    }

    private void checkElement() throws XPathException {
        if (pendingElement != -1) {
            int nameCode = pendingElement;
            pendingElement = -1;
            declare(nameCode);
        }
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        checkElement();
        if (getNamePool().getPrefix(nameCode).length() != 0) {
            declare(nameCode);
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    public void startContent() throws XPathException {
        checkElement();
        nextReceiver.startContent();
    }

    public void endElement() throws XPathException {
        namespacesSize -= countStack[--depth];
        nextReceiver.endElement();
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.equals("xml")) {
            return NamespaceConstant.XML;
        }
        if (prefix.length() == 0 && !useDefault) {
            return "";
        }
        NamePool pool = getNamePool();
        for (int i = namespacesSize - 1; i >= 0; i--) {
            if (pool.getPrefixFromNamespaceCode(namespaces[i]).equals(prefix)) {
                String uri = pool.getURIFromNamespaceCode(namespaces[i]);
                return uri.length() == 0 && prefix.length() != 0 ? null : uri;
            }
        }
        return prefix.length() == 0 ? "" : null;
    }

    public Iterator iteratePrefixes() {
        NamePool pool = getNamePool();
        List prefixes = new ArrayList();
        prefixes.add("xml");
        for (int i = namespacesSize - 1; i >= 0; i--) {
            String p = pool.getPrefixFromNamespaceCode(namespaces[i]);
            String uri = getURIForPrefix(p, true);
            if (!prefixes.contains(p) && uri != null && uri.length() != 0) {
                prefixes.add(p);
            }
        }
        return prefixes.iterator();
    }
}
