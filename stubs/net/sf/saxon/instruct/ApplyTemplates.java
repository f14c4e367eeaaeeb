package net.sf.saxon.instruct;

/**
 * Stand-in for the engine class net.sf.saxon.instruct.ApplyTemplates: an xsl:apply-templates instruction (construct
 * type 130), known by its location only.
 */
public class ApplyTemplates extends InstructionDetails {

    public ApplyTemplates() {
        setConstructType(130);
    }
}
