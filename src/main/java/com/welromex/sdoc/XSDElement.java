/*
 * Builds the schema components for one xs:element in a schema document: an ElementDecl, an
 * ElementParticle, or both, depending on whether the element is top-level or local and whether it
 * has a name or a ref. prepareAttributes checks which attributes are allowed, resolves the name
 * under the right namespace rule, and copies the declaration properties and occurrence bounds onto
 * those objects. It also sets isReference and foundTypeReference, which validate reads when it
 * checks the order and exclusivity of child elements and links the declaration to its nearest
 * enclosing complex type. postValidate then moves anonymous types and identity constraints from
 * the children into the declaration. Both later methods read fields that prepareAttributes fills
 * in, so it has to run first.
 */
package com.welromex.sdoc;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaTypeImpl;
import com.welromex.schema.TypeReference;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Handler for xs:element element in schema document
 */

public class XSDElement extends SchemaElement {

    /**
      * Constructor
      */

    public XSDElement() {}

    /**
     * Flag set to indicate that a 'type' attribute has been found on this xs:element
     */

    private boolean foundTypeReference = false;

    /**
     * True when the ref attribute is present. validate reads it to reject type and constraint
     * children, and postValidate reads it to skip all work.
     */
    private boolean isReference = false;

    /**
     * Name code taken from name or ref. postValidate passes it to each anonymous type child as
     * that type's containing declaration.
     */
    private int elementNameCode;

    /**
      * Shared data: this is the ElementDecl defined by this XSDElement
      */

    private ElementDecl element = null;

    /**
     * Created for every local element and for every ref. It stays null for a named top-level
     * element.
     */
    private ElementParticle elementParticle = null;

        /**
     * Prepare the attributes on this element and its children
     */

    public void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        AttributeCollection atts = getAttributeList();

        // Worked out before the attribute checks, so the ref branch, validate and postValidate all
        // see it even when later checks report errors.
        isReference = atts.getValue("", "ref") != null;

