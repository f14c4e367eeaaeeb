/*
 * Handles a restriction element inside a simple type definition during schema compilation, in
 * three passes that must run in order. prepareAttributes reads the base attribute and records a
 * base type reference on the containing SimpleTypeDefinition. validate checks the child sequence
 * against the state tables and requires exactly one of base or an inline type child. postValidate
 * then copies the inline type and facet children into that same definition. typeDefinition and
 * foundBase are set in the first pass and read by the later ones.
 */
package com.welromex.sdoc;

import com.welromex.schema.Facet;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

public class XSDSimpleTypeRestriction extends SchemaElement {
    /**
     * Definition of the enclosing simple type, found in prepareAttributes; postValidate attaches
     * nothing while it is null.
     */
    private SimpleTypeDefinition typeDefinition = null;
    /**
     * True when a base attribute is present; validate uses it both to reject an inline type
     * alongside base and to require one of the two.
     */
    private boolean foundBase = false;

    public void prepareAttributes() throws SchemaException {
        // Fetched first because the base reference set below and the facets added in postValidate
        // both go on this definition.
        typeDefinition = getContainingSimpleType();

        AttributeCollection atts = getAttributeList();
        String[] allowed = new String[] {"base", "id"};
        allowAttributes(atts, allowed);

        processId();

        String base = atts.getValue("", "base");
        foundBase = base != null;
        if (foundBase) {
            int baseFingerprint;
            try {
                // A base name that cannot be turned into a fingerprint is reported and the method
                // returns with no base reference set, while foundBase stays true.
                baseFingerprint = getFingerprint(base, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }

            // Two fingerprints only draw a warning and two others an error; in every case
            // execution continues and the reference below is still set.
            if (baseFingerprint == 634 || baseFingerprint == 633) {
                warning("Type " + base + " is recognized by Saxon but is not interoperable");
            } else if (baseFingerprint == 632 || baseFingerprint == 630) {
                error("Type " + base + " cannot be used as a base type");
            }

            // The base is recorded as a fingerprint reference rather than a resolved type.
            TypeReference ref = new TypeReference(baseFingerprint,
                                        typeDefinition.getConfiguration(),
                                        this);
            typeDefinition.setBaseTypeReference(ref);
        }
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The content model is checked against the state tables below before the base and
        // inline-type checks.
        checkContentModel(stateTerms, stateTargets);
        boolean foundSimpleType = false;

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            int fp = child.getFingerprint();
            // A child with fingerprint 625 counts as the inline type; together with a base
            // attribute it is reported and validate returns at once, skipping the final check.
            if (fp == 625) {
                foundSimpleType = true;
                if (foundBase) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "base");
                    return;
                }
            } else if (fp == 636) {
                error("Assertions on simple types are not yet supported");
            }
        }

        // For example, a restriction holding only facet children and no base attribute ends up
        // here.
        if (!foundBase && !foundSimpleType) {
            error("A restriction element must either have a 'base' attribute " +
                         "or contain a 'simpleType' definition");
        }
    }

    /**
     * Start state: each term pairs with the target at the same index, so 625 leads to state 2, 583
     * to state 3, and every other term to state 1.
     */
    private static final int[] state0terms = new int[]
        {615, 599, 612, 625, 583, 617, 596, 609, 614, 606, 629, 608, 613, 626};
    private static final int[] state0targets = new int[]
        {1, 1, 1, 2, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * State 1 lists only the twelve terms that postValidate treats as facets, each looping back to
     * state 1; 625 and 583 are no longer accepted.
     */
    private static final int[] state1terms = new int[]
        {615, 599, 612, 617, 596, 609, 614, 606, 629, 608, 613, 626};
        private static final int[] state1targets = new int[]
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * State 2, reached after 625, accepts the same twelve terms, each leading to state 1.
     */
    private static final int[] state2terms = new int[]
        {615, 599, 612, 617, 596, 609, 614, 606, 629, 608, 613, 626};
        private static final int[] state2targets = new int[]
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * State 3, reached after 583, still allows one 625 (to state 2) besides the twelve facet
     * terms.
     */
    private static final int[] state3terms = new int[]
        {615, 599, 612, 625, 617, 596, 609, 614, 606, 629, 608, 613, 626};
    private static final int[] state3targets = new int[]
        {1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * Rows are indexed by state number, so stateTerms[s] and stateTargets[s] must stay the same
     * length and in step.
     */
    private static final int[][] stateTerms = new int[][] {
        state0terms, state1terms, state2terms, state3terms};
    private static final int[][] stateTargets = new int[][] {
        state0targets, state1targets, state2targets, state3targets};

    /**
     * All four states are accepted as end states, so the content may stop after any child or be
     * empty.
     */
    protected boolean isFinalState(int state) {
        return (state == 0 || state == 1 || state == 2 || state == 3);
    }


    /**
     * Walks the children again after validate so that the inline type and the facets reach the
     * containing definition in the order the children appear.
     */
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;

            // With no containing definition nothing is attached, though the children are still
            // iterated.
            if (typeDefinition != null) {
                switch (child.getFingerprint()) {
                    case 625:
                        // The inline type's own fingerprint becomes the base reference,
                        // overwriting any reference prepareAttributes set.
                        SimpleTypeDefinition type =
                            ((XSDSimpleType)child).getSimpleTypeDefinition();
                        TypeReference ref = new TypeReference(type.getFingerprint(),
                                                    compiler.getConfiguration(),
                                                    this);
                        typeDefinition.setBaseTypeReference(ref);
                        break;

                    // These twelve cases are the same terms the state tables allow as repeated
                    // content; each such child is cast to XSDFacet.
                    case 596:
                    case 599:
                    case 606:
                    case 608:
                    case 609:
                    case 612:
                    case 613:
                    case 614:
                    case 615:
                    case 617:
                    case 626:
                    case 629:
                        Facet facet = ((XSDFacet)child).getFacet();
                        // A facet child that produced no Facet is skipped rather than added.
                        if (facet != null) {
                            typeDefinition.addFacet(facet);
                        }
                        break;
                }
            }
        }
    }

}
