/*
 * Forwards every item written to it on to a receiver, so a sequence writer can feed a
 * receiver-based pipeline.
 */
package com.welromex.extra;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A SequenceWriter that passes each item written to it on to a SequenceReceiver.
 */
public class SequenceTransmitter extends SequenceWriter {

    private final SequenceReceiver out;

    public SequenceTransmitter(SequenceReceiver out) {
        this.out = out;
    }

    public void write(Item item) throws XPathException {
        // Each item goes straight on, in the order written, with no buffering.
        out.append(item, 0, 0);
    }
}
