package net.sf.saxon.instruct;

import net.sf.saxon.om.StructuredQName;

/**
 * Stand-in for the engine class net.sf.saxon.instruct.GeneralVariable: a variable declaration, known by its name
 * and location.
 */
public class GeneralVariable extends InstructionDetails {

    public GeneralVariable(StructuredQName name) {
        setObjectName(name);
    }

    public StructuredQName getVariableQName() {
        return getObjectName(null);
    }
}
