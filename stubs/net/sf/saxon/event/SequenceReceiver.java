package net.sf.saxon.event;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.event.SequenceReceiver: a Receiver that also accepts whole items.
 */
public abstract class SequenceReceiver implements Receiver {

    protected PipelineConfiguration pipelineConfiguration;
    protected String systemId;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        pipelineConfiguration = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    public Configuration getConfiguration() {
        return pipelineConfiguration.getConfiguration();
    }

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void open() throws XPathException {
    }

    /**
     * Append an item: a node is sent as its events (with its subtree), an atomic value as text.
     * copyNamespaces is accepted for the callers' sake; namespaces are always copied.
     */
    public void append(Item item, int locationId, int copyNamespaces) throws XPathException {
        if (item instanceof NodeInfo) {
            Sender.sendNode((NodeInfo)item, this, locationId);
        } else if (item != null) {
            characters(item.getStringValueCS(), locationId, 0);
        }
    }
}
