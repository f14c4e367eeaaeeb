package com.welromex.sdoc;

import com.welromex.schema.PathSelection;
import com.welromex.schema.Selection;
import com.welromex.schema.UnionSelection;

import java.util.ArrayList;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionParser;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.Tokenizer;
import net.sf.saxon.om.Axis;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * SelectionParser is a subclass of ExpressionParser that is used specifically
 * to parse the selection expressions in the selector element of identity constraint definition.
 * This accepts a more constrained syntax than general XPath expressions, because of the need to
 * perform an inverse evaluation to support incremental validation. It would probably be neater
 * to restrict the parser in such a way that any Expression it creates is guaranteed to be one of
 * the allowed types of selection expression, but this would be a lot more work.
 * <p>
 * We support a purely syntactic restriction in which the axes used within the steps are
 * only child and attribute, with "//" allowed only at the start of a path and the attribute
 * axis allowed only in the last step.
 */

public class SelectionParser extends ExpressionParser {

    /**
     * Gives toArray the element type, so the result can be cast to NodeTest[].
     */
    private static final NodeTest[] EMPTY_NODETEST_ARRAY = new NodeTest[0];

    /**
     * Parse the substance of the path selector expression (the <selector> element of the schema)
     * @param expression the xpath expression
     * @param env the static context
     * @param isField true if the expression is a field, in which case attribute nodes may be selected
     * @return the Selection represented by the expression
     * @throws net.sf.saxon.trans.XPathException if the expression has a syntax error or is
     * not in a form allowed as a path selector
    */

    public Selection parseSelector(String expression, StaticContext env, boolean isField)
    throws XPathException {
        // These inherited parser fields must be set before parsing, because the step and path
        // parsing methods read them.
        this.env = env;
        nameChecker = env.getConfiguration().getNameChecker();
        t = new Tokenizer();
        try {
            t.tokenize(expression, 0, -1, 1);
        } catch (XPathException err) {
            // Tokenizer errors go through grumble, so they are reported in the same way as syntax
            // errors.
            grumble(err.getMessage());
        }
        Selection selector = parseSelector(isField);
        if (t.currentToken != Token.EOF) {     // not at end of input
            grumble("Unexpected token " + currentTokenDisplay() + " beyond end of expression");
        }

        return selector;
    }

    /**
     * Paths separated by the union operator combine from the left. For example, "a|b|c" becomes
     * Union(Union(a,b),c). Attribute steps are allowed only when parsing a field.
     */
    private Selection parseSelector(boolean isField) throws XPathException {
        Selection exp = null;
        while (true) {
            PathSelection path = parsePathSelector();
            if (path.getAttributeTest() != null && !isField) {
                grumble("Expression in selector must not select attribute nodes");
            }
            if (exp==null) {
                exp = path;
            } else {
                exp = new UnionSelection(exp, path);
            }
            if (t.currentToken == Token.UNION) {     // union operator
                nextToken();
            } else {
                break;
            }
        }

        return exp;
    }

    private PathSelection parsePathSelector() throws XPathException {
        Expression path = parseRelativePath();

        // simplify the path expression before classifying it as a PathSelection
        ExpressionVisitor visitor = ExpressionVisitor.make(env);        
        // Simplification comes before classification, because makePathSelection only recognises
        // PathExpression, AxisExpression and ContextItemExpression shapes.
        path = path.simplify(visitor);

        PathSelection sub;
        try {
            sub = makePathSelection(path, true);
        } catch (XPathException e) {
            grumble(e.getMessage());
            return null;
        }
        return sub;
    }

