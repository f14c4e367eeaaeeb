package net.sf.saxon.instruct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.instruct.CallTemplate: an xsl:call-template instruction and the
 * template it calls.
 */
public class CallTemplate extends InstructionDetails {

    private final Template target;

    public CallTemplate(Template target) {
        this.target = target;
    }

    /** @return the called template; an error if there is none */
    public Template getTargetTemplate(XPathContext context) throws XPathException {
        if (target == null) {
            throw new XPathException("No template to call", "XTDE0640", context);
        }
        return target;
    }
}
