package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import javax.xml.transform.Source;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.Configuration;
import net.sf.saxon.event.CommentStripper;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Stripper;
import net.sf.saxon.om.AllElementStripper;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.DocumentImpl;
import net.sf.saxon.tree.TreeBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
* This class controls the reading of a schema document or a schema module. It may be used
* either to read a schema document (specified by URL) that appears in an xsi:schemaLocation
* hint, or to read a schema module (specified by a Source object) that appears in an import
* schema declaration in the query prolog, or in an xsl:import-schema declaration in a
* stylesheet.
*/

public abstract class SchemaReader {

    /**
     * The class is abstract and has a private constructor, so it only serves its static methods.
     */
    private SchemaReader() {};   // no instances

    /**
     * Find the Source corresponding to a schema document or module
     * @param baseURI The base URI to be used for resolving schemaLocations
     * @param schemaLocation The URI held in the xsi:schemaLocation attribute
     * @param pipe The pipeline configuration
     * @param targetNamespace The namespace of the schema module
     * @return a Source representing the location whose relative URI is the schemaLocation,
     * or null if not found.
     */

    public static Source getSource(String baseURI, String schemaLocation, PipelineConfiguration pipe, String targetNamespace)
    throws SchemaException {
        try {
            // The resolver takes an array of locations, so the single location is wrapped in a
            // one-element array.
            String relative[] = new String[1];
            relative[0] = schemaLocation;
            Source[] s = pipe.getSchemaURIResolver().resolve(targetNamespace, baseURI, relative);
            // An empty result means the location could not be found, and the caller gets null.
            // More than one result is rejected with an unchecked exception, not a SchemaException.
            if (s.length==0) {
                return null;
            } else if (s.length==1) {
                return s[0];
            } else {
                throw new UnsupportedOperationException(
                        "SchemaURIResolver is currently restricted to return one source for each schemaLocation");
            }
        } catch (XPathException e) {
            // Resolver failures are rethrown as SchemaException so callers deal with a single
            // checked exception type.
            throw new SchemaException(e);
        }
    }

    /**
     * Find the Sources corresponding to the modules identified by a set of xsi:schemaLocation entries
     * @param baseURI The base URI to be used for resolving schemaLocations
     * @param schemaLocations The URIs held in the xsi:schemaLocation attribute
     * @param pipe The pipeline configuration
     * @param targetNamespace The namespace of the schema module
     * @return the Sources representing the locations whose relative URIs are the schemaLocations
     */

    public static Source[] getSources(String baseURI, String[] schemaLocations, PipelineConfiguration pipe, String targetNamespace)
    throws SchemaException {
        try {
            return pipe.getSchemaURIResolver().resolve(targetNamespace, baseURI, schemaLocations);
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
    }

    /**
     * Read a schema document or module.
     * @param source The Source of the schema document or module
     * @param compiler The Schema Compiler
     * @param pipe The Pipeline Configuration
     * @param referrer The schema document that makes the reference
     * @return the schema document that was read
     */
    public static SchemaDocument read(   Source source,
                                         SchemaCompiler compiler,
                                         PipelineConfiguration pipe,
                                         SchemaElement referrer)
    throws SchemaException {
        boolean timing = pipe.getConfiguration().isTiming();
        if (timing) {
            System.err.println("Loading schema document " + source.getSystemId());
        }

        // processModule already throws if the document has no element, so the first element child
        // fetched below is never null.
        SchemaDocument module = processModule(source, compiler, pipe, referrer);

        AxisIterator iter = module.getDocument().iterateAxis(Axis.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT));
        NodeInfo root = (NodeInfo)iter.next();
        // The factory creates an XSDSchema only for the fingerprint it handles that way, so this
        // test also checks the name of the outermost element.
        if (!(root instanceof XSDSchema)) {
            throw new SchemaException("Outermost element of schema document must be xs:schema");
        }
        // The compiler's pipeline and the document being read are set before attribute processing
        // and subtree validation run.
        compiler.setPipelineConfiguration(pipe);
        compiler.setBeingRead(source.getSystemId());
        ((XSDSchema)root).processAllAttributes();
        ((XSDSchema)root).validateSubtree(compiler);
        // The document is marked as read before the error count is checked, so it stays marked
        // even when the exception below is thrown.
        compiler.markAsRead(source.getSystemId(), (XSDSchema)root);

        int errors = ((XSDSchema)root).getErrorCount();
        if (errors > 0) {
            // For example, 1 error gives "One error was found while processing the schema" and 3
            // give "3 errors were found while processing the schema".
            String e = errors==1 ? "One error was"
                                 : errors + " errors were";
            throw new SchemaException(e + " found while processing the schema");
        }
        if (timing) {
            System.err.println("Finished loading schema document " + source.getSystemId());
        }
        return module;
    }

