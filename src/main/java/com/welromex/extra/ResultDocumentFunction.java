/*
 * Serializes a sequence to a separate output file and returns nothing to the caller. The file is
 * named by the first argument, and the serializer options are read from the attributes of an
 * element. The href is resolved first, then the format element is checked and turned into
 * Properties, and only then is the serializer receiver made. A bad format therefore raises an
 * error before any output is opened. Each content item is appended through a ProxyReceiver that
 * wraps the serializer's receiver, inside one startDocument/endDocument pair.
 */
package com.welromex.extra;

import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * The function result-document(href, content, format): serializes the content as a document to the file at href
 * (resolved against the static base URI), with the output properties given by the attributes of the format
 * element (method, indent, encoding, omit-xml-declaration...). It returns the empty sequence.
 */
public class ResultDocumentFunction extends SystemFunction {

    public Item evaluateItem(XPathContext context) throws XPathException {
        String href = Doc.resolveURI(argument[0].evaluateAsString(context).toString(), getStaticBaseURI());
        Properties props = new Properties();
        Item format = argument[2].evaluateItem(context);
        // Anything other than an element node fails with XPTY0004, including an atomic value or a
        // document node.
        if (!(format instanceof NodeInfo) || ((NodeInfo)format).getNodeKind() != Type.ELEMENT) {
            throw new XPathException("The format of result-document() must be an element", "XPTY0004", context);
        }
        AxisIterator atts = ((NodeInfo)format).iterateAxis(Axis.ATTRIBUTE);
        for (NodeInfo att = (NodeInfo)atts.next(); att != null; att = (NodeInfo)atts.next()) {
            // Only the local part becomes the key, so attributes that differ only in namespace
            // overwrite each other and the last one iterated wins.
            props.setProperty(att.getLocalPart(), att.getStringValue());
        }
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        ProxyReceiver out = new ProxyReceiver();
        out.setPipelineConfiguration(pipe);
        out.setUnderlyingReceiver(context.getConfiguration().getSerializerFactory().getReceiver(
                new StreamResult(href), pipe, props));
        out.open();
        out.startDocument(0);
        SequenceIterator iter = argument[1].iterate(context);
        boolean previousAtomic = false;
        for (Item item = iter.next(); item != null; item = iter.next()) {
            // An attribute stops the call with XPTY0004, and the items already appended stay
            // written.
            if (item instanceof NodeInfo && ((NodeInfo)item).getNodeKind() == Type.ATTRIBUTE) {
                throw new XPathException("An attribute cannot be written by result-document()", "XPTY0004", context);
            }
            // adjacent atomic values are separated by a space
            if (previousAtomic && !(item instanceof NodeInfo)) {
                out.characters(" ", 0, 0);
            }
            // For (1, 2, <a/>, 3) the output is "1 2", then the element, then "3". The node clears
            // the flag, so no space goes before 3.
            previousAtomic = !(item instanceof NodeInfo);
            out.append(item, 0, 0);
        }
        out.endDocument();
        out.close();
        // Null stands for the empty sequence.
        return null;
    }
}
