/*
 * Defines how a WatchManager drives a watch. The selection decides which elements activate it,
 * activate and deactivate bracket each matched element's subtree, and close ends the watch when
 * the element it was registered on ends.
 */
package com.welromex.validate;

import com.welromex.schema.Selection;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;

/**
 * A Watch is registered with a WatchManager; it is activated for each element that its Selection matches,
 * and receives the events of that element's subtree through the Receiver it returns.
 */
public interface Watch {

    /**
     * Get the selection that decides which elements activate this watch
     */
    Selection getSelection();

    /**
     * Get the depth of the element stack at which the watch was registered
     */
    int getOriginDepth();

    /**
     * Set the depth of the element stack at which the watch was registered
     */
    void setOriginDepth(int depth);

    void setPipelineConfiguration(PipelineConfiguration pipe);

    void setNamespaceResolver(NamespaceResolver resolver);

    /**
     * Notify that a matching element starts
     * @return a Receiver to be sent the events of the element's subtree, or null
     */
    Receiver activate(int locationId) throws XPathException;

    /**
     * Notify that the matching element has ended
     */
    void deactivate(int locationId) throws XPathException;

    /**
     * Notify that the element on which the watch was registered has ended
     */
    void close() throws XPathException;
}
