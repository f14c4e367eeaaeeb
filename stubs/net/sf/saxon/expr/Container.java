package net.sf.saxon.expr;

/**
 * Stand-in for the engine interface net.sf.saxon.expr.Container: the construct that holds an expression.
 */
public interface Container {

    /** @return the host language (50 XSLT, 51 XQuery) */
    int getHostLanguage();
}
