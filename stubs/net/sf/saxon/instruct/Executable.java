package net.sf.saxon.instruct;

/**
 * Stand-in for the engine class net.sf.saxon.instruct.Executable: the compiled unit (stylesheet, query or
 * expression) that expressions belong to. The stand-in keeps nothing in it.
 */
public class Executable {
}
