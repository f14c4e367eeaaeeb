package net.sf.saxon.instruct;

/**
 * Stand-in for the engine class net.sf.saxon.instruct.ApplyTemplates: an xsl:apply-templates instruction, known by
 * its location only.
 */
public class ApplyTemplates extends InstructionDetails {
}