    public static PathSelection makePathSelection(Expression path, boolean failIfInvalid) throws XPathException {
        Expression suppliedPath = path;     // the original path before any transformations
        // A lone "." selects the context node itself: no tests, anchored.
        if (path instanceof ContextItemExpression) {
            NodeTest[] noTests = new NodeTest[0];
            return new PathSelection(noTests, true, null, suppliedPath);
        }
        boolean anchored = true;
        ArrayList tests = new ArrayList(5);
        boolean atStart = true;
        while (path instanceof PathExpression) {
            Expression step = ((PathExpression)path).getFirstStep();
            // A context item step leaves atStart unchanged. So in ".//x", which expands to
            // ./descendant-or-self::node()/child::x, the descendant step still counts as being at
            // the start.
            if (step instanceof ContextItemExpression) {
                // a context item step contributes nothing
            } else if (step instanceof AxisExpression) {
                AxisExpression first = (AxisExpression)step;
                // A descendant or descendant-or-self step is accepted only as the first real step.
                // It makes the path unanchored.
                if (first.getAxis() == Axis.DESCENDANT_OR_SELF) {
                    if (atStart) {
                        anchored = false;
                        atStart = false;
                    } else {
                        if (failIfInvalid) {
                            throw new XPathException("// operator may be used only at the start of the path");
                        } else {
                            return null;
                        }
                    }
                } else if (first.getAxis() == Axis.DESCENDANT) {
                    if (atStart) {
                        tests.add(first.getNodeTest());
                        anchored = false;
                        atStart = false;
                    } else {
                        if (failIfInvalid) {
                            throw new XPathException("// operator may be used only at the start of the path");
                        } else {
                            return null;
                        }
                    }
                } else if (first.getAxis() == Axis.ATTRIBUTE) {
                    // Any attribute step met here is followed by further steps, so it is not the
                    // last step and is rejected.
                    if (failIfInvalid) {
                        throw new XPathException("attribute axis may be used only at the end of the path");
                    } else {
                        return null;
                    }
                } else if (first.getAxis() != Axis.CHILD) {
                    if (failIfInvalid) {
                        throw new XPathException(
                                "invalid axis in selector");
                    } else {
                        return null;
                    }
                } else {
                    tests.add(first.getNodeTest());
                    atStart = false;
                }
            } else {
                // the step is neither the context item nor an axis step
                if (failIfInvalid) {
                    throw new XPathException("Path must consist entirely of axis steps");
                } else {
                    return null;
                }
            }
            path = ((PathExpression)path).getRemainingSteps();

        }
        NodeTest attributeTest = null;
        if (path instanceof ContextItemExpression) {
            // a trailing context item step contributes nothing
        } else if (path instanceof AxisExpression) {
            AxisExpression last = (AxisExpression)path;
            // The attribute test is kept apart from the element tests and is never added to the
            // tests list.
            if (last.getAxis() == Axis.ATTRIBUTE) {
                attributeTest = last.getNodeTest();
            } else if (last.getAxis() == Axis.DESCENDANT) {
                tests.add(last.getNodeTest());
                anchored = false;
            } else {
                tests.add(last.getNodeTest());
            }
        } else {
            // the last step is neither the context item nor an axis step
            if (failIfInvalid) {
                throw new XPathException("Path must consist entirely of axis steps");
            } else {
                return null;
            }
        }
        NodeTest[] array = (NodeTest[])tests.toArray(EMPTY_NODETEST_ARRAY);
        return new PathSelection(array, anchored, attributeTest, suppliedPath);
    }

    /**
     * Parse an axis-step within a relative path: an expression of the form
     * axis-name :: nodetest, or abbreviated forms such as (e.g.) @classname, or a
     * filter expression
     * @return an expression representing the step. If it is an AxisExpression then it uses the
     * child or attribute axis only
     * @exception XPathException if a static error is detected
     */

    protected Expression parseStepExpression() throws XPathException {

        // Only child and attribute axis steps and the context item are produced. Any other token
        // is rejected.
        switch (t.currentToken) {

            case Token.AT:     // abbreviated attribute axis
                nextToken();
                switch(t.currentToken) {
                    case Token.NAME:
                    case Token.PREFIX:
                    case Token.STAR:
                        return new AxisExpression(Axis.ATTRIBUTE, parseNodeTest(Type.ATTRIBUTE));
                    default:
                        grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
                }

            case Token.NAME:
            case Token.PREFIX:
            case Token.STAR:
                return new AxisExpression(Axis.CHILD, parseNodeTest(Type.ELEMENT));

            case Token.AXIS:    // explicit axis name
                byte axis = Axis.getAxisNumber(t.currentTokenValue);
                if (axis != Axis.CHILD && axis != Axis.ATTRIBUTE) {
                    grumble("Only the child and attribute axes are permitted");
                }
                // The node test kind follows the axis: elements for child, attributes for
                // attribute.
                short principalNodeType = Axis.principalNodeType[axis];
                nextToken();
                switch(t.currentToken) {
                    case Token.NAME:
                    case Token.PREFIX:
                    case Token.STAR:
                        return new AxisExpression(axis, parseNodeTest(principalNodeType));
                    default:
                        grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
                }

            case Token.DOT:   // context item
                nextToken();
                return new ContextItemExpression();

            default:
                grumble("Unexpected token " + currentTokenDisplay() + " in path expression");
        }
        return null;
    }


}
