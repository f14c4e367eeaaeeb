/*
 * Checks an annotation element: id is the only allowed attribute, and every child must carry one
 * of two element fingerprints.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:annotation elements: content (appinfo | documentation)*
 */

public class XSDAnnotation extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        String[] allowed = {"id"};
        allowAttributes(getAttributeList(), allowed);
        processId();
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();
            // Each child is checked on its own, so the order and repetition of the allowed
            // children are not constrained.
            if (fp != 586 && fp != 594) {    // xs:appinfo, xs:documentation
                illegalElement(child);
            }
        }
    }
}
