/*
 * Turns an XPath string into an expression tree by recursive descent: parse sets the static
 * context and tokenizer, then each parse method handles one precedence level and calls the next
 * tighter one, from comma sequences down through or, and, comparison, arithmetic, unary, union and
 * paths to steps and primaries. Tokenizer errors are rethrown through grumble as XPST0003.
 */
package net.sf.saxon.expr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.LocalNameTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NamespaceTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;

/**
 * Stand-in for the engine class net.sf.saxon.expr.ExpressionParser: a recursive-descent parser for the XPath
 * subset the project uses: paths (all axes, abbreviations, name and kind tests, predicates), literals, variables,
 * parentheses and sequences, function calls, general and value comparisons, arithmetic, unary minus, union,
 * and/or. Anything else is a syntax error (XPST0003).
 */
public class ExpressionParser {

    public static final String FN_NAMESPACE = "http://www.w3.org/2005/xpath-functions";

    protected Tokenizer t;
    protected StaticContext env;
    protected NameChecker nameChecker;

    /**
     * Parse an expression.
     * @param terminator the token that must follow the expression (Token.EOF)
     */
    public Expression parse(String expression, int start, int terminator, int lineNumber, StaticContext env)
            throws XPathException {
        this.env = env;
        nameChecker = env.getConfiguration().getNameChecker();
        t = new Tokenizer();
        try {
            t.tokenize(expression, start, -1, lineNumber);
        } catch (XPathException err) {
            grumble(err.getMessage());
        }
        Expression exp = parseExpression();
        if (t.currentToken != terminator) {
            grumble("Unexpected token " + currentTokenDisplay() + " beyond end of expression");
        }
        return exp;
    }

    /** Report a syntax error at the current token: always throws */
    protected void grumble(String message) throws XPathException {
        throw new XPathException("XPath syntax error at char " + t.currentTokenStartOffset + " in {" + t.input
                + "}: " + message, "XPST0003", null);
    }

    protected void nextToken() throws XPathException {
        try {
            t.next();
        } catch (XPathException err) {
            grumble(err.getMessage());
        }
    }

    private void expect(int token) throws XPathException {
        if (t.currentToken != token) {
            grumble("Expected \"" + Token.tokens[token] + "\", found " + currentTokenDisplay());
        }
        nextToken();
    }

    protected String currentTokenDisplay() {
        switch (t.currentToken) {
            case Token.NAME: case Token.NUMBER: return "\"" + t.currentTokenValue + "\"";
            case Token.STRING_LITERAL: return "string literal \"" + t.currentTokenValue + "\"";
            case Token.FUNCTION: case Token.NODEKIND: return "\"" + t.currentTokenValue + "(\"";
            case Token.AXIS: return "\"" + t.currentTokenValue + "::\"";
            case Token.PREFIX: return "\"" + t.currentTokenValue + ":*\"";
            case Token.SUFFIX: return "\"*:" + t.currentTokenValue + "\"";
            default: return "\"" + Token.tokens[t.currentToken] + "\"";
        }
    }

    /** Expr ::= ExprSingle ("," ExprSingle)* */
    protected Expression parseExpression() throws XPathException {
        Expression exp = parseOrExpression();
        while (t.currentToken == Token.COMMA) {
            nextToken();
            exp = new AppendExpression(exp, Token.COMMA, parseOrExpression());
        }
        return exp;
    }

    private Expression parseOrExpression() throws XPathException {
        Expression exp = parseAndExpression();
        while (t.currentToken == Token.OR) {
            nextToken();
            exp = new BooleanExpression(exp, Token.OR, parseAndExpression());
        }
        return exp;
    }

    private Expression parseAndExpression() throws XPathException {
        Expression exp = parseComparison();
        while (t.currentToken == Token.AND) {
            nextToken();
            exp = new BooleanExpression(exp, Token.AND, parseComparison());
        }
        return exp;
    }

