package net.sf.saxon.event;

import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.event.SerializerFactory: makes the Receiver that serializes events to
 * a Result. Only the XML output method is provided (any method is written as XML); "indent" and
 * "omit-xml-declaration" and "encoding" are honoured.
 */
public class SerializerFactory {

    public Receiver getReceiver(Result result, PipelineConfiguration pipe, Properties props) throws XPathException {
        if (result instanceof Receiver) {
            return (Receiver)result;
        }
        // Any Result other than a Receiver or a StreamResult, such as a SAXResult, fails here.
        // Saxon's own factory also accepts a SAXResult.
        if (!(result instanceof StreamResult)) {
            throw new XPathException("Unsupported kind of Result: " + result.getClass().getName());
        }
        XMLEmitter emitter = new XMLEmitter((StreamResult)result, props);
        emitter.setPipelineConfiguration(pipe);
        NamespaceReducer reducer = new NamespaceReducer();
        reducer.setPipelineConfiguration(pipe);
        reducer.setUnderlyingReceiver(emitter);
        return reducer;
    }
}
