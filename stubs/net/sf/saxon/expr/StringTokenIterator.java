package net.sf.saxon.expr;

import java.util.StringTokenizer;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.UnfailingIterator;
import net.sf.saxon.value.StringValue;

/**
 * Stand-in for the engine class net.sf.saxon.expr.StringTokenIterator: the whitespace-separated tokens of a string,
 * as StringValues.
 */
public class StringTokenIterator implements UnfailingIterator {

    private final String string;
    private final StringTokenizer tokenizer;
    private StringValue current;
    private int position;

    public StringTokenIterator(String string) {
        this.string = string;
        this.tokenizer = new StringTokenizer(string, " \t\n\r");
    }

    public Item next() {
        if (tokenizer.hasMoreTokens()) {
            position++;
            return current = new StringValue(tokenizer.nextToken());
        }
        position = -1;
        return current = null;
    }

    public Item current() {
        return current;
    }

    public int position() {
        return position;
    }

    public SequenceIterator getAnother() {
        return new StringTokenIterator(string);
    }
}