    private Expression parseComparison() throws XPathException {
        Expression exp = parseAdditive();
        int op = t.currentToken;
        switch (op) {
            case Token.EQUALS: case Token.NE: case Token.LT: case Token.GT: case Token.LE: case Token.GE:
                nextToken();
                return new GeneralComparison(exp, op, parseAdditive());
            case Token.FEQ: case Token.FNE: case Token.FLT: case Token.FGT: case Token.FLE: case Token.FGE:
                nextToken();
                return new ValueComparison(exp, op, parseAdditive());
            default:
                return exp;
        }
    }

    private Expression parseAdditive() throws XPathException {
        Expression exp = parseMultiplicative();
        while (t.currentToken == Token.PLUS || t.currentToken == Token.MINUS) {
            int op = t.currentToken;
            nextToken();
            exp = new ArithmeticExpression(exp, op, parseMultiplicative());
        }
        return exp;
    }

    private Expression parseMultiplicative() throws XPathException {
        Expression exp = parseUnary();
        while (t.currentToken == Token.MULT || t.currentToken == Token.DIV || t.currentToken == Token.IDIV
                || t.currentToken == Token.MOD) {
            int op = t.currentToken;
            nextToken();
            exp = new ArithmeticExpression(exp, op, parseUnary());
        }
        return exp;
    }

    private Expression parseUnary() throws XPathException {
        if (t.currentToken == Token.MINUS) {
            nextToken();
            return new ArithmeticExpression(new Literal(new Int64Value(-1)), Token.MULT, parseUnary());
        } else if (t.currentToken == Token.PLUS) {
            nextToken();
            return parseUnary();
        }
        return parseUnion();
    }

    private Expression parseUnion() throws XPathException {
        Expression exp = parsePathExpression();
        while (t.currentToken == Token.UNION) {
            nextToken();
            exp = new VennExpression(exp, Token.UNION, parsePathExpression());
        }
        return exp;
    }

    private boolean atStepStart() {
        switch (t.currentToken) {
            case Token.NAME: case Token.PREFIX: case Token.STAR: case Token.SUFFIX: case Token.NODEKIND:
            case Token.AT: case Token.AXIS: case Token.DOT: case Token.DOTDOT: case Token.FUNCTION:
            case Token.DOLLAR: case Token.LPAR: case Token.STRING_LITERAL: case Token.NUMBER:
                return true;
            default:
                return false;
        }
    }

    private Expression parsePathExpression() throws XPathException {
        if (t.currentToken == Token.SLASH) {
            nextToken();
            return atStepStart() ? new PathExpression(new RootExpression(), parseRelativePath()) : new RootExpression();
        } else if (t.currentToken == Token.SLSL) {
            nextToken();
            Expression start = new PathExpression(new RootExpression(),
                    new AxisExpression(Axis.DESCENDANT_OR_SELF, AnyNodeTest.getInstance()));
            return new PathExpression(start, parseRelativePath());
        }
        return parseRelativePath();
    }

    /** RelativePath ::= Step (("/" | "//") Step)* */
    protected Expression parseRelativePath() throws XPathException {
        Expression exp = parseStepExpression();
        while (t.currentToken == Token.SLASH || t.currentToken == Token.SLSL) {
            if (t.currentToken == Token.SLSL) {
                exp = new PathExpression(exp, new AxisExpression(Axis.DESCENDANT_OR_SELF, AnyNodeTest.getInstance()));
            }
            nextToken();
            exp = new PathExpression(exp, parseStepExpression());
        }
        return exp;
    }

