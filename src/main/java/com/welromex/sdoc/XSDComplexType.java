/*
 * Builds a UserComplexType from an xs:complexType schema element in three passes that must run in
 * order. prepareAttributes creates the type and reads its attributes. validate checks the order of
 * the children against the state tables and records whether the content is simple or complex.
 * postValidate settles the base type, then copies the compiled components of the children into the
 * type. When the parent element is an XSDRedefine, postValidate renames the type being redefined
 * and makes that renamed type the base of the new one.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaTypeImpl;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.Whitespace;

public class XSDComplexType extends SchemaElement {

    /**
     * Created anew by each prepareAttributes call; validate, postValidate and assembleParticles
     * all write into this object, so they fail on null if prepareAttributes has not run.
     */
    private UserComplexType complexType = null;
    /**
     * Set in prepareAttributes from the parent's class and read later by the duplicate-name check,
     * by validate and by postValidate.
     */
    private boolean isRedefinition;

    public XSDComplexType() {
    }

    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        complexType = new UserComplexType(schema.getConfiguration(), this);
        isRedefinition = getParent() instanceof XSDRedefine;

        AttributeCollection atts = getAttributeList();

        // Top-level definitions may carry derivation controls and must have a name; local
        // definitions allow only id and mixed.
        if (isTopLevel()) {
            String[] allowed = {"abstract", "block", "final", "id", "mixed", "name"};
            allowAttributes(atts, allowed);

            requireAttribute(atts, "name");

        } else {
            String[] allowed = {"id", "mixed"};
            allowAttributes(atts, allowed);
        }

        // Only the trimmed values true or 1 turn debug on; any other value is ignored without an
        // error.
        String debug = atts.getValue("http://saxon.sf.net/", "debug");
        if (debug != null) {
            debug = Whitespace.trim(debug);
            if ("true".equals(debug) || "1".equals(debug)) {
                complexType.setSaxonDebug(true);
            }
        }

        processId();

        String attValue = Whitespace.trim(atts.getValue("", "name"));
        if (attValue != null) {
            int nameCode;
            try {
                nameCode = getNameCode(attValue, REQUIRE_TARGET_NS);
            } catch (SchemaException err) {
                // After a bad name the error is reported but processing goes on with code 574 and
                // a generated name made distinct by hashCode, so the later steps still have a
                // value to use.
                nameCode = 574;
                attValue = "invalid-complex-type-definition-" + hashCode();
                error(err.getMessage());
            }

            complexType.setNameCode(nameCode);
            // Masking with FP_MASK keeps the fingerprint part of the name code, which is the key
            // passed to getSchemaType.
            int fp = nameCode & NamePool.FP_MASK;
            // A name that is already registered is a duplicate unless this element is inside a
            // redefine, where postValidate expects the name to match an existing type, or the
            // fingerprint is at most 1023.
            if (!isRedefinition && !(schema.getSchemaType(fp) == null || fp<=1023)) {
                duplicate("type", attValue);
            }

        } else {
            // An unnamed type gets an allocated code and is registered in the schema's
            // anonymous-type list rather than looked up by name.
            complexType.setNameCode(allocateAnonymousTypeCode());
            schema.addAnonymousType(complexType);
        }

        // When mixed is absent, setMixed is never called, so the type keeps whatever default
        // UserComplexType gives it.
        String mixed = atts.getValue("", "mixed");
        if (mixed != null) {
            if (mixed.equals("true") || mixed.equals("1")) {
                complexType.setMixed(true);
            } else if (mixed.equals("false") || mixed.equals("0")) {
                complexType.setMixed(false);
            } else {
                invalidAttributeValue("mixed", mixed, "Must be true(1) or false(0)");
            }
        }

        attValue = Whitespace.trim(atts.getValue("", "abstract"));
        if (attValue != null) {
            if (attValue.equals("false") || attValue.equals("0")) {
                complexType.setAbstract(false);
            } else if (attValue.equals("true") || attValue.equals("1")) {
                complexType.setAbstract(true);
            } else {
                invalidAttributeValue("abstract", attValue, "Must be true(1) or false(0)");
            }
        }

        // An absent block or final attribute falls back to the matching default of the enclosing
        // xs:schema; a present value is parsed by parseFinalOrBlock.
        String blockVal = atts.getValue("", "block");
        if (blockVal == null) {
            complexType.setBlock(getXSDSchema().getBlockDefault());
        } else {
            complexType.setBlock(parseFinalOrBlock("block", blockVal, 3));
        }

        String finalVal = atts.getValue("", "final");
        if (finalVal == null) {
            complexType.setFinalProhibitions(getXSDSchema().getFinalDefault());
        } else {
            complexType.setFinalProhibitions(parseFinalOrBlock("final", finalVal, 3));
        }
    }

    /**
     * Returns null until prepareAttributes has run.
     */
    public UserComplexType getComplexType() throws SchemaException {
        return complexType;
    }

    /**
     * The content model is
     * <p>(annotation?, (simpleContent | complexContent
     * | ((group | all | choice | sequence)?,
     * ((attribute | attributeGroup)*, anyAttribute?), assert*)))
     */

    private final static int[] state0terms = {
        589, 623, 636, 583, 588, 585, 624, 582, 587, 600, 592};
    /**
     * Each stateNterms entry is a child fingerprint allowed in state N, and the entry at the same
     * index of stateNtargets is the next state. From state 0, annotation goes to 6, a compositor
     * or group goes to 2, attribute or attributeGroup goes to 5, anyAttribute goes to 4, assert
     * goes to 3, and simpleContent or complexContent goes to 1.
     */
    private final static int[] state0targets = {
        2, 2, 3, 6, 5, 4, 1, 2, 5, 2, 1};
    /**
     * State 1 follows simpleContent or complexContent and allows no further children.
     */
    private final static int[] state1terms = {   // empty
    };
    private final static int[] state1targets = {    // empty
    };
    /**
     * State 2 (after a model group) and state 5 (after an attribute or attributeGroup) allow more
     * attribute declarations, a move to state 4 on anyAttribute, or asserts.
     */
    private final static int[] state2terms = {
        636, 585, 587, 588};
    private final static int[] state2targets = {
        3, 4, 5, 5};
    /**
     * States 3 and 4 allow only assert, so after an assert or anyAttribute nothing may appear
     * except further asserts.
     */
    private final static int[] state3terms = {
        636};
    private final static int[] state3targets = {
        3};
    private final static int[] state4terms = {
        636};
    private final static int[] state4targets = {
        3};
    private final static int[] state5terms = {
        636, 585, 587, 588};
    private final static int[] state5targets = {
        3, 4, 5, 5};
    /**
     * State 6 follows the annotation and is state 0 without the annotation entry, so an annotation
     * can appear only once and only first.
     */
    private final static int[] state6terms = {
        589, 623, 636, 588, 585, 624, 582, 587, 600, 592};
    private final static int[] state6targets = {
        2, 2, 3, 5, 4, 1, 2, 5, 2, 1};

    /**
     * Indexed by state number, so the row order must match the target numbers used in the tables
     * above.
     */
    private final static int[][] stateTerms = {
        state0terms,
        state1terms,
        state2terms,
        state3terms,
        state4terms,
        state5terms,
        state6terms};

    private final static int[][] stateTargets = {
        state0targets,
        state1targets,
        state2targets,
        state3targets,
        state4targets,
        state5targets,
        state6targets};

    /**
     * Returns true for every state, including state 0 with no children, so no state counts as an
     * unfinished content model.
     */
    protected boolean isFinalState(int state) {
        return true;
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);    // checks schema-for-schemas constraints

        boolean foundSimpleContent = false;
        boolean foundComplexContent = false;

        // Complex content is assumed unless a simpleContent child is found; if both kinds
        // appeared, the later child in the loop would win.
        complexType.setComplexContent(true);    // default

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();
            if (fp == 624) {            // xs:simpleContent
                foundSimpleContent = true;
                complexType.setSimpleContent(true);
                complexType.setComplexContent(false);
            } else if (fp == 592) {     // xs:complexContent
                foundComplexContent = true;
                complexType.setSimpleContent(false);
                complexType.setComplexContent(true);
            }
        }

        // A redefinition must use simpleContent or complexContent so that postValidate can point
        // its base at the renamed original.
        if (isRedefinition) {
            if (!foundSimpleContent && !foundComplexContent) {
                error("A redefined complex type must be derived by extension or restriction");
            }
        }
    }

    /**
     * In the redefine branch the base already recorded on complexType must name this same type;
     * otherwise a missing base defaults to xs:anyType.
     */
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        if (isRedefinition) {
            PreparedSchema externalSchema = ((XSDRedefine) getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();

            // Containing type is the target of redefinition
            if (complexType.getBaseTypeFingerprint() != complexType.getFingerprint()) {
                error("A redefined complex type must be based on the type with the same name");
            }
            // The original definition is found in the external schema under the fingerprint it
            // shares with the new type.
            SchemaTypeImpl oldType = (SchemaTypeImpl) externalSchema.getSchemaType(complexType.getFingerprint());
            if (oldType == null) {
                error("Cannot redefine complex type " + Err.wrap(complexType.getName()) + " because it is not present in the redefined schema");
                // Returns without assembling particles, because there is no original type to link
                // to.
                return;
            }
            if (oldType instanceof SimpleType) {
                error("Cannot redefine a simple type " + Err.wrap(complexType.getName()) + "as a complex type");
            }

            // The original type is renamed to localName_hashCode in the target namespace so that
            // both definitions can sit in the redefined schema; for example, a type addr whose
            // hash code is 1234 becomes addr_1234.
            String uri = getXSDSchema().getTargetNamespace();
            NamePool pool = getNamePool();
            String localName = pool.getLocalName(complexType.getFingerprint());
            String newLocalName = localName + '_' + complexType.hashCode();
            String prefix = pool.getPrefix(complexType.getNameCode());
            int newNameCode = pool.allocate(prefix, uri, newLocalName) & NamePool.FP_MASK;
            oldType.setNameCode(newNameCode);

            // The new type now derives from the renamed original rather than from itself.
            TypeReference baseTypeRef = new TypeReference(newNameCode, complexType.getConfiguration(), this);
            complexType.setBaseTypeReference(baseTypeRef);
            redefinedSchema.addType(oldType);
            redefinedSchema.addType(complexType);
            // With simple content, a locally defined SimpleTypeDefinition is also rebased on the
            // renamed original and registered; other simple types are left unchanged.
            if (complexType.isSimpleContent()) {
                TypeReference simpleTypeRef = complexType.getSimpleContentTypeReference();
                SimpleType simpleType = (SimpleType) simpleTypeRef.getTarget();
                if (simpleType instanceof SimpleTypeDefinition) {
                    ((SimpleTypeDefinition) simpleType).setBaseTypeReference(baseTypeRef);
                    redefinedSchema.addType(simpleType);
                }
            }
        } else {

            // 572 is xs:anyType
            if (complexType.getBaseTypeReference() == null) {
                // With no base given, the type derives from xs:anyType, and the reference is
                // resolved at once to its singleton instance.
                TypeReference ref = new TypeReference(572, complexType.getConfiguration(), this);
                ref.setTarget(AnyType.getInstance());
                complexType.setBaseTypeReference(ref);
            }

            // Deriving a type from itself is an error, except for xs:anyType, whose base is also
            // 572.
            if (complexType.getBaseTypeFingerprint() == complexType.getFingerprint() && complexType.getFingerprint() != 572) {
                error("A complex type must not be based on itself");
            }

        }

        // Runs in both branches once the base type is settled; only the early return for a missing
        // original skips it.
        assembleParticles();

    }

    /**
     * Copies the compiled component of each child into complexType in document order. A later
     * model-group child replaces an earlier one through setParticle, while attribute uses,
     * attribute group references and assertions add up. Children such as annotation, simpleContent
     * and complexContent match no case and are skipped.
     */
    private void assembleParticles() throws SchemaException {
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) iter.next();
            if (child == null) {
                break;
            }
            switch (child.getFingerprint()) {
                case 582:   // xs:all
                case 589:   // xs:choice
                case 623:   // xs:sequence
                    complexType.setParticle(((XSDCompositor) child).getModelGroupParticle());
                    break;
                case 585:
                    // An xs:anyAttribute element
                    AttributeWildcard wildcard = ((XSDAnyAttribute) child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;
                case 587:
                    // An xs:attribute element
                    AttributeUse attributeUse = ((XSDAttribute) child).getAttributeUse();
                    complexType.addAttributeUse(attributeUse);
                    break;
                case 588:
                    // An xs:attributeGroup element
                    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup) child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;
                case 595:
                    // An xs:element element
                    ElementParticle element = ((XSDElement) child).getElementParticle();
                    complexType.setParticle(element);
                    break;
                case 600:
                    // An xs:group element
                    ModelGroupParticle groupReference = ((XSDGroup) child).getGroupReference();
                    complexType.setParticle(groupReference);
                    break;
                case 636:
                    // An xs:assert element
                    complexType.addAssertion(((XSDAssert) child).getAssertion());
                    break;
            }
        }
    }

}
