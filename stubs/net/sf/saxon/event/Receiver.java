package net.sf.saxon.event;

import javax.xml.transform.Result;

import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine interface net.sf.saxon.event.Receiver: receives a document or sequence as a stream of
 * events. Names are name codes, types are type fingerprints, locations are ids resolved through the pipeline's
 * LocationProvider. Order: open, startDocument, startElement, namespace*, attribute*, startContent, content,
 * endElement, endDocument, close.
 */
public interface Receiver extends Result {

    void setPipelineConfiguration(PipelineConfiguration pipe);

    PipelineConfiguration getPipelineConfiguration();

    void open() throws XPathException;

    void startDocument(int properties) throws XPathException;

    void endDocument() throws XPathException;

    void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException;

    void namespace(int namespaceCode, int properties) throws XPathException;

    void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException;

    void startContent() throws XPathException;

    void endElement() throws XPathException;

    void characters(CharSequence chars, int locationId, int properties) throws XPathException;

    void processingInstruction(String name, CharSequence data, int locationId, int properties)
            throws XPathException;

    void comment(CharSequence content, int locationId, int properties) throws XPathException;

    void close() throws XPathException;
}