    /** Step ::= axis step or primary expression, each with any predicates */
    protected Expression parseStepExpression() throws XPathException {
        Expression step;
        switch (t.currentToken) {
            case Token.DOTDOT:
                nextToken();
                // Returning here skips the predicate loop below, so ..[p] fails as an unexpected
                // token, though XPath 2.0 lets a predicate follow .. as it does any other axis
                // step.
                return new AxisExpression(Axis.PARENT, AnyNodeTest.getInstance());
            case Token.AT:
                nextToken();
                step = new AxisExpression(Axis.ATTRIBUTE, parseNodeTest(Type.ATTRIBUTE));
                break;
            case Token.AXIS:
                byte axis;
                try {
                    axis = Axis.getAxisNumber(t.currentTokenValue);
                } catch (XPathException err) {
                    grumble("Unknown axis name " + t.currentTokenValue);
                    return null;
                }
                nextToken();
                step = new AxisExpression(axis, parseNodeTest(Axis.principalNodeType[axis]));
                break;
            case Token.NODEKIND:
                byte kindAxis = "attribute".equals(t.currentTokenValue) ? Axis.ATTRIBUTE : Axis.CHILD;
                step = new AxisExpression(kindAxis, parseNodeTest(Axis.principalNodeType[kindAxis]));
                break;
            case Token.NAME: case Token.PREFIX: case Token.STAR: case Token.SUFFIX:
                step = new AxisExpression(Axis.CHILD, parseNodeTest(Type.ELEMENT));
                break;
            default:
                step = parsePrimaryExpression();
        }
        while (t.currentToken == Token.LSQB) {
            nextToken();
            Expression predicate = parseExpression();
            expect(Token.RSQB);
            step = new FilterExpression(step, predicate);
        }
        return step;
    }

    /**
     * Parse a node test (and move past it)
     * @param nodeType the principal node kind of the axis (Type.ELEMENT or Type.ATTRIBUTE)
     */
    protected NodeTest parseNodeTest(short nodeType) throws XPathException {
        NamePool pool = env.getConfiguration().getNamePool();
        String value = t.currentTokenValue;
        NodeTest test;
        switch (t.currentToken) {
            case Token.NAME:
                test = makeNameTest(nodeType, value);
                break;
            case Token.PREFIX:
                test = new NamespaceTest(pool, nodeType, resolvePrefix(value));
                break;
            case Token.SUFFIX:
                test = new LocalNameTest(pool, nodeType, value);
                break;
            case Token.STAR:
                test = NodeKindTest.makeNodeKindTest(nodeType);
                break;
            case Token.NODEKIND:
                return parseKindTest();
            default:
                grumble("Expected a node test, found " + currentTokenDisplay());
                return null;
        }
        nextToken();
        return test;
    }

    /** KindTest: node(), text(), comment(), document-node(), processing-instruction(name?), element(name?),
     * attribute(name?) */
    private NodeTest parseKindTest() throws XPathException {
        String kind = t.currentTokenValue;
        nextToken();
        NodeTest test;
        if (kind.equals("node")) {
            test = AnyNodeTest.getInstance();
        } else if (kind.equals("text")) {
            test = NodeKindTest.TEXT;
        } else if (kind.equals("comment")) {
            test = NodeKindTest.COMMENT;
        } else if (kind.equals("document-node")) {
            test = NodeKindTest.DOCUMENT;
        } else if (kind.equals("element") || kind.equals("attribute") || kind.equals("processing-instruction")) {
            short type = kind.equals("element") ? Type.ELEMENT
                    : kind.equals("attribute") ? Type.ATTRIBUTE : Type.PROCESSING_INSTRUCTION;
            if (t.currentToken == Token.RPAR || t.currentToken == Token.STAR) {
                if (t.currentToken == Token.STAR) {
                    nextToken();
                }
                test = NodeKindTest.makeNodeKindTest(type);
            } else if (t.currentToken == Token.NAME
                    || (t.currentToken == Token.STRING_LITERAL && type == Type.PROCESSING_INSTRUCTION)) {
                test = makeNameTest(type, t.currentTokenValue);
                nextToken();
            } else {
                grumble("Unexpected " + currentTokenDisplay() + " in " + kind + "() test");
                return null;
            }
        } else {
            grumble(kind + "() tests are not supported");
            return null;
        }
        // A second argument such as element(N, T), or an inner test such as
        // document-node(element()), is rejected by this expect, whereas Saxon's parser accepts
        // both.
        expect(Token.RPAR);
        return test;
    }

