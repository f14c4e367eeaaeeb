package net.sf.saxon.expr;

import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.expr.Tokenizer: splits an XPath expression into tokens (codes from
 * Token). Whether "*" and operator words such as "div" are operators or names depends on the preceding token.
 */
public class Tokenizer {

    /**
     * Only these words become operators here, and any other word after an operand reads as NAME;
     * Saxon's tokenizer also takes words such as "to", "intersect", "except", "is", "instance of"
     * and "cast as" as operators in that position.
     */
    private static final String[] OPERATOR_WORDS = {"and", "or", "div", "idiv", "mod", "eq", "ne", "lt", "gt", "le",
            "ge", "union"};
    private static final int[] OPERATOR_CODES = {Token.AND, Token.OR, Token.DIV, Token.IDIV, Token.MOD, Token.FEQ,
            Token.FNE, Token.FLT, Token.FGT, Token.FLE, Token.FGE, Token.UNION};
    private static final String KIND_TESTS = " node text comment processing-instruction element attribute document-node"
            + " schema-element schema-attribute ";

    /** The current token's code */
    public int currentToken = Token.EOF;
    /** The text of a name, literal or number token */
    public String currentTokenValue;
    /** Offset of the current token in the input */
    public int currentTokenStartOffset;
    /** The expression being tokenized */
    public String input;
    private int inputOffset;
    private int inputLength;

    /**
     * Start tokenizing and read the first token.
     * @param end the offset at which to stop, -1 for the end of the string
     */
    public void tokenize(String input, int start, int end, int lineNumber) throws XPathException {
        // The lineNumber argument is never read, and errors from this stub carry no location;
        // Saxon's Tokenizer keeps a line number for its error messages.
        this.input = input;
        this.inputOffset = start;
        this.inputLength = end < 0 ? input.length() : end;
        currentToken = Token.EOF;
        next();
    }

    private boolean operatorExpected(int preceding) {
        switch (preceding) {
            case Token.NAME: case Token.STRING_LITERAL: case Token.NUMBER: case Token.RPAR: case Token.RSQB:
            case Token.DOT: case Token.DOTDOT: case Token.STAR: case Token.PREFIX: case Token.SUFFIX:
                return true;
            default:
                return false;
        }
    }

    private char peek(int offset) {
        return inputOffset + offset < inputLength ? input.charAt(inputOffset + offset) : 0;
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_' || c > 0x7f && Character.isJavaIdentifierStart(c);
    }

    private static boolean isNameChar(char c) {
        return isNameStart(c) || Character.isDigit(c) || c == '.' || c == '-' || c == 0xb7 || c > 0x7f
                && Character.isJavaIdentifierPart(c);
    }

    private XPathException error(String message) {
        return new XPathException(message, "XPST0003", null);
    }

