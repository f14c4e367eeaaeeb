/*
 * Builds the member list of the simple type that encloses a union while a schema is compiled.
 * prepareAttributes finds that type and adds a TypeReference for each name in memberTypes.
 * validate checks the children against a small state table. postValidate then appends a reference
 * for each inline child type, so named members always come before inline ones.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import java.util.StringTokenizer;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:union elements: content (annotation?, simpleType*). The members are those named
 * in the memberTypes attribute followed by the inline simple types, in document order.
 */

public class XSDUnion extends SchemaElement {

    /**
     * Stays null when getContainingSimpleType fails, and postValidate then does nothing.
     */
    private SimpleTypeDefinition typeDefinition = null;

    public void prepareAttributes() throws SchemaException {
        try {
            typeDefinition = getContainingSimpleType();
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            // Attributes are not examined, because members can only be added through
            // typeDefinition.
            return;
        }
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "memberTypes"};
        allowAttributes(atts, allowed);
        processId();
        String memberTypes = atts.getValue("", "memberTypes");
        if (memberTypes != null) {
            // Splits only on XML whitespace, so "a:T  b:U" gives two names and a blank value gives
            // none. A name that is repeated is added twice.
            StringTokenizer tokenizer = new StringTokenizer(memberTypes, " \t\n\r", false);
            while (tokenizer.hasMoreTokens()) {
                try {
                    int fp = getFingerprint(tokenizer.nextToken(), USE_DEFAULT_NS);
                    typeDefinition.addMemberType(new TypeReference(fp, typeDefinition.getConfiguration(), this));
                } catch (SchemaException err) {
                    // An unresolvable name is reported and skipped, and the remaining names are
                    // still added.
                    error(err.getMessage());
                }
            }
        }
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);
    }

    // content model: annotation? simpleType*
    private static final int[][] stateTerms = {{583, 625}, {625}};
    /**
     * Row i of stateTerms lists the terms allowed in state i, and the same row here gives the next
     * state. From state 0 either term leads to state 1, and state 1 accepts only 625, any number
     * of times.
     */
    private static final int[][] stateTargets = {{1, 1}, {1}};

    /**
     * Every state accepts, so a union with no children is also valid.
     */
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
            // Only children with fingerprint 625 contribute. Each one is referenced by the
            // fingerprint of its definition.
            if (child.getFingerprint() == 625) {
                SimpleTypeDefinition type = ((XSDSimpleType)child).getSimpleTypeDefinition();
                TypeReference ref = new TypeReference(type.getFingerprint(), compiler.getConfiguration(), this);
                typeDefinition.addMemberType(ref);
            }
        }
    }
}
