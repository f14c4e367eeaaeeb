package net.sf.saxon.event;

/**
 * Stand-in for the engine class net.sf.saxon.event.CommentStripper: removes comments and processing instructions.
 */
public class CommentStripper extends ProxyReceiver {

    /**
     * Text on both sides of a dropped comment reaches the next receiver as separate events here,
     * whereas Saxon's CommentStripper buffers it and merges it into one.
     */
    public void comment(CharSequence content, int locationId, int properties) {
    }

    public void processingInstruction(String name, CharSequence data, int locationId, int properties) {
    }
}
