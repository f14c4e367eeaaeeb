package net.sf.saxon.functions;

/**
 * Stand-in for the engine class net.sf.saxon.functions.FormatNumber: format-number(number, picture).
 */
public class FormatNumber extends SystemFunction {
}
