package net.sf.saxon.expr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Stand-in for the engine class net.sf.saxon.expr.Expression: a node of a compiled expression tree, with static
 * analysis (simplify, typeCheck, optimize, static properties) and evaluation against an XPathContext.
 * A subclass overrides at least one of iterate and evaluateItem.
 */
public abstract class Expression implements SequenceIterable, SourceLocator, Serializable {

    public static final int ITERATE_METHOD = 2;

    /** The container of every expression: the stand-in's host language is XSLT (50) */
    private static final Container DEFAULT_CONTAINER = new Container() {
        public int getHostLanguage() {
            return 50;
        }
    };

    private int cardinality = -1;
    private int dependencies = -1;
    private int specialProperties = -1;

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        for (Expression child : children()) {
            replaceSubExpression(child, visitor.simplify(child));
        }
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        for (Expression child : children()) {
            replaceSubExpression(child, visitor.typeCheck(child, contextItemType));
        }
        resetStaticProperties();
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        for (Expression child : children()) {
            replaceSubExpression(child, visitor.optimize(child, contextItemType));
        }
        resetStaticProperties();
        return this;
    }

    public abstract ItemType getItemType(TypeHierarchy th);

    protected abstract int computeCardinality();

    public int computeSpecialProperties() {
        return 0;
    }

    /** Dependencies of this expression itself, apart from those of its subexpressions */
    public int getIntrinsicDependencies() {
        return 0;
    }

    public int computeDependencies() {
        int d = getIntrinsicDependencies();
        for (Expression child : children()) {
            d |= child.getDependencies();
        }
        return d;
    }

    public final int getCardinality() {
        if (cardinality < 0) {
            cardinality = computeCardinality();
        }
        return cardinality;
    }

    public final int getDependencies() {
        if (dependencies < 0) {
            dependencies = computeDependencies();
        }
        return dependencies;
    }

    public final int getSpecialProperties() {
        if (specialProperties < 0) {
            specialProperties = computeSpecialProperties();
        }
        return specialProperties;
    }

    /** Forget the computed static properties (after a subexpression changed) */
    public void resetStaticProperties() {
        cardinality = -1;
        dependencies = -1;
        specialProperties = -1;
    }

    public Iterator iterateSubExpressions() {
        return Collections.EMPTY_LIST.iterator();
    }

    /** The immediate subexpressions as a list (a snapshot) */
    protected final List<Expression> children() {
        List<Expression> list = new ArrayList<Expression>();
        for (Iterator it = iterateSubExpressions(); it.hasNext(); ) {
            list.add((Expression)it.next());
        }
        return list;
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        return false;
    }

    public Expression promote(PromotionOffer offer) throws XPathException {
        Expression exp = offer.accept(this);
        return exp == null ? this : exp;
    }

    protected final Expression doPromotion(Expression subexpression, PromotionOffer offer) throws XPathException {
        return subexpression.promote(offer);
    }

    public abstract Expression copy();

    /** Make the expression a child of this one: the stand-in keeps no parent links or locations to share */
    public void adoptChildExpression(Expression child) {
    }

    public Container getContainer() {
        return DEFAULT_CONTAINER;
    }

    /** @return null: the stand-in does not record where an expression was written */
    public String getSystemId() {
        return null;
    }

    public String getPublicId() {
        return null;
    }

    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return iterate(context).next();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return SingletonIterator.makeIterator(evaluateItem(context));
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate(context));
    }

    /** The string value of the result: the empty string for an empty sequence */
    public CharSequence evaluateAsString(XPathContext context) throws XPathException {
        Item item = evaluateItem(context);
        return item == null ? "" : item.getStringValueCS();
    }

    /** Push the result items to the context's receiver */
    public void process(XPathContext context) throws XPathException {
        SequenceReceiver out = context.getReceiver();
        SequenceIterator iter = iterate(context);
        for (Item item = iter.next(); item != null; item = iter.next()) {
            out.append(item, -1, 0);
        }
    }

    /**
     * Add the paths this expression follows to the path map.
     * @param context the path map nodes of the context item, or null if it is not known to be a node of the map
     * @return the path map nodes of the result, or null if the result holds no nodes of the map. By default the
     * nodes of each subexpression are marked as atomized and the result has none.
     */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet context) {
        addChildrenToPathMap(pathMap, context, true);
        return null;
    }

    /** @return the union of the subexpressions' path map nodes, which are marked atomized if requested */
    protected final PathMap.PathMapNodeSet addChildrenToPathMap(PathMap pathMap, PathMap.PathMapNodeSet context,
                                                                boolean atomize) {
        PathMap.PathMapNodeSet result = new PathMap.PathMapNodeSet();
        for (Expression child : children()) {
            PathMap.PathMapNodeSet nodes = child.addToPathMap(pathMap, context);
            if (nodes != null && atomize) {
                nodes.setAtomized();
            }
            result.addNodeSet(nodes);
        }
        return result;
    }

    /** Write a description of the expression tree to the presenter */
    public void explain(ExpressionPresenter out) {
        // Writes only the Java class name and the children, unlike Saxon, where each expression
        // writes its own element name and attributes such as the operator.
        out.startElement(getClass().getSimpleName());
        for (Expression child : children()) {
            child.explain(out);
        }
        out.endElement();
    }

    /** Raise a dynamic error located at this expression */
    protected XPathException dynamicError(String message, String code, XPathContext context) {
        // Returns the exception for the caller to throw, unlike Saxon's method of this name, which
        // throws it itself.
        XPathException err = new XPathException(message, code, context);
        err.setLocator(this);
        return err;
    }
}
