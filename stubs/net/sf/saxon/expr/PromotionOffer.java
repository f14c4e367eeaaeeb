package net.sf.saxon.expr;

import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.expr.PromotionOffer: an offer to lift a subexpression out of its
 * parent. The stand-in has no optimizer that makes offers, so no expression is ever taken.
 */
public class PromotionOffer {

    /** The kind of promotion offered (e.g. 12 inlining variable references, 14 replacing current()) */
    public int action;

    public PromotionOffer(int action) {
        this.action = action;
    }

    /**
     * @return the expression that replaces the child, or null if the child stays where it is
     */
    public Expression accept(Expression child) throws XPathException {
        // Always null whatever the child, so nothing is ever promoted; Saxon's offer can return a
        // replacement expression.
        return null;
    }
}
