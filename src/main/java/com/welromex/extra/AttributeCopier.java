/*
 * Filters a stream of element events so that only the selected attributes of the top element reach
 * the SequenceWriter. A depth counter tells that element apart from its descendants.
 */
package com.welromex.extra;

import com.welromex.schema.Selection;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.event.Sink;
import net.sf.saxon.trans.XPathException;

/**
 * Receives the events of an element matched by a Selection that selects attributes, and writes a copy (a
 * parentless attribute node) of each attribute of that element that the selection matches. The events of the
 * element's descendants are ignored.
 */
public class AttributeCopier extends Sink {

    private final Selection selection;
    private final SequenceWriter out;
    /**
     * The nesting depth of the current element: 1 for the matched element and higher inside its
     * descendants.
     */
    private int depth = 0;

    public AttributeCopier(Selection selection, SequenceWriter out) {
        this.selection = selection;
        this.out = out;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) {
        depth++;
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // This holds only at depth 1. If element e contains child f, e's matching attributes are
        // written, while f's attributes, seen at depth 2, are dropped.
        if (depth == 1 && selection.matchesAttribute(nameCode)) {
            out.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    public void endElement() {
        depth--;
    }
}
