package net.sf.saxon.event;

import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.event.Sink: a Receiver that discards every event.
 */
public class Sink extends SequenceReceiver {

    public void startDocument(int properties) throws XPathException {
    }

    public void endDocument() throws XPathException {
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
    }

    public void startContent() throws XPathException {
    }

    public void endElement() throws XPathException {
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
    }

    public void processingInstruction(String name, CharSequence data, int locationId, int properties) throws XPathException {
    }

    public void comment(CharSequence content, int locationId, int properties) throws XPathException {
    }

    public void close() throws XPathException {
    }
}
