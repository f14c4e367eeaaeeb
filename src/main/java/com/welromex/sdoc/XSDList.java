/*
 * Handles a list element, whose item type comes either from the itemType attribute or from an
 * inline child simple type. The attribute is resolved in prepareAttributes and the inline type is
 * attached in postValidate; both write to the SimpleTypeDefinition that contains this element.
 * validate checks the child order and that exactly one of the two sources is present. The
 * foundItemType flag set while preparing attributes is read by both later steps, so
 * prepareAttributes must run first.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:list elements: content (annotation?, simpleType?), with either an itemType
 * attribute or an inline simpleType
 */

public class XSDList extends SchemaElement {

    private SimpleTypeDefinition typeDefinition = null;
    private boolean foundItemType = false;

    public void prepareAttributes() throws SchemaException {
        try {
            // Without a containing simple type, the error is reported with this element as its
            // location and processing stops. typeDefinition stays null, so postValidate returns at
            // once.
            typeDefinition = getContainingSimpleType();
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            return;
        }
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "itemType"};
        allowAttributes(atts, allowed);
        processId();
        String itemType = atts.getValue("", "itemType");
        foundItemType = itemType != null;
        if (foundItemType) {
            int fp;
            try {
                // Unprefixed names resolve in the default namespace. A name that fails to resolve
                // still leaves foundItemType true, so validate does not also report a missing
                // source.
                fp = getFingerprint(itemType, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            typeDefinition.setItemTypeReference(new TypeReference(fp, typeDefinition.getConfiguration(), this));
        }
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);
        boolean foundSimpleType = false;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            // The flag only records presence; the content model check above governs count and
            // order.
            if (child.getFingerprint() == 625) {
                foundSimpleType = true;
            }
        }
        // Both present and both absent are the two error cases; exactly one source passes.
        if (foundSimpleType && foundItemType) {
            mutuallyExclusiveElementAndAttribute("simpleType", "itemType");
        } else if (!foundSimpleType && !foundItemType) {
            error("A list element must either have an 'itemType' attribute " +
                    "or contain a 'simpleType' definition");
        }
    }

    // content model: annotation? simpleType?
    private static final int[][] stateTerms = {{583, 625}, {625}, {}};
    /**
     * State 0 accepts 583 (to 1) or 625 (to 2), state 1 accepts only 625, and state 2 accepts
     * nothing. Every state is final, so an empty list element passes this check.
     */
    private static final int[][] stateTargets = {{1, 2}, {2}, {}};

    protected boolean isFinalState(int state) {
        return true;
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (typeDefinition == null) {
            return;
        }
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            // The inline type is used only when no itemType attribute was given, so when both are
            // present, which is already reported, the attribute's reference stays. The reference
            // is built from the inline type's fingerprint.
            if (child.getFingerprint() == 625 && !foundItemType) {
                SimpleTypeDefinition type = ((XSDSimpleType)child).getSimpleTypeDefinition();
                TypeReference ref = new TypeReference(type.getFingerprint(), compiler.getConfiguration(), this);
                typeDefinition.setItemTypeReference(ref);
            }
        }
    }
}
