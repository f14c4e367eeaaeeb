/*
 * Splits a string into matched and unmatched stretches with a regular expression and collects what
 * two one-argument function items return for them. A single pass with find() keeps a cursor, pos,
 * at the end of the last match. The gap before each match is handed over first, then the match,
 * and finally the tail. All results are gathered into a list before the iterator is returned.
 */
package com.welromex.extra;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * The function analyze-string(input, regex, matching-function, non-matching-function, flags?): the matching
 * function is applied to each substring that matches the regular expression, the non-matching function to each
 * stretch of text between matches (and before the first and after the last), each with that substring as its
 * argument; the results are concatenated in input order.
 */
public class AnalyzeStringFunction extends SystemFunction {

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        CharSequence input = argument[0].evaluateAsString(context);
        // Without a fifth argument no flags are used.
        String flags = argument.length == 5 ? argument[4].evaluateAsString(context).toString() : "";
        // 2: the XPath dialect, which searches the input rather than matching it whole
        Matcher m = Configuration.getPlatform().compileRegularExpression(
                argument[1].evaluateAsString(context).toString(), 10, 2, flags).matcher(input);
        // Both function items must take exactly one argument, otherwise XPTY0004 is raised.
        FirstClassFunction matching = FirstClassFunction.getFunction(argument[2], 1, context);
        FirstClassFunction nonMatching = FirstClassFunction.getFunction(argument[3], 1, context);
        List result = new ArrayList();
        int pos = 0;
        while (m.find()) {
            // A zero-length match is an error; it is never passed on as an empty piece.
            if (m.end() == m.start()) {
                throw new XPathException("The regular expression matches a zero-length string", "FORX0003", context);
            }
            // Nothing goes to the non-matching function for adjacent matches or for a match at the
            // start. For the input a1b22 with [0-9]+, the calls receive a, 1, b and 22 in that
            // order.
            if (m.start() > pos) {
                nonMatching.appendResult(new StringValue(input.subSequence(pos, m.start())), result, context);
            }
            matching.appendResult(new StringValue(m.group()), result, context);
            pos = m.end();
        }
        // The tail goes to the non-matching function only if text follows the last match. For
        // empty input no function is called and the result is empty.
        if (pos < input.length()) {
            nonMatching.appendResult(new StringValue(input.subSequence(pos, input.length())), result, context);
        }
        return new ListIterator(result);
    }
}
