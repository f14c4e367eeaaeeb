package net.sf.saxon.functions;

/**
 * Stand-in for the engine class net.sf.saxon.functions.FormatDate: format-date, format-dateTime and format-time
 * (opcodes 521, 519, 520) with a picture string.
 */
public class FormatDate extends SystemFunction {
}
