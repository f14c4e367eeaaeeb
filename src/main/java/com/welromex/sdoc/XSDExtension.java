/*
 * Records an xs:extension derivation on the complex type that contains it. prepareAttributes finds
 * that type, marks the derivation as extension, and stores a reference to the base type by
 * fingerprint. validate passes fixed state tables to checkContentModel and, inside simple content,
 * also rejects compositors and group references. postValidate copies the model group, attribute
 * uses, attribute group references, wildcard and assertions from the children onto the type. If
 * the containing type cannot be found, complexType stays null and postValidate does nothing.
 */
package com.welromex.sdoc;

import com.welromex.schema.Assertion;
import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:extension elements in a schema document
  */

public class XSDExtension extends SchemaElement {



    /**
     * Constructor
     */

    public XSDExtension() {}

    /**
     * The UserComplexType object corresponding to the parent complexType element
     */

    private UserComplexType complexType = null;

    /**
     * True when the parent is xs:simpleContent. validate uses it to forbid model groups.
     */
    private boolean isSimpleContent;

    /**
     * Prepare the attributes on this element
     */

    public void prepareAttributes() throws SchemaException {

        try {
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            // The locator makes the error point at this xs:extension. The early return leaves
            // complexType null and isSimpleContent false.
            e.setLocator(this);
        error(e);
            return;
        }
        isSimpleContent = getParent() instanceof XSDSimpleContent;
        // Set before the base attribute is checked, so the type is marked as an extension even
        // when base is missing or invalid.
        complexType.setDerivationMethodName("extension");
        AttributeCollection atts = getAttributeList();
        String[] allowed = {
            "base",
            "id"};
        allowAttributes(atts, allowed);
        String base = atts.getValue("", "base");
        if (base != null) {
            int baseFingerprint;
            try {
                // the prefix, or the default namespace if there is none, gives the namespace
                baseFingerprint = getFingerprint(base, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            // These are the same fingerprint checks XSDElement applies to its type attribute: some
            // give a warning and others an error, and a reference is still created.
            if (baseFingerprint == 634 || baseFingerprint == 633) {
                warning("Type " + base + " is recognized by Saxon but is not interoperable");
            } else if (baseFingerprint == 632 || baseFingerprint == 630) {
                error("Type " + base + " cannot be used as a base type");
            }
            TypeReference baseTypeRef = new TypeReference(baseFingerprint, complexType.getConfiguration(), this);
            complexType.setBaseTypeReference(baseTypeRef);
            // Runs only when base is present and resolves. Both the error return above and a
            // missing base skip it.
            processId();
        } else {
            missingAttribute("base");
        }

    }

    /**
     * Validate the element during import
     */

    public void validate(final SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);
        if (isSimpleContent) {
            AxisIterator iter = iterateAxis(Axis.CHILD);
            while (true) {
                NodeInfo child = (NodeInfo)iter.next();
                if (child == null) {
                    break;
                }
                int fp = child.getFingerprint();
                switch (fp) {
                                // compositors and group references
                                case 582:
                                // The first compositor or group reference found reports one error
                                // and ends the loop, so at most one such error is raised. The
                                // article is "An" only for the local name all.
                                case 589:
                                case 600:
                                case 623:
                                        String name = child.getLocalPart();
                                        error((name.equals("all") ? "An" : "A")
                                                + " " + Err.wrap(name, Err.ELEMENT)
                                                + " compositor cannot appear in simple content");
                                        return;
                }
            }
        }
    }

    /**
     * Row N of stateTerms lists child fingerprints, and the same position in stateTargets gives
     * the state number for that child. For example, in state 0 fingerprint 583 leads to state 5,
     * whose list is state 0's without 583, so a second 583 has no entry there.
     */
    private static final int[] state0terms = new int[]{
        589, 623, 636, 583, 588, 585, 582, 587, 600
    };
    private static final int[] state0targets = new int[]{
        1, 1, 2, 5, 4, 3, 1, 4, 1
    };

    private static final int[] state1terms = new int[]{
        636, 585, 587, 588
    };
    /**
     * 585 leads to state 3, which lists only 636. 636 leads to state 2, which again lists only
     * 636, so from there on only 636 children have entries.
     */
    private static final int[] state1targets = new int[]{
        2, 3, 4, 4
    };

    private static final int[] state2terms = new int[]{
        636
    };
    private static final int[] state2targets = new int[]{
        2
    };

    private static final int[] state3terms = new int[]{
        636
    };
    private static final int[] state3targets = new int[]{
        2
    };

    private static final int[] state4terms = new int[]{
        636, 585, 587, 588
    };
    private static final int[] state4targets = new int[]{
        2, 3, 4, 4
    };

    private static final int[] state5terms = new int[]{
        589, 623, 636, 588, 585, 582, 587, 600
    };
    private static final int[] state5targets = new int[]{
        1, 1, 2, 4, 3, 1, 4, 1
    };

    /**
     * The outer index is the state number. Every target value lies between 1 and 5, so it always
     * names one of these six rows.
     */
    private static final int[][] stateTerms = new int[][]{
        state0terms,
        state1terms,
        state2terms,
        state3terms,
        state4terms,
        state5terms
    };

    private static final int[][] stateTargets = new int[][]{
        state0targets,
        state1targets,
        state2targets,
        state3targets,
        state4targets,
        state5targets
    };

    /**
     * Is a given state a final state? Used in conformance checking.
     * @param state The state
     * @return true if this state is a final state
     */

    protected boolean isFinalState(int state) {
        // Every state counts as final, whatever its number.
        return true;
    }

    /**
     * Perform second level validation
     * @param compiler the Schema Compiler
     * @throws SchemaException on failure in validation
     */

    public void postValidate(final SchemaCompiler compiler) throws SchemaException {
        // Also covers the case where prepareAttributes returned before setting complexType.
        if (complexType == null) {
            // containing complexType is invalid
            return;
        }
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            switch (child.getFingerprint()) {
                                // These cases go through XSDCompositor and the 600 case through
                                // XSDGroup. Both call setParticle, so each one replaces any
                                // particle set earlier rather than adding to it.
                                case 582:
                                case 589:
                                case 623:
             			    ModelGroupParticle group = ((XSDCompositor)child).getModelGroupParticle();
                                    complexType.setParticle(group);
                                    break;
                                case 600:
                                    ModelGroupParticle groupReference = ((XSDGroup)child).getGroupReference();
                                    complexType.setParticle(groupReference);
                                    break;
                                // Attribute uses and attribute group references are added to a
                                // collection, while the wildcard is replaced through
                                // setAnyAttribute.
                                case 587:
				    AttributeUse attributeUse = ((XSDAttribute)child).getAttributeUse();
				    complexType.addAttributeUse(attributeUse);
                                    break;
                                case 588:
				    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup)child).getAttributeGroupReference();
                                    complexType.addAttributeGroupReference(attrGroupRef);
                                    break;
                                case 585:
				    AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                                    complexType.setAnyAttribute(wildcard);
                                    break;
    			        // Assertions are added in document order.
    			        case 636:
    				    Assertion assertion = ((XSDAssert)child).getAssertion();
    				    complexType.addAssertion(assertion);
    			            break;
                        }
        }
    }
}
