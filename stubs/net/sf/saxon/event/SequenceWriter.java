package net.sf.saxon.event;

import net.sf.saxon.om.Item;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.event.SequenceWriter: turns a pushed sequence into items handed to
 * write(Item). Items appended at the top level are written as they are; events at the top level build a new node
 * (document, element, text...) which is written when complete.
 */
public abstract class SequenceWriter extends SequenceReceiver {

    private TinyBuilder builder;
    private int level;

    public abstract void write(Item item) throws XPathException;

    private void startNode() throws XPathException {
        if (level++ == 0) {
            builder = new TinyBuilder();
            builder.setPipelineConfiguration(getPipelineConfiguration());
            builder.open();
        }
    }

    private void endNode() throws XPathException {
        if (--level == 0) {
            builder.close();
            write(builder.getCurrentRoot());
            builder = null;
        }
    }

    public void startDocument(int properties) throws XPathException {
        startNode();
        builder.startDocument(properties);
    }

    public void endDocument() throws XPathException {
        builder.endDocument();
        endNode();
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        startNode();
        builder.startElement(nameCode, typeCode, locationId, properties);
    }

    public void endElement() throws XPathException {
        builder.endElement();
        endNode();
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        builder.namespace(namespaceCode, properties);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        startNode();
        builder.attribute(nameCode, typeCode, value, locationId, properties);
        endNode();
    }

    public void startContent() throws XPathException {
        builder.startContent();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        startNode();
        builder.characters(chars, locationId, properties);
        endNode();
    }

    public void processingInstruction(String name, CharSequence data, int locationId, int properties)
            throws XPathException {
        startNode();
        builder.processingInstruction(name, data, locationId, properties);
        endNode();
    }

    public void comment(CharSequence content, int locationId, int properties) throws XPathException {
        startNode();
        builder.comment(content, locationId, properties);
        endNode();
    }

    public void append(Item item, int locationId, int copyNamespaces) throws XPathException {
        if (level == 0) {
            write(item);
        } else {
            builder.append(item, locationId, copyNamespaces);
        }
    }

    public void close() throws XPathException {
    }
}
