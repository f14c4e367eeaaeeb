package net.sf.saxon.event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the engine class net.sf.saxon.event.Sender: sends a Source to a Receiver as events, either by
 * parsing it with the JDK's namespace-aware SAX parser (location id = line number) or by walking a NodeInfo tree
 * (location ids recorded in a LocationCopier). Parsed elements carry type 630 (xs:untyped), attributes 631.
 */
public class Sender {

    private final PipelineConfiguration pipe;

    public Sender(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public void send(Source source, Receiver receiver) throws XPathException {
        XMLReader parser = null;
        int mode = pipe.getConfiguration().getSchemaValidationMode();
        if (source instanceof AugmentedSource) {
            parser = ((AugmentedSource)source).getXMLReader();
            if (((AugmentedSource)source).getSchemaValidationMode() > 0) {
                mode = ((AugmentedSource)source).getSchemaValidationMode();
            }
            source = ((AugmentedSource)source).getContainedSource();
        }
        receiver.setPipelineConfiguration(pipe);
        if (source instanceof NodeInfo) {
            NodeInfo node = (NodeInfo)source;
            LocationProvider p = pipe.getLocationProvider();
            LocationCopier locations = p instanceof LocationCopier ? (LocationCopier)p : new LocationCopier(null);
            pipe.setLocationProvider(locations);
            receiver = validate(receiver, source.getSystemId(), mode);
            receiver.open();
            boolean wrap = node.getNodeKind() != Type.DOCUMENT;
            if (wrap) {
                receiver.startDocument(0);
            }
            walk(node, receiver, locations, -1, true);
            if (wrap) {
                receiver.endDocument();
            }
            receiver.close();
            return;
        }
        InputSource input;
        if (source instanceof SAXSource) {
            input = ((SAXSource)source).getInputSource();
            if (parser == null) {
                parser = ((SAXSource)source).getXMLReader();
            }
        } else if (source instanceof StreamSource) {
            StreamSource ss = (StreamSource)source;
            input = new InputSource(ss.getSystemId());
            input.setByteStream(ss.getInputStream());
            input.setCharacterStream(ss.getReader());
        } else {
            // Only a NodeInfo, SAXSource or StreamSource, possibly wrapped in an AugmentedSource,
            // gets past this point. Any other Source fails here, including a DOMSource, which
            // Saxon's own Sender also accepts.
            throw new XPathException("Unsupported kind of Source: " + source.getClass().getName());
        }
        if (parser == null) {
            parser = makeParser();
        }
        Handler handler = new Handler(receiver, input.getSystemId());
        try {
            parser.setFeature("http://xml.org/sax/features/namespaces", true);
            parser.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
            parser.setContentHandler(handler);
            parser.setErrorHandler(handler);
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        } catch (SAXException e) {
            throw new XPathException(e);
        }
        pipe.setLocationProvider(handler);
        handler.out = validate(receiver, input.getSystemId(), mode);
        handler.out.open();
        try {
            parser.parse(input);
        } catch (SAXException e) {
            if (e.getException() instanceof XPathException) {
                throw (XPathException)e.getException();
            }
            XPathException err = new XPathException(e.getMessage(), e);
            if (handler.reported) {
                err.setHasBeenReported();
            }
            throw err;
        } catch (IOException e) {
            throw new XPathException(e);
        }
        handler.out.close();
    }

    /** Put the configuration's validator in front of the receiver when the mode is 1 (strict) or 2 (lax). */
    private Receiver validate(Receiver receiver, String systemId, int mode) {
        if (mode == 1 || mode == 2) {
            receiver = pipe.getConfiguration().getDocumentValidator(receiver, systemId, mode, pipe);
            if (receiver.getPipelineConfiguration() == null) {
                receiver.setPipelineConfiguration(pipe);
            }
        }
        return receiver;
    }

    /** A new namespace-aware SAX parser from the JDK. */
    public static XMLReader makeParser() throws XPathException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newSAXParser().getXMLReader();
        } catch (Exception e) {
            throw new XPathException(e);
        }
    }

    /**
     * Send a node (with its subtree) as events, without open/close; namespaces in scope are all sent. A document
     * node is sent as its children (its content).
     */
    public static void sendNode(NodeInfo node, Receiver receiver, int locationId) throws XPathException {
        if (node.getNodeKind() == Type.DOCUMENT) {
            walkChildren(node, receiver, null, locationId);
        } else {
            walk(node, receiver, null, locationId, true);
        }
    }

    private static void walk(NodeInfo node, Receiver out, LocationCopier locations, int locationId, boolean top)
            throws XPathException {
        if (locations != null) {
            locationId = locations.record(node.getSystemId(), node.getLineNumber());
        }
        switch (node.getNodeKind()) {
            case Type.DOCUMENT:
                out.startDocument(0);
                walkChildren(node, out, locations, locationId);
                out.endDocument();
                break;
            case Type.ELEMENT:
                out.startElement(node.getNameCode(), node.getTypeAnnotation(), locationId, 0);
                NamePool pool = node.getNamePool();
                if (top) {
                    InscopeNamespaceResolver resolver = new InscopeNamespaceResolver(node);
                    for (Iterator it = resolver.iteratePrefixes(); it.hasNext(); ) {
                        String prefix = (String)it.next();
                        if (!prefix.equals("xml")) {
                            out.namespace(pool.allocateNamespaceCode(prefix, resolver.getURIForPrefix(prefix, true)), 0);
                        }
                    }
                } else {
                    int[] codes = node.getDeclaredNamespaces(null);
                    for (int i = 0; i < codes.length && codes[i] != -1; i++) {
                        out.namespace(codes[i], 0);
                    }
                }
                AxisIterator atts = node.iterateAxis(Axis.ATTRIBUTE);
                for (NodeInfo a; (a = (NodeInfo)atts.next()) != null; ) {
                    out.attribute(a.getNameCode(), a.getTypeAnnotation(), a.getStringValueCS(), locationId, 0);
                }
                out.startContent();
                walkChildren(node, out, locations, locationId);
                out.endElement();
                break;
            case Type.ATTRIBUTE:
                out.attribute(node.getNameCode(), node.getTypeAnnotation(), node.getStringValueCS(), locationId, 0);
                break;
            case Type.TEXT:
                out.characters(node.getStringValueCS(), locationId, 0);
                break;
            case Type.COMMENT:
                out.comment(node.getStringValueCS(), locationId, 0);
                break;
            case Type.PROCESSING_INSTRUCTION:
                out.processingInstruction(node.getLocalPart(), node.getStringValueCS(), locationId, 0);
                break;
            default:
                break;
        }
    }

    private static void walkChildren(NodeInfo node, Receiver out, LocationCopier locations, int locationId)
            throws XPathException {
        AxisIterator kids = node.iterateAxis(Axis.CHILD);
        for (NodeInfo kid; (kid = (NodeInfo)kids.next()) != null; ) {
            walk(kid, out, locations, locationId, false);
        }
    }

    /** Turns SAX events into Receiver events; the location id of each event is its line number. */
    private class Handler extends DefaultHandler implements LexicalHandler, LocationProvider {

        Receiver out;
        private final String systemId;
        private final NamePool pool;
        private final StringBuilder text = new StringBuilder();
        private final List<Integer> pendingNamespaces = new ArrayList<Integer>();
        private Locator locator;
        private int textLine;
        boolean reported;

        Handler(Receiver out, String systemId) {
            this.out = out;
            this.systemId = systemId;
            this.pool = pipe.getConfiguration().getNamePool();
        }

        public String getSystemId(int locationId) {
            return systemId != null || locator == null ? systemId : locator.getSystemId();
        }

        public int getLineNumber(int locationId) {
            return locationId;
        }

        private int line() {
            return locator == null ? -1 : locator.getLineNumber();
        }

        private SAXException wrap(XPathException e) {
            return new SAXParseException(e.getMessage(), locator, e);
        }

        private void flush() throws XPathException {
            if (text.length() > 0) {
                out.characters(text.toString(), textLine, 0);
                text.setLength(0);
            }
        }

        private int nameCode(String uri, String local, String qname) {
            int colon = qname.indexOf(':');
            return pool.allocate(colon < 0 ? "" : qname.substring(0, colon), uri, local);
        }

        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        public void startDocument() throws SAXException {
            try {
                out.startDocument(0);
            } catch (XPathException e) {
                throw wrap(e);
            }
        }

        public void endDocument() throws SAXException {
            try {
                flush();
                out.endDocument();
            } catch (XPathException e) {
                throw wrap(e);
            }
        }

        public void startPrefixMapping(String prefix, String uri) {
            pendingNamespaces.add(pool.allocateNamespaceCode(prefix, uri));
        }

        public void startElement(String uri, String local, String qname, Attributes atts) throws SAXException {
            try {
                flush();
                int line = line();
                out.startElement(nameCode(uri, local, qname), 630, line, 0);
                for (int code : pendingNamespaces) {
                    out.namespace(code, 0);
                }
                pendingNamespaces.clear();
                for (int i = 0; i < atts.getLength(); i++) {
                    out.attribute(nameCode(atts.getURI(i), atts.getLocalName(i), atts.getQName(i)), 631,
                            atts.getValue(i), line, 0);
                }
                out.startContent();
            } catch (XPathException e) {
                throw wrap(e);
            }
        }

        public void endElement(String uri, String local, String qname) throws SAXException {
            try {
                flush();
                out.endElement();
            } catch (XPathException e) {
                throw wrap(e);
            }
        }

        public void characters(char[] ch, int start, int length) {
            if (text.length() == 0) {
                textLine = line();
            }
            text.append(ch, start, length);
        }

        public void ignorableWhitespace(char[] ch, int start, int length) {
            characters(ch, start, length);
        }

        public void processingInstruction(String target, String data) throws SAXException {
            try {
                flush();
                out.processingInstruction(target, data, line(), 0);
            } catch (XPathException e) {
                throw wrap(e);
            }
        }

        public void comment(char[] ch, int start, int length) throws SAXException {
            try {
                flush();
                out.comment(new String(ch, start, length), line(), 0);
            } catch (XPathException e) {
                throw wrap(e);
            }
        }

        /**
         * DTD, entity and CDATA boundaries are dropped. No DTDHandler is registered on the parser,
         * so unparsed entity declarations never reach the receiver, whereas Saxon's own content
         * handler passes them on.
         */
        public void startDTD(String name, String publicId, String systemId) {
        }

        public void endDTD() {
        }

        public void startEntity(String name) {
        }

        public void endEntity(String name) {
        }

        public void startCDATA() {
        }

        public void endCDATA() {
        }

        public void fatalError(SAXParseException e) throws SAXException {
            ErrorListener listener = pipe.getErrorListener();
            if (listener != null) {
                final SAXParseException spe = e;
                XPathException err = new XPathException(e.getMessage(), new javax.xml.transform.SourceLocator() {
                    public String getPublicId() {
                        return spe.getPublicId();
                    }

                    public String getSystemId() {
                        return spe.getSystemId();
                    }

                    public int getLineNumber() {
                        return spe.getLineNumber();
                    }

                    public int getColumnNumber() {
                        return spe.getColumnNumber();
                    }
                });
                try {
                    listener.fatalError(err);
                } catch (TransformerException ignore) {
                    // the parse fails anyway
                }
                reported = true;
            }
            throw e;
        }
    }
}
