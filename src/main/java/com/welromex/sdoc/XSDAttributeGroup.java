package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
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

/**
* Handler for XMLSchema attributeGroup elements in a schema document.
* Also handles attributeGroup/@ref in a complexType definition.
 * 
* <br>XML Schema Component: Attribute Group definition or reference
 */

public class XSDAttributeGroup extends SchemaElement {

    private boolean isRedefinition;

    AttributeGroupDecl redefinedAttributeGroup = null;

    /**
     * Set for a top-level attribute group definition
     */
    private AttributeGroupDecl attributeGroupDecl = null;

    private AttributeGroupReference attributeGroupReference = null;

    /**
    * Is this an attributeGroup/@ref?
    */
    private boolean isRef = false;

    /**
    * Constructor
    */
    public XSDAttributeGroup () {
    }

    /**
     * At top level this builds a named AttributeGroupDecl. Elsewhere it builds an
     * AttributeGroupReference from ref. An early return on a missing or bad name leaves both null
     * and skips processId.
     */
    public void prepareAttributes() throws SchemaException {
        // Recorded now, because postValidate uses it to patch this group into the redefined
        // schema.
        isRedefinition = (getParent() instanceof XSDRedefine);
        AttributeCollection atts = getAttributeList();

        if (isTopLevel()) {
            String[] allowed = new String[]{"id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
            String qname = atts.getValue("", "name");
            if (qname == null) {
                return;
            }
            int nc;
            try {
                nc = getNameCode(qname, REQUIRE_TARGET_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            attributeGroupDecl = new AttributeGroupDecl((SchemaAwareConfiguration)getConfiguration());
            attributeGroupDecl.setLocator(this);
            attributeGroupDecl.setNameCode(nc);

        } else {
            String[] allowed = new String[]{"id", "ref"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "ref");
            String ref = atts.getValue("", "ref");
            if (ref == null) {
                return;
            }
            int fp;
            try {
            	fp = getFingerprint(ref, USE_DEFAULT_NS);
            } catch(SchemaException err) {
            	error (err.getMessage());
            	return;
            }
            
			// Set only after the ref resolves. A bad ref therefore is not treated as a reference,
			// and validate applies the full content model check to it.
			isRef = true;
            attributeGroupReference = new AttributeGroupReference((SchemaAwareConfiguration)getConfiguration(), fp);
            attributeGroupReference.setLocator(this);
        }

        processId();
    }

    /**
     * Say whether this is a reference to a named attribute group.
     * @return true if this is a reference
     */

    public boolean isReference() {
		return isRef;    	
    }
    
    /**
    * Get the AttributeGroupDecl object that results from this declaration.
    * @return The attribute group top level object or null if this object
     * represents an attributeGroup/ref.
    */

    public AttributeGroupDecl getAttributeGroupDecl () throws SchemaException {
        return attributeGroupDecl;
    }

    /**
    * Get the AttributeGroupReference object that results from this declaration.
     * @return The attribute group reference object or null if this object
     * represents an attributeGroup definition.
    */

    public AttributeGroupReference getAttributeGroupReference () throws SchemaException {
        return attributeGroupReference;
    }

    /**
     * Check that an attributeGroup element has the correct content.
     * <br>content model at top level: (annotation?, (attribute|attributeGroup)*, anyAttribute?)
     * <br>content model for a reference: (annotation?)
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (isRef) {
            checkOnlyChildIsAnnotation();
        } else {
            checkContentModel(stateTerms, stateTargets);
        }
    }

    // element fingerprints: anyAttribute, attribute, attributeGroup, annotation
    private static final int[] state0terms =
                                   {585, 587, 588,
                                    583};
    private static final int[] state0targets = new int[]{1, 2, 2, 3};

    private static final int[] state1terms = new int[]{};
    private static final int[] state1targets = new int[]{};

    private static final int[] state2terms =
                                   {585, 587, 588};
    private static final int[] state2targets = new int[]{1, 2, 2};

    private static final int[] state3terms =
                                   {585, 587, 588};
    private static final int[] state3targets = new int[]{1, 2, 2};

    private static final int[][] stateTerms =
                                         new int[][]{state0terms, state1terms, state2terms, state3terms};
    private static final int[][] stateTargets =
                                         new int[][]{state0targets, state1targets, state2targets, state3targets};

    /**
     * Determine whether a state of the content model is a final state. Every state
     * is a final state here.
     */

    protected boolean isFinalState(int state) {
        // Every state accepts, so an empty attribute group is valid, and so is one that ends after
        // any allowed child.
        return true;
    }

    /**
    * Second-phase validation. At this stage, any forward references to
    * element or attribute declarations and so on have been resolved.
    */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // Children are added in document order. For a reference, attributeGroupDecl is null, so
        // the children are walked but nothing is added.
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            String name = child.getLocalPart();
            if ("anyAttribute".equals(name)) {
                AttributeWildcard wildcard =
                        ((XSDAnyAttribute)child).getWildcard();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.setAnyAttribute(wildcard);
                }
            } else if ("attribute".equals(name)) {
                AttributeUse attributeUse = ((XSDAttribute)child).getAttributeUse();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.addAttributeUse(attributeUse);
                }
            } else if ("attributeGroup".equals(name)) {
                AttributeGroupReference attrGroupRef =
                        ((XSDAttributeGroup)child).getAttributeGroupReference();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.addAttributeGroupReference(attrGroupRef);
                }
            } else if ("annotation".equals(name)) {
                // do nothing
            }
        }

        if (isRedefinition) {
            PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
            // Nothing can be patched in when either schema of the redefine is absent.
            if (externalSchema == null || redefinedSchema == null) {
                return;
            }
            SchemaAwareConfiguration config = getSchema().getConfiguration();
            // Components in a namespace already used for validation or compilation must not
            // change, so redefining them is refused.
            if (config.isSealedNamespace(redefinedSchema.getTargetNamespace())) {
                error("It is not possible to redefine schema components in namespace " +
                        redefinedSchema.getTargetNamespace() + " because components in this namespace " +
                        "have already been used " +
                        " for validating instance documents, or for compiling queries or stylesheets");
                return;
            }
            // A redefine child must define a group, so a ref here is thrown rather than reported.
            if (isRef) {
                throw new SchemaException("An attribute group redefinition must not be a reference");
            }
            // A self-reference keeps the original group reachable under a new name. Without one,
            // the original is looked up directly and recorded as the group being redefined.
            AttributeGroupDecl found = patchUpSelfReferences(attributeGroupDecl.getLocalAttributeGroupReferences(),
                            attributeGroupDecl.getFingerprint(),
                            null);

            // With no self-reference, the group must still exist in the schema being redefined.
            if (found == null) {
                AttributeGroupDecl d = externalSchema.getAttributeGroup(attributeGroupDecl.getFingerprint());
                if (d == null) {
                    error("Attribute group " + Err.wrap(attributeGroupDecl.getDisplayName()) +
                            " is not defined in the schema being redefined");
                    return;
                } else {
                    redefinedAttributeGroup = d;
                    attributeGroupDecl.setRedefinedAttributeGroupDecl(d);
                }
            }


            // The new definition is added to the redefined schema under its original name.
            redefinedSchema.addAttributeGroup(attributeGroupDecl);
        }


    }

    public AttributeGroupDecl getRedefinedAttributeGroup() {
        return redefinedAttributeGroup;
    }

    /**
     * Patch up self-references in a redefined attribute group
     * @param references the references from elements in this attribute group to attribute groups
     * @param fingerprint the fingerprint of the attributeGroup being redefined and referred to
     * @param found set to the attribute group declaration that was redefined (or null if not found)
     * @return the attribute group found (or null)
     * @throws SchemaException if there is more than one self-reference, or if the attribute group to be
     * redefined is not itself defined in the schema document being redefined
     */

    private AttributeGroupDecl patchUpSelfReferences(Iterator references,
                                           int fingerprint,
                                           AttributeGroupDecl found) throws SchemaException {
        // Gives each self-reference, and the original group it points to, a fresh name. The name
        // is the local name plus '_' plus the reference's hash code, in this document's target
        // namespace with an empty prefix. For example, group "attrs" referenced by an object with
        // hash 12345 becomes "attrs_12345". The redefinition can then include the old contents as
        // a separate group.
        PreparedSchema containingSchema = getSchema();
        PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
        PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
        AttributeGroupDecl f = found;
        while (references.hasNext()) {
            AttributeGroupReference ref = (AttributeGroupReference)references.next();
            if (ref.getFingerprint() == fingerprint) {
                // A second self-reference is an error, including one found inside the original
                // group.
                if (f != null) {
                    throw new SchemaException("Redefined attribute group " +
                            Err.wrap(redefinedSchema.getNamePool().getDisplayName(fingerprint)) +
                            " contains more than one reference to itself");
                }
                String uri = getXSDSchema().getTargetNamespace();
                NamePool pool = getNamePool();
                String localName = pool.getLocalName(ref.getFingerprint());
                String newLocalName = localName + '_' + ref.hashCode();
                int newNameCode = pool.allocate("", uri, newLocalName);
                f = externalSchema.getAttributeGroup(fingerprint);
                if (f == null) {
                    throw new SchemaException("Attribute group " +
                            Err.wrap(containingSchema.getNamePool().getDisplayName(fingerprint)) +
                            " is not defined in the schema being redefined");
                }
                // the fingerprint is the low-order 20 bits of the name code
                ref.setFingerprint(newNameCode&NamePool.FP_MASK);
                f.setNameCode(newNameCode);
                redefinedSchema.addAttributeGroup(f);

                Iterator subIter = f.getLocalAttributeGroupReferences();
                // The recursion passes f along, so a further self-reference inside the original
                // group triggers the duplicate error above.
                f = patchUpSelfReferences(subIter, fingerprint, f);
            }
        }
        return f;
    }
}
