/*
 * For a simpleContent element under a complex type, creates an anonymous SimpleTypeDefinition,
 * registers it with the schema and links it to the complex type as its simple content type. This
 * happens while attributes are prepared, so child elements can reach the type through
 * getContentType. In postValidate, if no restriction child has given the content type a base, it
 * takes the complex type's base. Its state tables are also used by XSDComplexContent.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:simpleContent elements: content (annotation?, (restriction | extension)).
 * It makes the anonymous simple type that describes the content of the containing complex type;
 * the restriction child gives it its base and facets, an extension takes the base type's content.
 */

public class XSDSimpleContent extends SchemaElement {

    private UserComplexType complexType = null;
    private SimpleTypeDefinition contentType = null;

    public void prepareAttributes() throws SchemaException {
        String[] allowed = {"id"};
        allowAttributes(getAttributeList(), allowed);
        processId();
        // elsewhere the parent reports this element as misplaced
        if (getParent() instanceof XSDComplexType) {
            complexType = ((XSDComplexType)getParent()).getComplexType();
            SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
            contentType = new SimpleTypeDefinition(config);
            contentType.setLocator(this);
            contentType.setIsSimpleContent(true);
            contentType.setNameCode(allocateAnonymousTypeCode());
            // Registered before any child has run. The reference is given its target at once
            // rather than holding only a fingerprint.
            getSchema().addSimpleType(contentType);
            TypeReference ref = new TypeReference(contentType.getFingerprint(), config, this);
            ref.setTarget(contentType);
            complexType.setSimpleContentTypeReference(ref);
        }
    }

    /**
     * Get the simple type of the content, or null if there is no containing complex type
     */

    SimpleTypeDefinition getContentType() {
        return contentType;
    }

    // content model: annotation? (restriction | extension); shared with xs:complexContent
    static final int[][] stateTerms = {{583, 619, 597}, {}, {619, 597}};
    /**
     * Each row lists the fingerprints accepted in that state, and the parallel row gives the next
     * state. From state 0, 583 goes to 2 and 619 or 597 go to 1; state 2 accepts only 619 or 597;
     * state 1 accepts nothing more. Annotation then extension ends in 1.
     */
    static final int[][] stateTargets = {{2, 1, 1}, {}, {1, 1}};

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);
    }

    protected boolean isFinalState(int state) {
        return state == 1;
    }

    /**
     * For an extension (the restriction child has already set a base), the content type is
     * derived from the base type of the complex type
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Returns when there is no content type, when the complex type has no base, or when the
        // content type already has a base; the last case follows from the restriction child
        // setting it.
        if (contentType == null || complexType.getBaseTypeReference() == null
                || contentType.getBaseTypeReference() != null) {
            return;
        }
        // Derivation method 2 is set only on this path, together with the complex type's base
        // fingerprint.
        contentType.setDerivationMethod(2);
        contentType.setBaseTypeReference(
                new TypeReference(complexType.getBaseTypeFingerprint(), contentType.getConfiguration(), this));
    }
}