    /**
     * Process a schema module, i.e. a schema document (a Source) that is not yet present in the PreparedSchema,
     * and build the Tree representation.
     * @param source The Source of the schema document
     * @param compiler The Schema Compiler
     * @param pipe The Pipeline Configuration
     * @param referrer The schema document that makes the reference
     * @return a SchemaDocument representing the schema document's tree.
     */

    private static SchemaDocument processModule(
                            Source source,
                            SchemaCompiler compiler,
                            PipelineConfiguration pipe,
                            SchemaElement referrer)
    throws SchemaException {

        Stripper stripper;

        // Events run from the input through an optional LocationCopier, then CommentStripper, then
        // this stripper, and finally the TreeBuilder. Comments and stripped text therefore never
        // reach the factory.
        stripper = new AllElementStripper();

        SchemaNodeFactory nodeFactory = new SchemaNodeFactory(compiler, pipe, referrer);

        TreeBuilder schemaBuilder = new TreeBuilder();
        schemaBuilder.setPipelineConfiguration(pipe);
        schemaBuilder.setSystemId(source.getSystemId());
        schemaBuilder.setNodeFactory(nodeFactory);
        // Line numbering must be on so that makeElementNode receives line numbers from the
        // locator.
        schemaBuilder.setLineNumbering(true);

        stripper.setUnderlyingReceiver(schemaBuilder);
        CommentStripper commentStripper = new CommentStripper();
        commentStripper.setUnderlyingReceiver(stripper);
        Receiver out = commentStripper;

        if (source instanceof NodeInfo) {
            // if we've got a node, then its baseURI property will have the correct base URI
            String base = ((NodeInfo)source).getBaseURI();

            // For a node source, the node's base URI takes precedence over the source's system id
            // when the two differ.
            if (base != null && !base.equals(source.getSystemId())) {
                schemaBuilder.setSystemId(base);
            }
        }

        if (source instanceof NodeInfo) {   // we're processing an inline schema document
              LocationCopier copier = new LocationCopier(out);
              // This changes the shared pipeline configuration, so the caller's pipe keeps the
              // copier as its location provider afterwards. The builder is given the pipe again so
              // it picks up the copier.
              pipe.setLocationProvider(copier);
              schemaBuilder.setPipelineConfiguration(pipe);
              out = copier;
        }

        Configuration config = pipe.getConfiguration();
        Source input = AugmentedSource.makeAugmentedSource(source);
        DocumentImpl doc;
        try {
            Sender sender = new Sender(pipe);
            ((AugmentedSource)input).setSchemaValidationMode(3);
            if (Configuration.getPlatform().isJava()) {
                // A parser already supplied on the source is used unchanged. Otherwise a style
                // parser is borrowed and handed back after sending.
                if (((AugmentedSource)input).getXMLReader() == null) {
                    XMLReader parser = config.getStyleParser();
                    ((AugmentedSource)input).setXMLReader(parser);
                    sender.send(input, out);
                    config.reuseStyleParser(parser);
                } else {
                    sender.send(input, out);
                }
            } else {
                sender.send(input, out);
            }
            doc = (DocumentImpl)schemaBuilder.getCurrentRoot();
        } catch (XPathException err) {
            // try to unwind the exception to find the underlying cause
            Throwable cause = err.getException();
            if (cause != null) {
                if (cause instanceof SAXParseException) {
                    // A SchemaException wrapped inside a SAXParseException is rethrown as is, so
                    // its message reaches the caller without further wrapping.
                    SAXParseException spe = (SAXParseException)cause;
                    cause = spe.getException();
                    if (cause != null) {
                        if (cause instanceof SchemaException) {
                            throw (SchemaException)cause;
                        } else {
                            if (cause instanceof RuntimeException) {
                                cause.printStackTrace();
                            }
                            throw new SchemaException(cause);
                        }
                    } else {
                        throw new SchemaException("Failed to parse schema document");
                    }
                } else if (cause instanceof SchemaException) {
                    throw (SchemaException)cause;
                } else {
                    throw new SchemaException(cause);
                }
            } else {
                throw new SchemaException(err);
            }
        } finally {
            // Runs on both success and failure, closing the input only when it asks to be closed
            // after use.
            if (((AugmentedSource)input).isPleaseCloseAfterUse()) {
                ((AugmentedSource)input).close();
            }
        }

        // Catches input that produced a document node with no element.
        if (doc.getDocumentElement() == null) {
            throw new SchemaException("Schema document is empty or absent");
        }
        return new SchemaDocument(doc);
    }

}
