package net.sf.saxon.instruct;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.InstructionInfo;
import net.sf.saxon.trace.InstructionInfoProvider;

/**
 * Stand-in for the engine class net.sf.saxon.instruct.InstructionDetails: a settable description of a construct
 * (name, location, properties) for stack traces; it provides itself as its information.
 */
public class InstructionDetails implements InstructionInfo, InstructionInfoProvider, Serializable {

    private StructuredQName objectName;
    private String systemId;
    private int lineNumber = -1;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public void setObjectName(StructuredQName name) {
        objectName = name;
    }

    public StructuredQName getObjectName(NamePool pool) {
        return objectName;
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Always -1 in this stub, so no column is ever reported; Saxon's InstructionDetails returns a
     * column number set through setColumnNumber.
     */
    public int getColumnNumber() {
        return -1;
    }

    public String getPublicId() {
        return null;
    }

    public InstructionInfo getInstructionInfo() {
        return this;
    }
}
