package net.sf.saxon.instruct;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;

/**
 * Stand-in for the engine class net.sf.saxon.instruct.UserFunctionParameter: a parameter of a user function, whose
 * value is held in a local variable slot of the function call's context.
 */
public class UserFunctionParameter implements Binding {

    private StructuredQName name;
    private int slotNumber;

    public void setVariableQName(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    public void setSlotNumber(int slot) {
        slotNumber = slot;
    }

    public int getLocalSlotNumber() {
        return slotNumber;
    }

    public ValueRepresentation evaluateVariable(XPathContext context) {
        return context.evaluateLocalVariable(slotNumber);
    }
}