    private void skipSpaceAndComments() throws XPathException {
        while (inputOffset < inputLength) {
            char c = input.charAt(inputOffset);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                inputOffset++;
            } else if (c == '(' && peek(1) == ':') {
                int depth = 0;
                do {   // comments nest
                    if (inputOffset + 1 >= inputLength) {
                        throw error("Unclosed XPath comment");
                    }
                    String two = input.substring(inputOffset, inputOffset + 2);
                    depth += two.equals("(:") ? 1 : two.equals(":)") ? -1 : 0;
                    inputOffset += two.equals("(:") || two.equals(":)") ? 2 : 1;
                } while (depth > 0);
            } else {
                return;
            }
        }
    }

    private String readNCName() {
        int start = inputOffset;
        while (inputOffset < inputLength && isNameChar(input.charAt(inputOffset))) {
            inputOffset++;
        }
        return input.substring(start, inputOffset);
    }

    /** Read the next token */
    public void next() throws XPathException {
        int preceding = currentToken;
        currentTokenValue = null;
        skipSpaceAndComments();
        currentTokenStartOffset = inputOffset;
        if (inputOffset >= inputLength) {
            currentToken = Token.EOF;
            return;
        }
        char c = input.charAt(inputOffset++);
        switch (c) {
            case '/':
                if (peek(0) == '/') {
                    inputOffset++;
                    currentToken = Token.SLSL;
                } else {
                    currentToken = Token.SLASH;
                }
                return;
            case '@': currentToken = Token.AT; return;
            case '[': currentToken = Token.LSQB; return;
            case ']': currentToken = Token.RSQB; return;
            case '(': currentToken = Token.LPAR; return;
            case ')': currentToken = Token.RPAR; return;
            case ',': currentToken = Token.COMMA; return;
            case '|': currentToken = Token.UNION; return;
            case '$': currentToken = Token.DOLLAR; return;
            case '+': currentToken = Token.PLUS; return;
            case '-': currentToken = Token.MINUS; return;
            case '=': currentToken = Token.EQUALS; return;
            case '!':
                if (peek(0) != '=') {
                    throw error("'!' must be followed by '='");
                }
                inputOffset++;
                currentToken = Token.NE;
                return;
            // A doubled "<<" or ">>" comes out here as two separate LT or GT tokens, whereas
            // Saxon's tokenizer reads each as one node-order operator.
            case '<':
            case '>':
                if (peek(0) == '=') {
                    inputOffset++;
                    currentToken = c == '<' ? Token.LE : Token.GE;
                } else {
                    currentToken = c == '<' ? Token.LT : Token.GT;
                }
                return;
            case '*':
                if (operatorExpected(preceding)) {
                    currentToken = Token.MULT;
                } else if (peek(0) == ':' && isNameStart(peek(1))) {
                    inputOffset++;
                    currentTokenValue = readNCName();
                    currentToken = Token.SUFFIX;
                } else {
                    currentToken = Token.STAR;
                }
                return;
            case '.':
                if (peek(0) == '.') {
                    inputOffset++;
                    currentToken = Token.DOTDOT;
                    return;
                } else if (!Character.isDigit(peek(0))) {
                    currentToken = Token.DOT;
                    return;
                }
                readNumber();
                return;
            case '"':
            case '\'':
                readString(c);
                return;
            default:
                if (Character.isDigit(c)) {
                    readNumber();
                } else if (isNameStart(c)) {
                    inputOffset--;
                    readName(preceding);
                } else {
                    // Characters that Saxon's tokenizer accepts but this stub has no case for,
                    // such as the occurrence indicator "?", end here with XPST0003.
                    throw error("Unexpected character '" + c + "' in expression");
                }
        }
    }

    private void readNumber() throws XPathException {
        int start = currentTokenStartOffset;
        inputOffset = start;
        while (Character.isDigit(peek(0))) {
            inputOffset++;
        }
        if (peek(0) == '.') {
            inputOffset++;
            while (Character.isDigit(peek(0))) {
                inputOffset++;
            }
        }
        if (peek(0) == 'e' || peek(0) == 'E') {
            inputOffset++;
            if (peek(0) == '+' || peek(0) == '-') {
                inputOffset++;
            }
            if (!Character.isDigit(peek(0))) {
                throw error("Invalid exponent in numeric literal");
            }
            while (Character.isDigit(peek(0))) {
                inputOffset++;
            }
        }
        if (isNameStart(peek(0))) {
            throw error("A numeric literal must not be followed by a name");
        }
        currentTokenValue = input.substring(start, inputOffset);
        currentToken = Token.NUMBER;
    }

    private void readString(char quote) throws XPathException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (inputOffset >= inputLength) {
                throw error("Unmatched quote in expression");
            }
            char c = input.charAt(inputOffset++);
            if (c == quote) {
                if (peek(0) != quote) {
                    break;
                }
                inputOffset++;
            }
            sb.append(c);
        }
        currentTokenValue = sb.toString();
        currentToken = Token.STRING_LITERAL;
    }

    private void readName(int preceding) throws XPathException {
        String name = readNCName();
        if (operatorExpected(preceding)) {
            for (int i = 0; i < OPERATOR_WORDS.length; i++) {
                if (OPERATOR_WORDS[i].equals(name)) {
                    currentToken = OPERATOR_CODES[i];
                    return;
                }
            }
        }
        if (peek(0) == ':' && peek(1) == '*') {
            inputOffset += 2;
            currentTokenValue = name;
            currentToken = Token.PREFIX;
            return;
        }
        if (peek(0) == ':' && isNameStart(peek(1))) {
            inputOffset++;
            name = name + ':' + readNCName();
        }
        currentTokenValue = name;
        int afterName = inputOffset;
        skipSpaceAndComments();
        if (peek(0) == ':' && peek(1) == ':' && name.indexOf(':') < 0) {
            inputOffset += 2;
            currentToken = Token.AXIS;
        } else if (peek(0) == '(') {
            inputOffset++;
            currentToken = KIND_TESTS.contains(" " + name + " ") ? Token.NODEKIND : Token.FUNCTION;
        } else {
            inputOffset = afterName;
            currentToken = Token.NAME;
        }
    }
}
