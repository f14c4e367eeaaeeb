/*
 * Builds on the xs:extension handling for a restriction under simpleContent. prepareAttributes
 * marks the complex type's derivation as restriction and gives the shared content type the complex
 * type's base, so XSDSimpleContent.postValidate leaves that content type alone. postValidate then
 * hands this element's facets to the content type, and an inline simple type child replaces its
 * base.
 */
package com.welromex.sdoc;

import com.welromex.schema.Facet;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:restriction within xs:simpleContent. The base attribute and the attribute
 * declarations are handled as for xs:extension; the facets (and an inline simpleType) go to the
 * simple type that describes the content, which XSDSimpleContent has made.
 */

public class XSDSimpleContentRestriction extends XSDExtension {

    private SimpleTypeDefinition contentType = null;

    public void prepareAttributes() throws SchemaException {
        super.prepareAttributes();
        UserComplexType complexType;
        try {
            // Without a containing complex type, the content type is never fetched, so
            // postValidate adds nothing.
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            // already reported
            return;
        }
        complexType.setDerivationMethodName("restriction");
        // Comes from the parent, which made it while preparing its own attributes; it is null when
        // the parent had no complex type.
        contentType = ((XSDSimpleContent)getParent()).getContentType();
        // the base must be a complex type: a built-in simple type is rejected here
        int base = complexType.getBaseTypeFingerprint();
        // Fingerprints in [0, 1024) other than 572 are rejected: 500 fails, while 572 and 2000
        // pass. A negative fingerprint skips both this check and the base setting below.
        if (base >= 0 && base < 1024 && base != 572) {
            error("A complex type with simple content cannot be derived by restriction from a simple type");
        }
        if (contentType != null && base >= 0) {
            // Derivation method 1 is used, with the complex type's base as the base of the content
            // type.
            contentType.setDerivationMethod(1);
            contentType.setBaseTypeReference(new TypeReference(base, contentType.getConfiguration(), this));
        }
    }

    /**
     * Content model: annotation?, simpleType?, facet*, (attribute | attributeGroup)*,
     * anyAttribute?, assert*
     */

    private static final int[][] stateTerms = {
        {583, 625, 596, 599, 606, 608, 609, 612, 613, 614, 615, 617, 626, 629, 587, 588, 585, 636},
        {625, 596, 599, 606, 608, 609, 612, 613, 614, 615, 617, 626, 629, 587, 588, 585, 636},
        {596, 599, 606, 608, 609, 612, 613, 614, 615, 617, 626, 629, 587, 588, 585, 636},
        {587, 588, 585, 636},
        {636},
        {636}};
    /**
     * Targets never decrease, so once a later state is reached, fingerprints of earlier groups are
     * refused. For example, 587 in state 2 leads to state 3, which no longer accepts 625; states 4
     * and 5 accept only 636.
     */
    private static final int[][] stateTargets = {
        {1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 4, 5},
        {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 4, 5},
        {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 4, 5},
        {3, 3, 4, 5},
        {5},
        {5}};

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // The inherited post-validation runs first. Facets and an inline type then go to the
        // content type in document order.
        super.postValidate(compiler);
        if (contentType == null) {
            return;
        }
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            if (child instanceof XSDFacet) {
                Facet facet = ((XSDFacet)child).getFacet();
                if (facet != null) {
                    // Facets that failed to build are null and are dropped here; XSDFacet has
                    // already reported their errors.
                    contentType.addFacet(facet);
                }
            } else if (child instanceof XSDSimpleType) {
                // the facets restrict the inline type, which replaces the base's content type
                SimpleTypeDefinition type = ((XSDSimpleType)child).getSimpleTypeDefinition();
                // Overwrites the base set in prepareAttributes, and setIsSimpleContent(false)
                // clears the flag that XSDSimpleContent set to true.
                contentType.setBaseTypeReference(
                        new TypeReference(type.getFingerprint(), compiler.getConfiguration(), this));
                contentType.setIsSimpleContent(false);
            }
        }
    }
}
