package net.sf.saxon.trace;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;

/**
 * Stand-in for the engine interface net.sf.saxon.trace.InstructionInfo: what a stack trace reports about a construct.
 */
public interface InstructionInfo extends SourceLocator {

    /** @return the name of the construct (function, variable, template), or null */
    StructuredQName getObjectName(NamePool pool);

    /** @return a named property of the construct (e.g. "target" for a function call, "template") */
    Object getProperty(String name);
}