        // Only a top-level element may carry abstract, final or substitutionGroup, and it must
        // have a name. Only a local element may carry ref, form, minOccurs or maxOccurs.
        if (isTopLevel()) {
            String[] allowed = {
                "abstract",
                "block",
                "default",
                "final",
                "fixed",
                "id",
                "name",
                "nillable",
                "substitutionGroup",
                "type"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {
                "block",
                "default",
                "fixed",
                "form",
                "id",
                "maxOccurs",
                "minOccurs",
                "name",
                "nillable",
                "ref",
                "type"};
            allowAttributes(atts, allowed);
        }

        // Resolves form in this order: an explicit value is checked; a top-level element is always
        // qualified; a local element takes elementFormDefault and otherwise unqualified. For
        // example, a local element with no form under elementFormDefault="qualified" gets its name
        // in the target namespace. An invalid explicit value is reported and then handled like
        // unqualified below.
        String form = atts.getValue("", "form");
        if (form != null) {
             if (!(form.equals("qualified") || form.equals("unqualified"))) {
                 invalidAttributeValue("form", form,
                     "Must be 'qualified' or 'unqualified'");
             }
        } else {
            if (isTopLevel()) {
                form = "qualified";
            } else {
                form = getXSDSchema().getElementFormDefault();
                if (form==null) {
                    form = "unqualified";
                }
            }
        }

        String attValue = atts.getValue("", "name");
        if (attValue != null) {
            // Every named element gets a declaration, whether it is top-level or local.
            element = new ElementDecl((SchemaAwareConfiguration)getConfiguration(),
	                              getXSDSchema().getTargetNamespace(),
                                      isTopLevel(),
                                      this);
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            int nc;
            try {
                // a qualified name is in the target namespace, an unqualified one in no namespace
                if ("qualified".equals(form)) {
                    nc = getNameCode(attValue, REQUIRE_TARGET_NS);
                } else {
                    nc = getNameCode(attValue, REQUIRE_NULL_NS);
                }
	    } catch (SchemaException err) {
	        // After the error is reported, a fixed fallback name code is used so the declaration
	        // and particle still carry a name.
	        nc = 574;
                error(err.getMessage());
	    }
            elementNameCode = nc;
            element.setNameCode(nc);
	    // A named local element also gets a particle that points at its own declaration. The
	    // particle is registered with the schema.
	    if (!isTopLevel()) {
	        elementParticle = new ElementParticle((SchemaAwareConfiguration)getConfiguration(), this);
	        elementParticle.setNameCode(nc);
		elementParticle.setReference(element);
		schema.addComponent(elementParticle);
	    }

        } else if (isReference==false) {
            error("Either the @name or the @ref attribute must be supplied");
        }

        attValue = atts.getValue("", "ref");
        if (attValue != null) {
            // If the ref QName does not resolve, the error is reported and the particle is still
            // created with -1. elementNameCode keeps whatever value it had before.
            int nc = -1;
            try {
                // the prefix, or the default namespace if there is none, gives the namespace
                nc = getNameCode(attValue, USE_DEFAULT_NS);
                elementNameCode = nc;
            } catch (SchemaException err) {
                error(err.getMessage());
            }
            // This particle gets only a name code. No setReference call links it to a declaration
            // here.
            elementParticle = new ElementParticle((SchemaAwareConfiguration)getConfiguration(), this);
	    elementParticle.setNameCode(nc);

            schema.addComponent(elementParticle);

            // Check for mutually exclusive attributes

            checkMutuallyExclusiveAttributes("ref", "name");
            checkMutuallyExclusiveAttributes("ref", "block");
            checkMutuallyExclusiveAttributes("ref", "default");
            checkMutuallyExclusiveAttributes("ref", "fixed");
            checkMutuallyExclusiveAttributes("ref", "form");
            checkMutuallyExclusiveAttributes("ref", "nillable");
            checkMutuallyExclusiveAttributes("ref", "type");
        }
        // A top-level element with no name has already been reported by requireAttribute. It still
        // gets a declaration with a generated name that includes its line number, so later stages
        // have something to work on.
        if (element == null && isTopLevel()) {
            element = new ElementDecl((SchemaAwareConfiguration)getConfiguration(),
	                              getXSDSchema().getTargetNamespace(),
                                      isTopLevel(),
                                      this);
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            element.setNameCode(getNamePool().allocate(
                    "", "", "unnamed-error-element-at-line-" + getLineNumber()));
        }
	// This covers a local xs:element with neither name nor ref, which was reported above. A
	// placeholder declaration and particle share one name, allocated with an empty URI and prefix.
	if (elementParticle == null && !isTopLevel()) {
            element = new ElementDecl((SchemaAwareConfiguration)getConfiguration(),
	                              getXSDSchema().getTargetNamespace(),
                                      isTopLevel(),
                                      this);
            element.setNamespaceResolver(new InscopeNamespaceResolver(this));
            int nameCode = getNamePool().allocate(
                    "", "", "unnamed-error-element-at-line-" + getLineNumber());
            element.setNameCode(nameCode);
	    elementParticle = new ElementParticle((SchemaAwareConfiguration)getConfiguration(), this);
	    elementParticle.setNameCode(nameCode);
	}
        // Runs after every component has been created, whichever branch above was taken.
        processId();

        // check for declaration-only attributes

        if (element != null) {
            // Trimmed first, so surrounding whitespace is allowed. Only true, 1, false and 0 are
            // accepted.
            attValue = Whitespace.trim(atts.getValue("", "abstract"));
            if (attValue != null) {
                if (attValue.equals("false") || attValue.equals("0")) {
                    element.setAbstract(false);
                } else if (attValue.equals("true") || attValue.equals("1")) {
                    element.setAbstract(true);
                } else {
                    invalidAttributeValue("abstract", attValue,
                        "Must be true(1) or false(0)");
                }
            }

            attValue = atts.getValue("", "block");
            // An absent block attribute takes the schema's blockDefault.
            if (attValue == null) {
                if (element != null) {
                    element.setBlock(getXSDSchema().getBlockDefault());
                }
            } else {
                // The third argument passed to parseFinalOrBlock is different for block and for
                // final.
                element.setBlock(parseFinalOrBlock("block", attValue, 19));
            }

            attValue = atts.getValue("", "default");
            if (attValue != null) {
                element.setDefaultValue(attValue);
            }

            attValue = atts.getValue("", "final");
            // An absent final attribute takes the schema's finalDefault. This includes local
            // elements, which are not allowed a final attribute.
            if (attValue == null) {
                if (element != null) {
                    element.setFinalProhibitions(getXSDSchema().getFinalDefault());
                }
            } else {
                element.setFinalProhibitions(parseFinalOrBlock("final", attValue, 3));
            }

            attValue = atts.getValue("", "fixed");
            if (attValue != null) {
                // When both default and fixed are present, the conflict is reported, the default
                // value already stored stays, and no fixed value is stored.
                if (atts.getValue("", "default") != null) {
                    mutuallyExclusiveAttributes("default", "fixed");
                } else {
                    element.setFixedValue(
                            StringValue.makeStringValue(attValue));
                }
            }


            attValue = atts.getValue("", "substitutionGroup");
            if (attValue != null) {
                try {
                    // The head is a QName; its prefix, or the default namespace if there is none,
                    // gives the namespace.
                    int nameCode = getNameCode(attValue, USE_DEFAULT_NS);
                    element.setSubstitutionGroupHead(nameCode);
                } catch (SchemaException err) {
                    error(err.getMessage());
                }
            }

            attValue = atts.getValue("", "type");
            if (attValue != null) {
                // Set before the QName is resolved, so validate treats the type attribute as
                // present even when resolving it fails.
                foundTypeReference = true;
                try {
                    int fp = getFingerprint(attValue, USE_DEFAULT_NS);
                    // Some fingerprints produce a warning and others an error. In every case a
                    // type reference is still created for the declaration.
                    if (fp == 634 || fp == 633) {
                        warning("Type " + attValue + " is recognized by Saxon but is not interoperable");
                    } else if (fp == 632 || fp == 630) {
                            error("Type " + attValue + " cannot be used as an element type");
                    }
                    // A reference identified only by fingerprint. postValidate replaces it if
                    // there is an anonymous type child.
                    TypeReference ref = new TypeReference(fp, element.getConfiguration(), this);
                    element.setTypeReference(ref);
                } catch (SchemaException err) {
                    error(err.getMessage());
                }
            }

            // false or 0 leaves the nillable setting unchanged. Only true or 1 changes it.
            attValue = Whitespace.trim(atts.getValue("", "nillable"));
            if (attValue != null) {
                if (attValue.equals("true") || attValue.equals("1")) {
                    element.setNillable(true);
                } else if (attValue.equals("false") || attValue.equals("0")) {
                    // no action
                } else {
                    invalidAttributeValue("nillable", attValue, "Must be true(1) or false(0)");
                }
            }
        }

	// minOccurs defaults to 1 when absent. For example, minOccurs="3" with maxOccurs="2" reports
	// an error. A maxOccurs of -1 (unbounded or invalid) skips that comparison.
	if (elementParticle != null) {
            attValue = atts.getValue("", "minOccurs");
            int minOccurs = 1;
	    if (attValue != null) {
                minOccurs = processMinOccurs(attValue);
                // The particle's minOccurs is set only when the attribute is present. The local
                // value of 1 is used just for the comparison with maxOccurs.
                elementParticle.setMinOccurs(minOccurs);
	    }

            attValue = atts.getValue("", "maxOccurs");
	    if (attValue != null) {
                int maxOccurs = processMaxOccurs(attValue);
		// For example, minOccurs="2" with maxOccurs="1" reports an error, but 1 is still stored as
		// the maximum.
		if (maxOccurs >= 0 && maxOccurs < minOccurs) {
                    error("maxOccurs is less than minOccurs");
		}
		elementParticle.setMaxOccurs(maxOccurs);
	    } else {
	        // Without maxOccurs, the maximum is 1. So minOccurs="0" gives 0..1, no occurrence
	        // attributes give 1..1, and a minOccurs above 1 is reported below.
		elementParticle.setMaxOccurs(1);
                if (elementParticle.getMinOccurs() > 1) {
                    error("maxOccurs must not be less than minOccurs");
                }
            }
        }
    }

