package net.sf.saxon.expr;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine interface net.sf.saxon.expr.Binding: the declaration a variable reference refers to.
 */
public interface Binding {

    /** @return the slot of a local variable in the stack frame, -1 for a global one */
    int getLocalSlotNumber();

    /**
     * Saxon's interface also has isGlobal and getRequiredType.
     */
    ValueRepresentation evaluateVariable(XPathContext context) throws XPathException;

    StructuredQName getVariableQName();
}
