package net.sf.saxon;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.XMLReader;

/**
 * Stand-in for the engine class net.sf.saxon.AugmentedSource: a Source with processing options (validation mode,
 * the XML parser to use).
 */
public class AugmentedSource implements Source {

    private final Source source;
    private int schemaValidationMode;
    private XMLReader parser;

    private AugmentedSource(Source source) {
        this.source = source;
    }

    /** Wrap a Source (an AugmentedSource is returned as it is). */
    public static AugmentedSource makeAugmentedSource(Source source) {
        return source instanceof AugmentedSource ? (AugmentedSource)source : new AugmentedSource(source);
    }

    public Source getContainedSource() {
        return source;
    }

    /** 1 strict, 2 lax, 3 preserve, 4 strip; 0 means the configuration's default. */
    public void setSchemaValidationMode(int mode) {
        schemaValidationMode = mode;
    }

    public int getSchemaValidationMode() {
        return schemaValidationMode;
    }

    public void setXMLReader(XMLReader parser) {
        this.parser = parser;
    }

    public XMLReader getXMLReader() {
        return parser;
    }

    /** Whether the caller should close() the source after use: never asked for here. */
    public boolean isPleaseCloseAfterUse() {
        // Fixed at false in this stub. Saxon's AugmentedSource keeps a flag that
        // setPleaseCloseAfterUse can set.
        return false;
    }

    /** Close the contained stream source's input stream or reader. */
    public void close() {
        if (source instanceof StreamSource) {
            try {
                InputStream in = ((StreamSource)source).getInputStream();
                Reader reader = ((StreamSource)source).getReader();
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // nothing more can be done
            }
        }
    }

    public void setSystemId(String systemId) {
        source.setSystemId(systemId);
    }

    public String getSystemId() {
        return source.getSystemId();
    }
}
