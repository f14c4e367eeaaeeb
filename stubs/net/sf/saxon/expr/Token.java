package net.sf.saxon.expr;

/**
 * Stand-in for the engine class net.sf.saxon.expr.Token: the token codes of the XPath tokenizer, which also serve
 * as operator codes in expressions.
 */
public abstract class Token {

    public static final int EOF = 0;
    public static final int UNION = 1;
    public static final int SLASH = 2;
    public static final int AT = 3;
    public static final int LSQB = 4;
    public static final int LPAR = 5;
    public static final int EQUALS = 6;
    public static final int COMMA = 7;
    public static final int SLSL = 8;
    public static final int OR = 9;
    public static final int AND = 10;
    public static final int GT = 11;
    public static final int LT = 12;
    public static final int GE = 13;
    public static final int LE = 14;
    public static final int PLUS = 15;
    public static final int MINUS = 16;
    public static final int MULT = 17;
    public static final int DIV = 18;
    public static final int MOD = 19;
    public static final int DOLLAR = 21;
    public static final int NE = 22;
    public static final int IDIV = 23;
    /** A function name followed by "(" */
    public static final int FUNCTION = 34;
    /** An axis name followed by "::" */
    public static final int AXIS = 35;
    /** Value comparison operators eq, ne, gt, lt, ge, le */
    public static final int FEQ = 44;
    public static final int FNE = 45;
    public static final int FGT = 46;
    public static final int FLT = 47;
    public static final int FGE = 48;
    public static final int FLE = 49;
    /** A QName: the start of a name test */
    public static final int NAME = 101;
    public static final int STRING_LITERAL = 102;
    public static final int RSQB = 103;
    public static final int RPAR = 104;
    public static final int DOT = 105;
    public static final int DOTDOT = 106;
    /** "prefix:*": the start of a name test */
    public static final int PREFIX = 107;
    /** "*" where an operand is expected: the start of a name test */
    public static final int STAR = 108;
    /** "*:local" */
    public static final int SUFFIX = 109;
    public static final int NUMBER = 110;
    /** A kind test name followed by "(", such as "node(" */
    public static final int NODEKIND = 111;

    /** Display form of each token */
    public static final String[] tokens = new String[112];

    static {
        String[] pairs = {"0", "<eof>", "1", "|", "2", "/", "3", "@", "4", "[", "5", "(", "6", "=", "7", ",",
                "8", "//", "9", "or", "10", "and", "11", ">", "12", "<", "13", ">=", "14", "<=", "15", "+",
                "16", "-", "17", "*", "18", "div", "19", "mod", "21", "$", "22", "!=", "23", "idiv",
                "34", "<function>(", "35", "<axis>::", "44", "eq", "45", "ne", "46", "gt", "47", "lt",
                "48", "ge", "49", "le", "101", "<name>", "102", "<string-literal>", "103", "]",
                "104", ")", "105", ".", "106", "..", "107", "<prefix:*>", "108", "*", "109", "<*:local-name>",
                "110", "<numeric-literal>", "111", "<node-type>()"};
        for (int i = 0; i < pairs.length; i += 2) {
            tokens[Integer.parseInt(pairs[i])] = pairs[i + 1];
        }
    }

    /**
     * @return the operator that gives the same result with the operands swapped (a &lt; b is b &gt; a)
     */
    public static int inverse(int operator) {
        switch (operator) {
            case LT: return GT;
            case GT: return LT;
            case LE: return GE;
            case GE: return LE;
            case FLT: return FGT;
            case FGT: return FLT;
            case FLE: return FGE;
            case FGE: return FLE;
            default: return operator;
        }
    }

    private Token() {
    }
}
