package net.sf.saxon.event;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.event.ProxyReceiver: passes every event on to the next Receiver;
 * filters subclass it and override the events they change.
 */
public class ProxyReceiver extends SequenceReceiver {

    protected Receiver nextReceiver;

    public void setUnderlyingReceiver(Receiver receiver) {
        nextReceiver = receiver;
        if (pipelineConfiguration != null && receiver.getPipelineConfiguration() == null) {
            receiver.setPipelineConfiguration(pipelineConfiguration);
        }
    }

    public Receiver getUnderlyingReceiver() {
        return nextReceiver;
    }

    /** Sets the configuration here and on the rest of the pipeline. */
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        if (pipelineConfiguration != pipe) {
            pipelineConfiguration = pipe;
            if (nextReceiver != null) {
                nextReceiver.setPipelineConfiguration(pipe);
            }
        }
    }

    public void setSystemId(String systemId) {
        if (systemId != null && !systemId.equals(this.systemId)) {
            this.systemId = systemId;
            if (nextReceiver != null) {
                nextReceiver.setSystemId(systemId);
            }
        }
    }

    public void open() throws XPathException {
        nextReceiver.open();
    }

    public void close() throws XPathException {
        nextReceiver.close();
    }

    public void startDocument(int properties) throws XPathException {
        nextReceiver.startDocument(properties);
    }

    public void endDocument() throws XPathException {
        nextReceiver.endDocument();
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        nextReceiver.namespace(namespaceCode, properties);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    public void startContent() throws XPathException {
        nextReceiver.startContent();
    }

    public void endElement() throws XPathException {
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        nextReceiver.characters(chars, locationId, properties);
    }

    public void processingInstruction(String name, CharSequence data, int locationId, int properties)
            throws XPathException {
        nextReceiver.processingInstruction(name, data, locationId, properties);
    }

    public void comment(CharSequence content, int locationId, int properties) throws XPathException {
        nextReceiver.comment(content, locationId, properties);
    }

    public void append(Item item, int locationId, int copyNamespaces) throws XPathException {
        if (nextReceiver instanceof SequenceReceiver) {
            ((SequenceReceiver)nextReceiver).append(item, locationId, copyNamespaces);
        } else {
            super.append(item, locationId, copyNamespaces);
        }
    }
}
