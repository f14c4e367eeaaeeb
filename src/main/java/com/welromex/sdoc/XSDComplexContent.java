/*
 * Handles the complexContent wrapper. It reads the mixed attribute into the enclosing complex type
 * and checks the child sequence with the state tables of XSDSimpleContent, whose content model is
 * the same. The derivation itself is done by the child element.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * Handler for xs:complexContent elements: content (annotation?, (restriction | extension)). The
 * child writes the derivation straight into the containing complex type.
 */

public class XSDComplexContent extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "mixed"};
        allowAttributes(atts, allowed);
        processId();
        String mixed = Whitespace.trim(atts.getValue("", "mixed"));
        // The value is applied only when the parent is an XSDComplexType; under any other parent
        // it is neither checked nor used.
        if (mixed != null && getParent() instanceof XSDComplexType) {
            // mixed on complexContent overrides mixed on the complexType
            if (mixed.equals("true") || mixed.equals("1")) {
                ((XSDComplexType)getParent()).getComplexType().setMixed(true);
            } else if (mixed.equals("false") || mixed.equals("0")) {
                ((XSDComplexType)getParent()).getComplexType().setMixed(false);
            } else {
                // Values are trimmed first, so " true " is accepted, while "yes" ends up here and
                // leaves mixed unchanged.
                invalidAttributeValue("mixed", mixed, "Must be true(1) or false(0)");
            }
        }
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(XSDSimpleContent.stateTerms, XSDSimpleContent.stateTargets);
    }

    protected boolean isFinalState(int state) {
        // From state 0, an annotation leads to state 2 and a restriction or extension to state 1.
        // An empty element therefore ends in 0 and an annotation alone in 2, and both fail.
        return state == 1;
    }
}