    /**
     * Get the corresponding Element Declaration
     * @return The corresponding ElementDecl object
     */

    public ElementDecl getElementDeclaration() {
        return element;
    }

    /**
     * Null for a named top-level element, which gets no particle.
     */
    public ElementParticle getElementParticle() {
	return elementParticle;
    }

    /**
     * Validate this element (during import)
     */

    public void validate(final SchemaCompiler compiler) throws SchemaException {

        // check for correct content
        boolean foundAnnotation = false,
                foundSimpleType = false,
                foundComplexType = false;
        // Holds the local name of the last identity constraint seen, for use in the ordering
        // messages.
        String foundIdentityConstraint = null;

        // Local element declarations must see what is their containing complex type
        if (element != null) {
            // The ancestor axis runs from the nearest ancestor outward, so the first
            // XSDComplexType found is the innermost one. If there is none, nothing is set.
            AxisIterator ancIter = iterateAxis(Axis.ANCESTOR);
            while (true) {
                NodeInfo anc = (NodeInfo) ancIter.next();
                if (anc == null) {
                    break;
                }
                if (anc instanceof XSDComplexType) {
                    element.setContainingComplexType(((XSDComplexType) anc).getComplexType());
                    break;
                }
            }

        }
        AxisIterator iter = iterateAxis(Axis.CHILD);

        while (true) {

            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            String childName = child.getLocalPart();
            int childfp = child.getFingerprint();

            switch (childfp) {
                case 583:   // annotation
                    // An annotation is allowed only before every type and constraint child, and at
                    // most once. For example, the children simpleType, key, annotation make the
                    // annotation report mustBeFirstElement.
                    if (foundSimpleType || foundIdentityConstraint != null || foundComplexType) {
                        mustBeFirstElement(childName);
                    }
                    if (foundAnnotation) {
                        duplicateElement(childName);
                    }
                    foundAnnotation = true;
                    break;
                // An anonymous complex type cannot be used together with ref, a type attribute or
                // a simpleType, may appear at most once, and must come before any identity
                // constraint.
                case 593:   // complexType
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute(childName, "ref");
                    }
                    if (foundComplexType) {
                        duplicateElement(childName);
                    }
                    if (foundSimpleType) {
                        mutuallyExclusive("simpleType", "complexType");
                    }
                    if (foundTypeReference) {
                        mutuallyExclusiveElementAndAttribute(childName, "type");
                    }
                    if (foundIdentityConstraint != null) {
                        mustPrecede(childName, foundIdentityConstraint);
                    }
                    foundComplexType = true;
                    break;
                // Any number of identity constraints may appear, in any order after the type
                // children, but none may appear with ref.
                case 604:   // identity constraints
                case 605:
                case 628:
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute(childName, "ref");
                    }
                    foundIdentityConstraint = childName;
                    break;
                case 625:   // simpleType
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute(childName, "ref");
                    }
                    if (foundSimpleType) {
                        duplicateElement(childName);
                    }
                    if (foundComplexType) {
                        mutuallyExclusive("simpleType", "complexType");
                    }
                    if (foundTypeReference) {
                        mutuallyExclusiveElementAndAttribute(childName, "type");
                    }
                    if (foundIdentityConstraint != null) {
                        mustPrecede(childName, foundIdentityConstraint);
                    }
                    foundSimpleType = true;
                    break;
                default:
                    // Any other child is illegal. For example, complexType, key, simpleType
                    // reports simpleType as exclusive with complexType and as having to precede
                    // key.
                    illegalElement(child);
            }
        }
    }

    /**
     * Perform second level validation
     * @param compiler The Schema Compiler
     * @throws SchemaException on failure in validation
     */

    public void postValidate(final SchemaCompiler compiler) throws SchemaException {
        // A ref element has no declaration of its own to fill. For any other element,
        // prepareAttributes always built element through one of its branches.
        if (isReference) {
            return;
        }
        AxisIterator iter = iterateAxis(Axis.CHILD);

        while (true) {

            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            int childfp = child.getFingerprint();

            // Annotation children need no second pass and fall through without a case.
            switch (childfp) {
                case 593:   // complexType
                    // The reference is given its target directly, so no lookup by fingerprint is
                    // needed. It replaces any reference set from the type attribute.
                    SchemaTypeImpl schemaType = ((XSDComplexType)child).getComplexType();
                    TypeReference ref = new TypeReference(schemaType.getFingerprint(),
                                                           element.getConfiguration(),
                                                           (XSDComplexType)child);
                    ref.setTarget(schemaType);
                    element.setTypeReference(ref);
                    schemaType.setContainingDeclaration(elementNameCode, true);
                    break;
                case 604:   // identity constraints
                case 605:
                case 628:
                    IdentityConstraint constraint = ((XSDIdentityConstraint)child).getIdentityConstraint();
                    // Constraints are added in document order.
                    element.addIdentityConstraint(constraint);
                    break;
                case 625:   // simpleType
                    schemaType = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    ref = new TypeReference(schemaType.getFingerprint(),
                                                           element.getConfiguration(),
                                                           (XSDSimpleType)child);
                    ref.setTarget(schemaType);
                    element.setTypeReference(ref);
                    schemaType.setContainingDeclaration(elementNameCode, true);
                    break;
            }
        }
    }


}
