/*
 * Keeps compiled schemas keyed by target namespace, with the empty string standing for none, plus
 * a merged super schema that answers element, attribute and type lookups. Every change through
 * addSchema or removeSchema rebuilds the super schema from all real schemas and skips
 * SurrogateSchema placeholders. A sealed namespace refuses a new schema that would replace its
 * current one. Documents in strict or lax mode pass through a ValidationStack, and each pipeline
 * made here resolves schema locations with the resolver below.
 */
package com.welromex.validate;

import com.welromex.schema.PreparedSchema;
import com.welromex.sdoc.XMLNamespaceSchema;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaURIResolver;

/**
 * A Configuration that holds compiled schemas, one per target namespace, and validates the documents it builds
 * against them when a schema validation mode is set.
 */
public class SchemaAwareConfiguration extends Configuration {

    /**
     * Maps a namespace string to a PreparedSchema or a SurrogateSchema.
     */
    private final Map schemas = new HashMap(10);
    private PreparedSchema superSchema;
    /**
     * The null namespace is stored as the empty string.
     */
    private final Set sealedNamespaces = new HashSet(10);
    private final int[] occurrenceLimits = {100, 250};

    /**
     * Resolves each location against the base URI (the current directory when there is none); a space,
     * which xs:anyURI allows, is escaped
     */
    private final SchemaURIResolver schemaURIResolver = new SchemaURIResolver() {
        public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
            Source[] sources = new Source[locations.length];
            try {
                URI base = baseURI == null ? new File("").getAbsoluteFile().toURI() : new URI(baseURI);
                for (int i = 0; i < locations.length; i++) {
                    // For a base of file:/a/b/main.xsd and the location "types dir/t.xsd", this
                    // gives file:/a/b/types%20dir/t.xsd.
                    sources[i] = new StreamSource(base.resolve(locations[i].replace(" ", "%20")).toString());
                }
            } catch (Exception e) {
                // A single malformed base or location fails the whole call, and no partial array
                // is returned.
                throw new XPathException("Cannot resolve schema location: " + e.getMessage());
            }
            return sources;
        }
    };

    /**
     * A placeholder for the schema of a namespace while a document for that namespace is being read
     */
    public static class SurrogateSchema extends PreparedSchema {
        public SurrogateSchema(SchemaAwareConfiguration config) {
            super(config);
        }
    }

    /**
     * Create a configuration that knows the schema for the xml: namespace
     */
    public SchemaAwareConfiguration() {
        // Gives getSuperSchema a value until addSchema rebuilds it.
        superSchema = new PreparedSchema(this);
        try {
            addSchema(XMLNamespaceSchema.buildSchema(this));
        } catch (SchemaException e) {
            // If the schema for the xml: namespace cannot be built, construction fails.
            throw new IllegalStateException(e);
        }
    }

    public boolean isSchemaAware(int language) {
        // Returns true for every language value.
        return true;
    }

    /**
     * Register a compiled schema; a schema already held for its target namespace gains its components instead
     * @throws SchemaException if the namespace is sealed
     */
    public void addSchema(PreparedSchema schema) throws SchemaException {
        String ns = schema.getTargetNamespace() == null ? "" : schema.getTargetNamespace();
        Object old = schemas.get(ns);
        // Replacement is refused only when a different, real schema is held and the namespace is
        // sealed. A surrogate can always be replaced.
        if (old != null && old != schema && !(old instanceof SurrogateSchema) && isSealedNamespace(ns)) {
            throw new SchemaException("Cannot replace the schema for namespace '" + ns +
                    "': it has already been used for validation");
        }
        if (old != null && old != schema && !(old instanceof SurrogateSchema)) {
            // Merges the new components into the held schema, so the map keeps the earlier object.
            // In every other case, the new schema takes the slot.
            schema.copyTo((PreparedSchema)old, null);
        } else {
            schemas.put(ns, schema);
        }
        // Runs even after a merge, because the held object has changed.
        rebuildSuperSchema();
    }

    /**
     * Get the schema held for a namespace (a SurrogateSchema while it is being read), or null
     */
    public PreparedSchema getSchema(String namespace) {
        return (PreparedSchema)schemas.get(namespace);
    }

    public void removeSchema(String namespace) {
        // The super schema is rebuilt only if something was actually removed.
        if (schemas.remove(namespace) != null) {
            rebuildSuperSchema();
        }
    }

    /**
     * Note that a document for this namespace is being read, unless a schema for it is already held
     */
    public void addSurrogateSchema(String namespace) {
        // A held real schema is never replaced by a placeholder.
        if (!schemas.containsKey(namespace)) {
            schemas.put(namespace, new SurrogateSchema(this));
        }
    }

    /**
     * Get the schema holding the components of all registered schemas
     */
    public PreparedSchema getSuperSchema() {
        return superSchema;
    }

    private void rebuildSuperSchema() {
        // The new schema replaces the old one only after every copy succeeds, so a failing copy
        // leaves the previous super schema in place.
        PreparedSchema all = new PreparedSchema(this);
        for (Iterator it = schemas.values().iterator(); it.hasNext();) {
            PreparedSchema s = (PreparedSchema)it.next();
            try {
                if (!(s instanceof SurrogateSchema)) {
                    s.copyTo(all, null);
                }
            } catch (SchemaException e) {
                throw new IllegalStateException(e);
            }
        }
        superSchema = all;
    }

    /**
     * Seal a namespace: once instances have been validated against its schema, it may not change
     */
    public void sealNamespace(String namespace) {
        sealedNamespaces.add(namespace == null ? "" : namespace);
    }

    public boolean isSealedNamespace(String namespace) {
        return sealedNamespaces.contains(namespace == null ? "" : namespace);
    }

    /**
     * Get the occurrence limits {minOccurs, maxOccurs} above which content models are approximated
     */
    public int[] getOccurrenceLimits() {
        return occurrenceLimits;
    }

    public SchemaURIResolver getSchemaURIResolver() {
        return schemaURIResolver;
    }

    public PipelineConfiguration makePipelineConfiguration() {
        PipelineConfiguration pipe = super.makePipelineConfiguration();
        pipe.setSchemaURIResolver(schemaURIResolver);
        return pipe;
    }

    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return superSchema.getElementDecl(fingerprint);
    }

    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return superSchema.getAttributeDecl(fingerprint);
    }

    /**
     * Get a built-in or user-defined type by the fingerprint of its name, or null
     */
    public SchemaType getSchemaType(int fingerprint) {
        // Types from the superclass are looked up first, so a user type with the same fingerprint
        // cannot shadow them.
        SchemaType t = super.getSchemaType(fingerprint);
        return t != null ? t : superSchema.getSchemaType(fingerprint);
    }

    /**
     * Check that a type is derived from a base type without using a blocked derivation method
     * @param block the blocked derivation methods (restriction 1, extension 2, union 4, list 8)
     * @throws SchemaException if it is not
     */
    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
        for (SchemaType t = derived; t != null; t = t.getBaseType()) {
            // Matches are tested before the block check, so a type equal to base passes even if
            // its own method is blocked. A base of AnyType accepts every type, and a fingerprint
            // of -1 never counts as a match.
            if (t == base || base instanceof AnyType || (t.getFingerprint() == base.getFingerprint() && t.getFingerprint() != -1)) {
                return;
            }
            // With block 1: derived extends (2) a type that restricts (1) base. The first step
            // passes because 2 & 1 is 0, and the second step finds 1 & 1 and throws.
            if ((t.getDerivationMethod() & block) != 0) {
                throw new SchemaException("Type " + derived.getDescription() + " is derived from " +
                        base.getDescription() + " by a blocked derivation method");
            }
            // The walk stops at AnyType, so a type outside base's chain ends in the not-derived
            // error.
            if (t instanceof AnyType) {
                break;
            }
        }
        throw new SchemaException("Type " + derived.getDescription() + " is not derived from " + base.getDescription());
    }

    /**
     * Put the validation pipeline in front of the receiver of a document in validation mode 1 (strict)
     * or 2 (lax)
     */
    public Receiver getDocumentValidator(Receiver receiver, String systemId, int validationMode,
                                         PipelineConfiguration pipe) {
        // Any other mode returns the receiver unchanged, and nothing is validated.
        return validationMode == 1 || validationMode == 2 ? new ValidationStack(receiver, validationMode, pipe) : receiver;
    }
}
