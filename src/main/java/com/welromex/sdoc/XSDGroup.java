/*
 * Turns an xs:group element into a schema component. A top-level one becomes a named
 * ModelGroupDefinition. A nested one becomes a ModelGroupParticle that refers to a group by
 * fingerprint and is added to the schema at once. prepareAttributes runs first and sets the fields
 * and flags that validate and postValidate read later: the occurrence flags let validate reject
 * minOccurs or maxOccurs next to an xs:all child, and the definition field decides whether
 * postValidate does any work. postValidate gathers the particles of the compositor children into
 * the definition. When the parent is XSDRedefine, it also ties the new definition to the group it
 * replaces, renaming a single self-reference so that both versions can coexist.
 */
package com.welromex.sdoc;

import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.Particle;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Handler for xs:group elements in schema
 */

public class XSDGroup extends SchemaElement {

    /**
     * The group declaration, if defining a global group
     */

    private ModelGroupDefinition groupDeclaration = null;

    /**
     * The model group particle, if using an xs:group with ref=""
     */

    private ModelGroupParticle modelGroupParticle = null;

    /**
     * Flag set if minOccurs found during prepareAttributes
     */

    private boolean foundMinOccurs = false;

    /**
     * Flag set if maxOccurs found during prepareAttributes
     */

    private boolean foundMaxOccurs = false;

    /**
     * Flag set during prepareAttributes to indicate whether this is a redefinition
     */
    
    private boolean isRedefinition;

    /**
     * Method called during schema tree construction to check that the attributes are valid.
     */

    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        // postValidate reads this flag later and casts the parent to XSDRedefine only when it is
        // true.
        isRedefinition = getParent() instanceof XSDRedefine;

        AttributeCollection atts = getAttributeList();

        // Exactly one of groupDeclaration and modelGroupParticle becomes non-null here, and every
        // later step tests these fields to tell a definition from a reference.
        if (isTopLevel()) {     // named top-level group
            groupDeclaration =
                new ModelGroupDefinition((SchemaAwareConfiguration)getConfiguration(), this);
            String[] allowed = {"id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            modelGroupParticle =
                new ModelGroupParticle((SchemaAwareConfiguration)getConfiguration(), this);
            // The reference particle is registered with the schema as soon as it is created,
            // before its fingerprint and occurrence bounds are set below.
            schema.addComponent(modelGroupParticle);
            String[] allowed = {"id", "maxOccurs", "minOccurs", "ref"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "ref");
        }

        String name = atts.getValue("", "name");
        if (name != null && groupDeclaration != null) {
            int nc;
            try {
                // The name must be placed in the target namespace; if that fails, the error is
                // reported and the fixed name code 574 is used instead, so the definition still
                // gets a name and processing continues.
                nc = getNameCode(name, REQUIRE_TARGET_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                nc = 574;
            }
            groupDeclaration.setNameCode(nc);
        }

        String attValue = atts.getValue("", "maxOccurs");
        if (attValue != null && modelGroupParticle != null) {
            // validate reads this flag to forbid maxOccurs when the group's compositor child is
            // xs:all.
            foundMaxOccurs = true;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "maxOccurs");
            } else {
                modelGroupParticle.setMaxOccurs(processMaxOccurs(attValue));
            }
        }

