package net.sf.saxon.event;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * Stand-in for the engine class net.sf.saxon.event.Stripper: removes whitespace-only text inside elements.
 * (The project only uses it through AllElementStripper, which strips in every element.)
 */
public class Stripper extends ProxyReceiver {

    private int depth;

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        depth++;
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void endElement() throws XPathException {
        depth--;
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Whitespace-only text is dropped in every element, even under xml:space="preserve", which
        // Saxon's Stripper respects.
        if (depth == 0 || !Whitespace.isWhite(chars)) {
            nextReceiver.characters(chars, locationId, properties);
        }
    }
}
