package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserSimpleType;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;

/**
* Schema element representing an xs:simpleType declaration in the schema
*/

public class XSDSimpleType extends SchemaElement {

    private boolean isRedefinition;

    private SimpleTypeDefinition simpleTypeDef = null;
    boolean foundRestriction = false;

    /**
     * Get and validate the attributes of this node
     *
     * @throws net.sf.saxon.type.SchemaException if invalid
     */

    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        // Only a direct child of xs:redefine counts as a redefinition.
        isRedefinition = getParent() instanceof XSDRedefine;

        AttributeCollection atts = getAttributeList();
        // Top-level types must be named; local types may carry only an id.
        if (isTopLevel()) {
            String[] allowed = {"final", "id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"id"};
            allowAttributes(atts, allowed);
        }


        String name = atts.getValue("", "name");

        simpleTypeDef = new SimpleTypeDefinition((SchemaAwareConfiguration) getConfiguration());
        simpleTypeDef.setLocator(this);

        processId();

        if (name != null) {
            // It's a named top-level simpleType
            int nc = -1;
            try {
                nc = getNameCode(name, REQUIRE_TARGET_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
            // If the name is rejected, the error is reported and -1 is stored as the name code.
            simpleTypeDef.setNameCode(nc);
            int fp = nc & NamePool.FP_MASK;
            // A redefinition deliberately reuses an existing type name, so the duplicate check is
            // skipped for it.
            if (!isRedefinition && schema.getSchemaType(fp) != null && fp > 1023) {
                duplicate("type", name);
            }
        } else {
            // It's an anonymous type
            simpleTypeDef.setNameCode(allocateAnonymousTypeCode());
            // Register the anonymous simple type definition immediately with the parent schema
            schema.addSimpleType(simpleTypeDef);
        }

        // process the @final attribute

        String finalVal = atts.getValue("", "final");
        if (finalVal == null) {
            // Without @final the enclosing document's finalDefault applies, so that value must
            // already be parsed.
            simpleTypeDef.setFinalProhibitions(getXSDSchema().getFinalDefault());
        } else {
            // allowed: restriction, list, union
            simpleTypeDef.setFinalProhibitions(parseFinalOrBlock("final", finalVal, 13));
        }

    }

    /**
     * Get the simpleType that this element builds
     *
     * @return the representation of the simple type
     * @throws SchemaException if invalid
     */

    public SimpleTypeDefinition getSimpleTypeDefinition() throws SchemaException {
        return simpleTypeDef;
    }

    /**
     * Validate this element
     *
     * @param compiler the schema compiler
     * @throws SchemaException if invalid
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // Rejects a wrong child sequence before the derivation method is read from the children.
        checkContentModel(stateTerms, stateTargets);

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            switch (child.getFingerprint()) {
                case 627: // xs:union
                    simpleTypeDef.setDerivationMethod(4);
                    break;
                case 619: // xs:restriction
                    // Read in postValidate, where a redefinition without xs:restriction is
                    // rejected.
                    foundRestriction = true;
                    simpleTypeDef.setDerivationMethod(1);
                    break;
                case 607: // xs:list
                    simpleTypeDef.setDerivationMethod(8);
                    break;
                default:
                    break;
            }
        }
    }

    // content model: xs:annotation? (xs:list | xs:union | xs:restriction)
    private static final int[] state0terms = {607,
            627,
            619,
            583};
    /**
     * State 0 is the start: annotation moves to state 2, and list, union or restriction moves to
     * state 1. For example, annotation then restriction goes 0, 2, 1 and is accepted.
     */
    private static final int[] state0targets = {1,
            1,
            1,
            2};

    /**
     * State 1 has no transitions, so any child after the derivation element is rejected.
     */
    private static final int[] state1terms = {};
    private static final int[] state1targets = {};

    private static final int[] state2terms = {607,
            627,
            619};
    private static final int[] state2targets = {1,
            1,
            1};

    private static final int[][] stateTerms = {state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};

    /**
     * Only state 1 accepts, so empty content or an annotation alone is rejected.
     */
    protected boolean isFinalState(int state) {
        return state == 1;
    }

    /**
     * Do post-validation processing. This handles the redefinition of an existing
     * simple type, or otherwise checks that the type is not based on itself
     *
     * @param compiler the schema compiler
     * @throws SchemaException if an error is detected
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        if (isRedefinition) {
            PreparedSchema externalSchema = ((XSDRedefine) getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();
            // Either is null when the redefine element failed; that error is already reported.
            if (externalSchema == null || redefinedSchema == null) {
                // There was an error in locating the schema, which has already been reported
                return;
            }
            // Check that the redefined simple type is a restriction of itself

            if (!foundRestriction) {
                error("A redefined simple type must be a restriction");
                return;
            }

            // Must be checked before the base reference is replaced below, because that
            // replacement makes the two fingerprints differ.
            if (simpleTypeDef.getBaseTypeFingerprint() != simpleTypeDef.getFingerprint()) {
                error("A redefined simple type must be based on the type with the same name");
                return;
            }
            SimpleType oldSType = externalSchema.getSimpleType(simpleTypeDef.getFingerprint());
            if (oldSType == null) {
                error("Cannot redefine the simple type " + simpleTypeDef.getDescription() +
                        " because it is not present in the redefined schema");
                return;
            }
            if (!(oldSType instanceof UserSimpleType)) {
                error("Cannot redefine a built-in simple type (" + simpleTypeDef.getDescription() + ')');
                return;
            }
            UserSimpleType oldType = (UserSimpleType)oldSType;

            // The new type retains the original name.
            // Change the old type's name to something unique.
            String uri = getXSDSchema().getTargetNamespace();
            NamePool pool = getNamePool();
            String localName = pool.getLocalName(simpleTypeDef.getFingerprint());
            String prefix = pool.getPrefix(simpleTypeDef.getNameCode());
            // The old type is renamed with '_' and the definition's hash code, e.g. "size" with
            // hash 4711 becomes "size_4711".
            String newLocalName = localName + '_' + simpleTypeDef.hashCode(); //uniq
            // Keeps the original prefix and the document's target namespace.
            int newNameCode = pool.allocate(prefix, uri, newLocalName);
            // Renaming first frees the original fingerprint for the new definition.
            oldType.setNameCode(newNameCode);

            // Change the base type of the new type to the old type.
            TypeReference ref = new TypeReference(newNameCode & NamePool.FP_MASK, simpleTypeDef.getConfiguration(), this);
            // The new type now derives from the renamed original instead of from itself.
            simpleTypeDef.setBaseTypeReference(ref);

            // Add the old type (under its new name) and the new type to the redefined schema.

            redefinedSchema.addType(oldType);
            redefinedSchema.addType(simpleTypeDef);

        } else {
            // not a redefinition of an existing type.

            int fp = simpleTypeDef.getFingerprint();
            // Unnamed types, with fingerprint -1, are skipped by this check.
            if (fp != -1 && fp == simpleTypeDef.getBaseTypeFingerprint()) {
                error("A simple type must not be based on itself");
            }
        }
    }

}
