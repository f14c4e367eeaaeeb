package net.sf.saxon;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SerializerFactory;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Name10Checker;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.TreeBuilder;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;

import org.xml.sax.XMLReader;

/**
 * Stand-in for the engine class net.sf.saxon.Configuration: the shared settings and services of the engine (name
 * pool, error listener, type hierarchy, parsers, document building). This base class is not schema-aware; a
 * schema-aware subclass overrides the declaration lookups and getDocumentValidator.
 */
public class Configuration {

    public static final int XSLT = 50;
    public static final int XQUERY = 51;

    private static final Platform PLATFORM = new Platform();

    private final NamePool namePool = new NamePool();
    private final TypeHierarchy typeHierarchy = new TypeHierarchy(this);
    private final SerializerFactory serializerFactory = new SerializerFactory();
    private ErrorListener errorListener = new StandardErrorListener();
    private int schemaValidationMode = 3;
    private XMLReader styleParser;

    public static Platform getPlatform() {
        return PLATFORM;
    }

    public NamePool getNamePool() {
        return namePool;
    }

    public NameChecker getNameChecker() {
        // Always the XML 1.0 checker in this stub. Saxon's Configuration returns the XML 1.1
        // checker when its XML version is set to 1.1.
        return Name10Checker.getInstance();
    }

    public TypeHierarchy getTypeHierarchy() {
        return typeHierarchy;
    }

    /** A dynamic context for conversions done outside any evaluation. */
    public XPathContext getConversionContext() {
        return new XPathContext(new Controller(this));
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public PipelineConfiguration makePipelineConfiguration() {
        PipelineConfiguration pipe = new PipelineConfiguration();
        pipe.setConfiguration(this);
        pipe.setErrorListener(errorListener);
        return pipe;
    }

    public SerializerFactory getSerializerFactory() {
        return serializerFactory;
    }

    /** Whether this configuration is schema-aware for the language (50 XSLT, 51 XQuery, 52 schema use). */
    public boolean isSchemaAware(int language) {
        return false;
    }

    /** The type with this fingerprint: here only the built-in types. */
    public SchemaType getSchemaType(int fingerprint) {
        return BuiltInType.getSchemaType(fingerprint);
    }

    /** The global element declaration with this fingerprint; null when not schema-aware. */
    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return null;
    }

    /** The global attribute declaration with this fingerprint; null when not schema-aware. */
    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return null;
    }

    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
        derived.checkTypeDerivationIsOK(base, block);
    }

    /** Mark a namespace as one whose schema components may no longer change; nothing to record here. */
    public void sealNamespace(String namespace) {
    }

    /** Validation mode for documents built or sent: 1 strict, 2 lax, 3 preserve, 4 strip. */
    public void setSchemaValidationMode(int mode) {
        schemaValidationMode = mode;
    }

    public int getSchemaValidationMode() {
        return schemaValidationMode;
    }

    /**
     * Hook for a schema-aware subclass: the receiver that a document's events go to when it is validated in the
     * given mode (1 strict, 2 lax). Called by Sender; this class returns the receiver unchanged.
     */
    public Receiver getDocumentValidator(Receiver receiver, String systemId, int validationMode,
                                        PipelineConfiguration pipe) {
        return receiver;
    }

    /** Whether validation errors in final output are only warnings: no here. */
    public boolean isValidationWarnings() {
        // Fixed at false here, while Saxon's Configuration returns whatever setValidationWarnings
        // stored.
        return false;
    }

    /** Whitespace stripping: 1 = ignorable whitespace (0 none, 2 all). */
    public int getStripsWhiteSpace() {
        // Fixed at 1 in this stub, while Saxon's Configuration returns a setting that
        // setStripsWhiteSpace can change.
        return 1;
    }

    /** Whether timing statistics are wanted: no here. */
    public boolean isTiming() {
        return false;
    }

    /** A parser for stylesheet and schema documents; hand it back with reuseStyleParser. */
    public synchronized XMLReader getStyleParser() throws XPathException {
        XMLReader parser = styleParser;
        styleParser = null;
        return parser != null ? parser : Sender.makeParser();
    }

    public synchronized void reuseStyleParser(XMLReader parser) {
        styleParser = parser;
    }

    /** Build a linked tree (with line numbers) from the source, validating it if the validation mode says so. */
    public DocumentInfo buildDocument(Source source) throws XPathException {
        // This stub always builds a linked tree with line numbers. Saxon's Configuration builds a
        // tiny tree by default and numbers lines only when line numbering is enabled.
        PipelineConfiguration pipe = makePipelineConfiguration();
        TreeBuilder builder = new TreeBuilder();
        builder.setPipelineConfiguration(pipe);
        builder.setSystemId(source.getSystemId());
        builder.setLineNumbering(true);
        new Sender(pipe).send(source, builder);
        return (DocumentInfo)builder.getCurrentRoot();
    }
}
