package net.sf.saxon.event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * Stand-in for the engine class net.sf.saxon.event.XMLEmitter: writes Receiver events as XML text to a
 * StreamResult (writer, output stream or file named by the system id). With indent=yes, whitespace-only text is
 * left out and elements without text content are indented by three spaces a level.
 */
public class XMLEmitter extends SequenceReceiver {

    private final StreamResult result;
    private final boolean indent;
    private final boolean omitDeclaration;
    private final String encoding;
    private final CharsetEncoder encoder;
    private Writer writer;
    private boolean ownWriter;
    private boolean openStartTag;
    private boolean started;
    private final List<String> names = new ArrayList<String>();
    /** Per open element: whether it holds text (then its content is not indented). */
    private final List<Boolean> mixed = new ArrayList<Boolean>();

    /**
     * Only indent, omit-xml-declaration and encoding are read. Other serialization properties,
     * such as doctype-system, standalone or cdata-section-elements, are ignored here, whereas
     * Saxon's serializer applies them.
     */
    public XMLEmitter(StreamResult result, Properties props) throws XPathException {
        this.result = result;
        indent = "yes".equals(props.getProperty("indent"));
        omitDeclaration = "yes".equals(props.getProperty("omit-xml-declaration"));
        encoding = props.getProperty("encoding", "UTF-8");
        try {
            encoder = Charset.forName(encoding).newEncoder();
        } catch (IllegalArgumentException e) {
            throw new XPathException(e);
        }
    }

    private void write(String s) throws XPathException {
        try {
            if (writer == null) {
                writer = result.getWriter();
                if (writer == null) {
                    OutputStream out = result.getOutputStream();
                    if (out == null) {
                        String id = result.getSystemId();
                        out = new FileOutputStream(id.startsWith("file:") ? new File(new URI(id)) : new File(id));
                        ownWriter = true;
                    }
                    writer = new OutputStreamWriter(out, encoding);
                }
            }
            if (!started) {
                started = true;
                if (!omitDeclaration) {
                    writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
                    if (indent) {
                        writer.write('\n');
                    }
                }
            }
            writer.write(s);
        } catch (IOException | URISyntaxException e) {
            throw new XPathException(e);
        }
    }

    private void closeStartTag() throws XPathException {
        if (openStartTag) {
            write(">");
            openStartTag = false;
        }
    }

    private boolean parentMixed() {
        return !mixed.isEmpty() && mixed.get(mixed.size() - 1);
    }

    /** With indent=yes, start a new line indented for the given depth. */
    private void indentTo(int depth) throws XPathException {
        if (indent) {
            StringBuilder sb = new StringBuilder("\n");
            for (int i = 0; i < depth; i++) {
                sb.append("   ");
            }
            write(sb.toString());
        }
    }

    private void newLine() throws XPathException {
        if (!parentMixed() && (started || !names.isEmpty())) {
            indentTo(names.size());
        }
    }

    private void markMixed() {
        if (!mixed.isEmpty()) {
            mixed.set(mixed.size() - 1, Boolean.TRUE);
        }
    }

    /** Escapes the markup characters, and as a character reference each character the encoding cannot hold. */
    private String escape(CharSequence cs, boolean attribute) {
        StringBuilder sb = new StringBuilder(cs.length());
        for (int i = 0; i < cs.length(); i++) {
            char c = cs.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                case '\n': sb.append(attribute ? "&#xA;" : "\n"); break;
                case '\t': sb.append(attribute ? "&#x9;" : "\t"); break;
                case '\r': sb.append("&#xD;"); break;
                default:
                    int cp = Character.codePointAt(cs, i);
                    String ch = new String(Character.toChars(cp));
                    sb.append(encoder.canEncode(ch) ? ch : "&#x" + Integer.toHexString(cp).toUpperCase() + ";");
                    i += ch.length() - 1;
            }
        }
        return sb.toString();
    }

    public void startDocument(int properties) {
    }

    public void endDocument() {
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        closeStartTag();
        newLine();
        String name = getNamePool().getDisplayName(nameCode);
        write("<" + name);
        names.add(name);
        mixed.add(Boolean.FALSE);
        openStartTag = true;
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        NamePool pool = getNamePool();
        String prefix = pool.getPrefixFromNamespaceCode(namespaceCode);
        write(" xmlns" + (prefix.length() == 0 ? "" : ":" + prefix) + "=\""
                + escape(pool.getURIFromNamespaceCode(namespaceCode), true) + "\"");
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        write(" " + getNamePool().getDisplayName(nameCode) + "=\"" + escape(value, true) + "\"");
    }

    public void startContent() {
    }

    public void endElement() throws XPathException {
        String name = names.remove(names.size() - 1);
        boolean wasMixed = mixed.remove(mixed.size() - 1);
        if (openStartTag) {
            write("/>");
            openStartTag = false;
        } else {
            if (!wasMixed) {
                indentTo(names.size());
            }
            write("</" + name + ">");
        }
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (chars.length() > 0 && !(indent && Whitespace.isWhite(chars))) {
            closeStartTag();
            markMixed();
            write(escape(chars, false));
        }
    }

    public void processingInstruction(String name, CharSequence data, int locationId, int properties)
            throws XPathException {
        closeStartTag();
        newLine();
        write("<?" + name + (data.length() == 0 ? "" : " " + data) + "?>");
    }

    public void comment(CharSequence content, int locationId, int properties) throws XPathException {
        closeStartTag();
        newLine();
        write("<!--" + content + "-->");
    }

    public void close() throws XPathException {
        write("");   // an empty document is written too
        try {
            if (indent || !omitDeclaration) {
                writer.write('\n');
            }
            if (ownWriter) {
                writer.close();
            } else {
                writer.flush();
            }
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }
}
