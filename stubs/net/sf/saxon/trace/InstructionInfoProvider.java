package net.sf.saxon.trace;

/**
 * Stand-in for the engine interface net.sf.saxon.trace.InstructionInfoProvider: a construct that can describe itself
 * for a stack trace.
 */
public interface InstructionInfoProvider {

    InstructionInfo getInstructionInfo();
}
