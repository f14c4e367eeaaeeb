package net.sf.saxon.instruct;

import net.sf.saxon.om.StructuredQName;

/**
 * Stand-in for the engine class net.sf.saxon.instruct.UserFunction: a function declared in a stylesheet or query
 * (only its name is kept).
 */
public class UserFunction {

    private StructuredQName functionName;

    public void setFunctionName(StructuredQName name) {
        functionName = name;
    }

    public StructuredQName getFunctionName() {
        return functionName;
    }
}