    /** A test for the named nodes of a kind: an unprefixed name is in no namespace */
    private NameTest makeNameTest(short nodeType, String lexical) throws XPathException {
        String[] parts = splitQName(lexical);
        // An unprefixed element name always resolves to no namespace here; Saxon's parser applies
        // the static context's default element namespace to it.
        String uri = nodeType == Type.PROCESSING_INSTRUCTION ? "" : resolvePrefix(parts[0]);
        NamePool pool = env.getConfiguration().getNamePool();
        return new NameTest(nodeType, pool.allocate(parts[0], uri, parts[1]), pool);
    }

    private String[] splitQName(String lexical) throws XPathException {
        int colon = lexical.indexOf(':');
        return colon < 0 ? new String[]{"", lexical}
                : new String[]{lexical.substring(0, colon), lexical.substring(colon + 1)};
    }

    private String resolvePrefix(String prefix) throws XPathException {
        if (prefix.length() == 0) {
            return "";
        }
        try {
            return env.getURIForPrefix(prefix);
        } catch (XPathException err) {
            throw new XPathException("Namespace prefix '" + prefix + "' has not been declared", "XPST0081", null);
        }
    }

    private Expression parsePrimaryExpression() throws XPathException {
        String value = t.currentTokenValue;
        switch (t.currentToken) {
            case Token.STRING_LITERAL:
                nextToken();
                return new Literal(new StringValue(value));
            case Token.NUMBER:
                nextToken();
                if (value.indexOf('e') >= 0 || value.indexOf('E') >= 0) {
                    return new Literal(new DoubleValue(Double.parseDouble(value)));
                } else if (value.indexOf('.') >= 0) {
                    return new Literal(new DecimalValue(new BigDecimal(value)));
                }
                try {
                    return new Literal(new Int64Value(Long.parseLong(value)));
                } catch (NumberFormatException err) {
                    // An integer literal beyond the long range becomes an xs:decimal here; in
                    // XPath and in Saxon it stays an xs:integer of arbitrary size.
                    return new Literal(new DecimalValue(new BigDecimal(value)));
                }
            case Token.DOLLAR:
                nextToken();
                if (t.currentToken != Token.NAME) {
                    grumble("Expected a variable name after '$', found " + currentTokenDisplay());
                }
                String[] parts = splitQName(t.currentTokenValue);
                Binding binding = env.bindVariable(new StructuredQName(parts[0], resolvePrefix(parts[0]), parts[1]));
                nextToken();
                return new VariableReference(binding);
            case Token.LPAR:
                nextToken();
                if (t.currentToken == Token.RPAR) {
                    nextToken();
                    return new Literal(EmptySequence.getInstance());
                }
                Expression exp = parseExpression();
                expect(Token.RPAR);
                return exp;
            case Token.DOT:
                nextToken();
                return new ContextItemExpression();
            case Token.FUNCTION:
                return parseFunctionCall();
            default:
                grumble("Unexpected token " + currentTokenDisplay() + " at start of expression");
                return null;
        }
    }

    private Expression parseFunctionCall() throws XPathException {
        String name = t.currentTokenValue;
        nextToken();
        List<Expression> args = new ArrayList<Expression>();
        if (t.currentToken != Token.RPAR) {
            while (true) {
                args.add(parseOrExpression());
                if (t.currentToken != Token.COMMA) {
                    break;
                }
                nextToken();
            }
        }
        expect(Token.RPAR);
        String[] parts = splitQName(name);
        // Unprefixed function names always go to the fn namespace here; Saxon uses the static
        // context's default function namespace instead.
        String uri = parts[0].length() == 0 ? FN_NAMESPACE : resolvePrefix(parts[0]);
        FunctionLibrary lib = env.getFunctionLibrary();
        Expression call = lib == null ? null : lib.bind(uri, parts[1], args.toArray(new Expression[args.size()]), env);
        if (call == null) {
            throw new XPathException("Cannot find a function named " + name + "() with " + args.size()
                    + " argument(s)", "XPST0017", null);
        }
        return call;
    }
}
