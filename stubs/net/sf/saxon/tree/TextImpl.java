package net.sf.saxon.tree;

/**
 * Stand-in for the engine's linked-tree leaf nodes (net.sf.saxon.tree.TextImpl and its comment and processing
 * instruction siblings): a node whose value is its content.
 */
public class TextImpl extends NodeImpl {

    /**
     * In this stub, text, comment and processing-instruction nodes share this one class, so only
     * kind tells them apart. The engine uses separate classes such as CommentImpl and
     * ProcInstImpl.
     */
    private final int kind;
    private final int nameCode;
    String content;

    /** kind is Type.TEXT, COMMENT or PROCESSING_INSTRUCTION; nameCode is the PI target's name code, else -1. */
    public TextImpl(int kind, int nameCode, String content) {
        this.kind = kind;
        this.nameCode = nameCode;
        this.content = content;
    }

    public int getNodeKind() {
        return kind;
    }

    public int getNameCode() {
        return nameCode;
    }

    public String getStringValue() {
        return content;
    }
}