        attValue = atts.getValue("", "minOccurs");
        if (attValue != null && modelGroupParticle != null) {
            // validate reads this flag to forbid minOccurs alongside an xs:all child.
            foundMinOccurs = true;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "minOccurs");
            } else {
                modelGroupParticle.setMinOccurs(processMinOccurs(attValue));
            }
        }

        // check that min <= max (-1 means unbounded)

        if (modelGroupParticle != null) {
            // For example, minOccurs="3" with maxOccurs="2" reports an error, while
            // maxOccurs="unbounded" skips the comparison, so any minOccurs is accepted.
            int maxOccurs = modelGroupParticle.getMaxOccurs();
            if (maxOccurs != Particle.UNBOUNDED) {
                if (modelGroupParticle.getMinOccurs() > maxOccurs) {
                    error("maxOccurs must not be less than minOccurs");
                }
            }
        }

        attValue = atts.getValue("", "ref");
        if (attValue != null && modelGroupParticle != null) {
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "ref");
            } else {
                int fp;
                try {
                    // An unprefixed ref is resolved against the default namespace; on failure the
                    // error is reported and the early return also skips processId below.
                    fp = getFingerprint(attValue, USE_DEFAULT_NS);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    return;
                }
                modelGroupParticle.setFingerprint(fp);
            }
        }

        processId();

    }

    /**
     * Get the ModelGroupDefinition, if this is a named global group
     *
     * @return the ModelGroupDefinition if this is a global group definition; otherwise null
     */

    public ModelGroupDefinition getGroupDeclaration() {
        return groupDeclaration;
    }

    /**
     * Get the ModelGroupParticle, if this is a model group reference
     *
     * @return the ModelGroupParticle if this is a reference to a Model Group, otherwise null.
     */

    public ModelGroupParticle getGroupReference() {
        return modelGroupParticle;
    }


    /**
     * Check that the element is appropriate to its context
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the element is in an inappropriate context
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // Child rules: at most one annotation, which must come before the compositor, and at most
        // one compositor; any other child is reported as illegal.
        boolean foundAnnotation = false;
        NodeInfo foundCompositor = null;

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            // The iterator signals the end of the children by returning null.
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();
            switch (fp) {

                case 583:   // xs:annotation
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    if (foundCompositor != null) {
                        mustBeFirstElement("annotation");
                    }
                    foundAnnotation = true;
                    break;

                case 582:   // xs:all
                    // xs:all cannot be combined with occurrence attributes on the xs:group; the
                    // case then falls through, so xs:all still counts as the single compositor.
                    if (foundMinOccurs) {
                        mutuallyExclusiveElementAndAttribute("all", "minOccurs");
                    }
                    if (foundMaxOccurs) {
                        mutuallyExclusiveElementAndAttribute("all", "maxOccurs");
                    }
                    // fall through

                case 589:   // the other compositors
                case 623:
                    if (foundCompositor != null) {
                        // The clash is reported using the local name of the new child and the
                        // display name of the compositor seen first.
                        mutuallyExclusive(child.getLocalPart(),
                                foundCompositor.getDisplayName());
                    }
                    foundCompositor = child;
                    break;

                default:
                    illegalElement(child);
            }
        }

    }

    /**
     * Method called to do any extra validation necessary once the schema tree is complete
     *
     * @param compiler Schema Compiler
     * @throws SchemaException
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // Only a definition has content to collect; a reference returns at once.
        if (groupDeclaration == null) {
            return;
        }

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            int fp = child.getFingerprint();
            switch (fp) {

                // compositor children
                case 582:
                case 589:
                case 623:
                    // Each compositor child is an XSDCompositor whose particle is already built;
                    // particles are added in document order.
                    ModelGroupParticle compositor = ((XSDCompositor)child).getModelGroupParticle();
                    groupDeclaration.addParticle(compositor);
                    break;

                default:;
            }
        }

        if (isRedefinition) {
            PreparedSchema externalSchema =  ((XSDRedefine)getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
            // If either schema is unavailable, the redefinition stops here and the group is never
            // added to the redefined schema.
            if (externalSchema == null || redefinedSchema == null) {
                return;
            }
            // The original is looked up in the external schema under the same fingerprint; a
            // redefine may only replace a group that exists there.
            ModelGroupDefinition originalGroup =
                    externalSchema.getGroup(groupDeclaration.getFingerprint());
            if (originalGroup == null) {
                throw new SchemaException("Group " +
                        Err.wrap(groupDeclaration.getName()) + " is not defined in the schema being redefined");
            }

            // Look for a reference to the group being redefined within its own content

            boolean found =
                    patchUpSelfReferences(groupDeclaration.iterateParticles(), groupDeclaration.getFingerprint(), originalGroup, false);

            // With no self-reference, the new definition records the original as the group it
            // redefines; with one, patchUpSelfReferences has already renamed the original and
            // added it, so no link is set. In both cases the new definition is then added under
            // the original name.
            if (!found) {
                groupDeclaration.setRedefinedModelGroupDefinition(originalGroup);
            }

            // add the new group definition to the schema

            redefinedSchema.addGroup(groupDeclaration);

        }

    }

    /**
     * Walks the particles depth first, descending into the groups behind nested
     * ModelGroupParticles, and passes the found flag through the recursion so that a second
     * self-reference anywhere in the tree throws; returns whether one was found.
     */
    private boolean patchUpSelfReferences(Iterator particles, int fingerprint, ModelGroupDefinition originalGroup, boolean found)
            throws SchemaException {
        // The parent is always XSDRedefine here, because this method is reached only from the
        // isRedefinition branch.
        PreparedSchema redefinedSchema =  ((XSDRedefine)getParent()).getRedefinedSchema();
        boolean f = found;
        while (particles.hasNext()) {
            Object p = particles.next();
            if (p instanceof ModelGroupParticle &&
                    ((ModelGroupParticle)p).getFingerprint() == fingerprint) {
                if (f) {
                    throw new SchemaException("Redefined group " +
                        Err.wrap(groupDeclaration.getName()) + " contains more than one reference to itself");
                }
                f = true;

                ModelGroupParticle gref = (ModelGroupParticle)p;
                // A self-reference must occur exactly once, so both of its bounds must equal 1.
                if (gref.getMinOccurs() != 1) {
                    throw new SchemaException("Redefined group " +
                        Err.wrap(groupDeclaration.getName()) + " must have minOccurs=1");
                }
                if (gref.getMaxOccurs() != 1) {
                    throw new SchemaException("Redefined group " +
                        Err.wrap(groupDeclaration.getName()) + " must have maxOccurs=1");
                }

                String uri = getXSDSchema().getTargetNamespace();
                NamePool pool = getNamePool();
                String localName = pool.getLocalName(gref.getFingerprint());
                // For example, a group named "items" whose referring particle has hash code 12345
                // gets the new local name "items_12345" in the target namespace.
                String newLocalName = localName + '_' + gref.hashCode();
                int newNameCode = pool.allocate("", uri, newLocalName);
                // The particle stores only the fingerprint, so the prefix bits of the new name
                // code are masked off.
                gref.setFingerprint(newNameCode & NamePool.FP_MASK);

                // The original definition takes the same new name and is added to the redefined
                // schema, so the patched reference resolves to the old content while the new
                // definition keeps the original name.
                originalGroup.setNameCode(newNameCode);
                redefinedSchema.addGroup(originalGroup);

            } else if (p instanceof ModelGroupParticle) {
                ModelGroup group;
                try {
                    // Any other ModelGroupParticle is resolved to its group and searched in turn;
                    // if it cannot be resolved, a SchemaException is thrown.
                    group = ((ModelGroupParticle)p).getGroup();
                } catch (UnresolvedReferenceException e) {
                    throw new SchemaException("Reference to model group declaration could not be resolved");
                }
                Iterator subiter = group.iterateParticles();
                f = patchUpSelfReferences(subiter, fingerprint, originalGroup, f);
            }
        }
        return f;
    }
}
