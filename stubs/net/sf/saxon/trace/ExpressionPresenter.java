package net.sf.saxon.trace;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the engine class net.sf.saxon.trace.ExpressionPresenter: writes a description of an expression tree
 * as indented XML to a print stream.
 */
public class ExpressionPresenter {

    private final PrintStream out;
    private final Deque<String> open = new ArrayDeque<String>();
    private boolean tagOpen;

    public ExpressionPresenter(PrintStream out) {
        this.out = out;
    }

    /** @return the depth after the start */
    public int startElement(String name) {
        if (tagOpen) {
            out.println(">");
        }
        for (int i = 0; i < open.size(); i++) {
            out.print("  ");
        }
        out.print("<" + name);
        open.push(name);
        tagOpen = true;
        return open.size();
    }

    public void emitAttribute(String name, String value) {
        out.print(" " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"");
    }

    /** @return the depth after the end */
    public int endElement() {
        String name = open.pop();
        if (tagOpen) {
            out.println("/>");
        } else {
            for (int i = 0; i < open.size(); i++) {
                out.print("  ");
            }
            out.println("</" + name + ">");
        }
        tagOpen = false;
        out.flush();
        return open.size();
    }
}
