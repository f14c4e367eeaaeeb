package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Err;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.Value;

/**
 * Attribute group declaration holding its own attribute uses, references to other groups and an
 * optional local wildcard. The effective attribute uses and wildcard are worked out again by
 * following the references each time they are asked for.
 */
public final class AttributeGroupDecl extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    private List attributes;
    private List references;
    private AttributeWildcard anyAttribute = null;
    /**
     * Stays -1 until setNameCode is called, so name lookups made before then pass -1 to the name
     * pool.
     */
    private int nameCode = -1;
    /**
     * Built on the first call to getDeclaredAttributes and reused after that. Uses added after
     * that first call are not included.
     */
    private IntHashMap declaredAttributes = null;
    private AttributeGroupDecl redefinedAttributeGroup;

    /**
     * Construct an empty AttributeGroupDecl.
     */

    public AttributeGroupDecl(SchemaAwareConfiguration config) {
        setConfiguration(config);
        attributes = new ArrayList(10);
        references = new ArrayList(10);
    }

    /**
     * Get the name of the attribute group
     *
     * @return the attribute group name
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the targetNamespace of the attribute group
     *
     * @return the target namespace URI
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Add an attribute use to the attribute group
     *
     * @param attr the attribute use to add
     */

    public void addAttributeUse(AttributeUse attr) {
        // Null uses are dropped, so the list never holds null.
        if (attr == null) return;
        attributes.add(attr);
    }

    /**
     * Add a reference to a declared attribute group to this attribute group
     *
     * @param attrGroup the reference to the attribute group to add
     */

    public void addAttributeGroupReference(AttributeGroupReference attrGroup) {
        if (attrGroup == null) return;
        references.add(attrGroup);
    }

    /**
     * Set the former declaration of the attribute group (redefine)
     *
     * @param other The attribute group declaration that this declaration replaces
     */

    public void setRedefinedAttributeGroupDecl(AttributeGroupDecl other) {
        redefinedAttributeGroup = other;
    }

    /**
     * Return an iteration over the locally-declared attributes
     *
     * @return an iteration over the local attribute uses listed in the definition of this attribute group
     */

    public Iterator getLocalAttributes() {
        return attributes.iterator();
    }

    /**
     * Return an iterator over the locally-referenced attribute groups
     *
     * @return an iterator over the local attribute group references listed in the definition of this attribute group
     */

    public Iterator getLocalAttributeGroupReferences() {
        return references.iterator();
    }

    /**
     * Look for cycles in the Attribute Group definition
     *
     * @param references a stack of components used to detect cycles
     * @param sCompiler  the compiler in use
     * @throws SchemaException
     *          if a cycle is found
     */

    public void lookForCycles(Stack references, SchemaCompiler sCompiler)
            throws SchemaException {
        // The stack holds the chain of groups and references being followed. Finding this group
        // already on it means the group reaches itself through its references.
        if (references.contains(this)) {
            throw new SchemaException("The definition of attribute group " +
                    Err.wrap(sCompiler.getNamePool().getDisplayName(getFingerprint())) + " is circular", this);
        }
        Iterator iter = getLocalAttributeGroupReferences();
        // Push before visiting the references and pop after, so the stack holds only the current
        // path. Two sibling references to the same group are therefore not taken as a cycle.
        references.push(this);
        while (iter.hasNext()) {
            AttributeGroupReference group = (AttributeGroupReference) iter.next();
            group.lookForCycles(references, sCompiler);
        }
        references.pop();
    }

    /**
     * Get the local wildcard (not taking intersections with other wildcard)
     *
     * @return the AttributeWildcard locally defined here
     */

    public AttributeWildcard getLocalAttributeWildcard() {
        return anyAttribute;
    }

    /**
     * Finds the wildcard used on this attribute group. Where more than one attribute
     * group is involved, the wildcard that results is the intersection of the
     * wildcards of each attribute group used. This method finds that.
     *
     * @param sCompiler is used in querying other schema components inside this one.
     * @return the intersected wildcard, or null if there is none
     * @throws UnresolvedReferenceException
     *          if there are unresolved references
     */

    public AttributeWildcard getAttributeWildcard(SchemaCompiler sCompiler)
            throws UnresolvedReferenceException {

        // Start from the local wildcard and intersect in each referenced group's effective
        // wildcard. Groups without a wildcard are skipped rather than narrowing the result. With
        // no wildcard anywhere, the result is null.
        AttributeWildcard awc = getLocalAttributeWildcard();
        Wildcard wat = (awc == null ? null : awc.getWildcard());

        Iterator groups = getLocalAttributeGroupReferences();
        while (groups.hasNext()) {
            AttributeWildcard gawc = ((AttributeGroupReference)groups.next()).getAttributeWildcard(sCompiler);
            Wildcard gat = (gawc == null ? null : gawc.getWildcard());
            if (gat != null) {
                if (wat == null) {
                    wat = gat;
                } else {
                    wat = Wildcard.makeIntersection(wat, gat);
                }
            }
        }

        // A new AttributeWildcard is built around the result, even when only the local wildcard
        // exists.
        return (wat == null ? null : new AttributeWildcard(wat));
    }

    /**
     * Get an iterator over the attribute uses
     *
     * @return an iterator over the attribute uses
     */

    public Iterator getAttributeUses() {
        // Recomputed on every call. The order is the direct uses first, then each referenced
        // group's uses in reference order, applied recursively.
        List list = new ArrayList(20);
        gatherAttributeUses(list);
        return list.iterator();
    }

    /**
     * Adds attribute uses to a list
     *
     * @param list the List to be added to: a list of AttributeUses
     */

    public void gatherAttributeUses(List list) {

        // first do the attribute uses declared directly here

        Iterator direct = attributes.iterator();
        while (direct.hasNext()) {
            AttributeUse a = (AttributeUse) direct.next();
            list.add(a);
        }

        // then do those declared in referenced attributeGroups

        for (int i = 0; i < references.size(); i++) {
            AttributeGroupDecl decl = (AttributeGroupDecl) ((AttributeGroupReference) references.get(i)).getTarget();
            decl.gatherAttributeUses(list);
        }

    }

    /**
     * Get the display name of the attribute group
     *
     * @return the display name
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Set the anyAttribute
     *
     * @param wildcard the attribute wildcard
     */

    public void setAnyAttribute(AttributeWildcard wildcard) {
        anyAttribute = wildcard;
    }

    /**
     * Tries to resolve all references it has, and checks for cycles.
     * We set the fixup status so we don't do this twice.
     */
    public boolean fixup(SchemaCompiler sCompiler) throws SchemaException {
        // Only the first call does the work. The status is set to 2 before any recursion. Calls
        // made after that skip straight to status 3 and return true.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);

            // fixup all the contained attribute uses
            Iterator iter = attributes.iterator();
            while (iter.hasNext()) {
                AttributeUse use = (AttributeUse) iter.next();
                // An unresolved declaration marks the group as failed, but the loop carries on so
                // every reference is visited.
                AttributeDecl decl = (AttributeDecl)PreparedSchema.validateReference(use, sCompiler);
                if(decl == null){
                    setFixupStatus(4);
                    continue;
                }
                if(!decl.fixup(sCompiler)) {
                    setFixupStatus(4);
                }
            }

            // fixup all the contained attribute group references
            iter = references.iterator();
            while (iter.hasNext()) {
                AttributeGroupReference ref = (AttributeGroupReference) iter.next();
                // An unresolved group reference marks both the reference and this group as failed.
                AttributeGroupDecl decl = (AttributeGroupDecl)PreparedSchema.validateReference(ref, sCompiler);
                if(decl == null){
                    ref.setFixupStatus(4);
                    setFixupStatus(4);
                    continue;
                }
                if(!decl.fixup(sCompiler)) {
                    setFixupStatus(4);
                }
            }

            // The cycle check runs only when every reference resolved, because it looks groups up
            // by name.
            if(getFixupStatus() == 4){
                return false;
            }
            
            // Throws SchemaException on a cycle, which leaves the status at 2.
            lookForCycles(new Stack(), sCompiler);
            
        }
        setFixupStatus(3);
        return true;
    }

    public boolean validate(SchemaCompiler sCompiler) throws SchemaException {
        boolean result = true;

        // Fix up first if that has not been done. A failed fixup fails validation with no further
        // checks.
        if (getFixupStatus() == 0) {
            result = fixup(sCompiler);
        }
        if (getFixupStatus() == 4) {
            setValidationStatus(4);
            return false;
        }

        // Status 2 here means validate has been re-entered for this group while its own validation
        // is still running, which happens only through a circular definition. Status 3 returns
        // true and status 4 false, without repeating the checks.
        switch (getValidationStatus()) {
            case 0:
                break;
            case 2:
                sCompiler.error("The definition of attribute group " +
                        Err.wrap(sCompiler.getNamePool().getDisplayName(getFingerprint())) + " is circular", this);
                return false;
            case 3:
                return true;
            case 4:
                return false;
        }

        // Marked as in progress before the contained components are validated, so re-entry is
        // caught above.
        setValidationStatus(2);

        // validate all the contained attribute uses
        Iterator iter = attributes.iterator();
        while (iter.hasNext()) {
            UserSchemaComponent structure = (UserSchemaComponent) iter.next();
            // Uses &= so the remaining components are still validated after a failure and every
            // error gets reported.
            result &= structure.validate(sCompiler);
        }

        // validate all the contained attribute group references
        iter = references.iterator();
        while (iter.hasNext()) {
            AttributeGroupReference ref = (AttributeGroupReference) iter.next();
            result &= ref.validate(sCompiler);
        }

        // Stop before the wildcard and attribute-use checks when any contained component failed,
        // since those checks read the resolved targets.
        if (!result) {
            setValidationStatus(4);
            return false;
        }

        // validate the overall wildcard
        AttributeWildcard wild = getAttributeWildcard(sCompiler);
        if (wild != null) {
            result = wild.validate(sCompiler);
        }

        // validate all the attribute uses, including those from referenced groups
        if (result) {

            // Holds the display name of the ID-typed attribute found most recently.
            String foundID = null;
            Iterator agi = getAttributeUses();
            IntHashSet fingerprints = new IntHashSet(10);
            TypeHierarchy th = sCompiler.getConfiguration().getTypeHierarchy();

            while (agi.hasNext()) {
                AttributeUse att = (AttributeUse) agi.next();

                // The ID and duplicate checks below run only while result is still true. Once one
                // use fails, the uses after it are validated but not checked for IDs or
                // duplicates.
                result &= att.validate(sCompiler);

                // check for multiple ID attributes and duplicate attribute names

                if (result) {

                    AttributeDecl decl = (AttributeDecl)att.getTarget();
                    SimpleType stype = decl.getSimpleType();
                    // An attribute counts as an ID attribute when its type is atomic and a subtype
                    // of ID. A second one is an error.
                    if (stype.isAtomicType() &&
                            stype.getFingerprint() != 573 &&
                            th.isSubType((AtomicType)stype, BuiltInAtomicType.ID)) {
                        if (foundID != null) {
                            sCompiler.error("Attribute group contains more than one ID attribute (" + foundID + ", " + att.getDisplayName() + ')', this);
                            result = false;
                        }
                        // Overwritten each time, so a third ID attribute is reported against the
                        // second.
                        foundID = att.getDisplayName();
                    }

                    // Duplicates are found by fingerprint. The same attribute reached through two
                    // referenced groups is therefore reported as well.
                    int key = att.getFingerprint();
                    if (fingerprints.contains(key)) {
                        sCompiler.error("Attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " appears more than once in attribute group", this);
                        result = false;
                    }
                    fingerprints.add(key);
                }
            }

        }

        // A group that redefines another must be a valid restriction of the group it replaces.
        if (redefinedAttributeGroup != null) {
            result &= isValidRestriction(redefinedAttributeGroup, sCompiler);
        }

        // Status 3 is set whether or not errors were found. The return value carries the outcome.
        setValidationStatus(3);
        return result;
    }

    /**
     * Test whether this attribute group is a valid restriction of a given attribute
     * group
     *
     * @param base      The group against which this one is validated
     * @param sCompiler The schema compiler invoking the validation
     * @return true if validation succeeded, false if it failed (in which case the compiler
     *         will have recorded the error messages
     * @throws SchemaException
     *          if some unexpected aspect of the schema was encountered during validation
     */

    public boolean isValidRestriction(AttributeGroupDecl base, SchemaCompiler sCompiler) throws SchemaException {

        boolean result = true;

        // For each attribute use in the derived component, check that it matches:
        // - the corresponding use in the base (if present)
        // - otherwise the wildcard in the base (if present)

        Iterator attributes = getAttributeUses();
        while (attributes.hasNext()) {
            AttributeUse att = (AttributeUse)attributes.next();
            // Prohibited uses in the derived group need no counterpart in the base.
            if (att.isProhibited()) {
                continue;
            }
            int fp = att.getFingerprint();
            // A linear search that rebuilds the full list of uses on each lookup.
            AttributeUse baseAtt = base.getAttributeUse(fp);

            if (baseAtt != null && !baseAtt.isProhibited()) {

                // Check rule 2.1: "If there is an attribute use in the {attribute uses} of the base
                // with the same name and namespace as the attribute use, R, then all of the
                // following must be true ..."

                // (i) The base value of 'use' must be 'optional'

                if (baseAtt.isRequired() && ! att.isRequired()) {
                    sCompiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " is optional but the base attribute is required", this);
                    result = false;
                }

                // (ii) The component {type definition} of the {attribute declaration} of the
                // derived attribute use must be validly derived from the {type definition} of the
                // {attribute declaration} of the base attribute use given the empty set, as defined in
                // Type Derivation OK (Simple) ($3.14.6) (if it is simple) or Type Derivation OK (Complex)
                // ($3.4.6) (if it is complex).

                // @todo deal properly with the situation where the base type is complex

                AttributeDecl decl = (AttributeDecl)att.getTarget();
                AttributeDecl baseDecl = (AttributeDecl)baseAtt.getTarget();
                String reason = UserSimpleType.isTypeDerivationOK(
                        decl.getSimpleType(),
                        baseDecl.getSimpleType(),
                        0);
                if (reason != null) {
                    sCompiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " is inconsistent with the base type. " + reason, this);
                    result = false;
                }

                // (iii) either the base attribute use has no {value constraint] or
                //        the derived attribute use has a {value constraint} with the same value. The "same value"
                //        condition is defined as follows: Two values are the same if they are both valid with respect
                //        to the {type definition} and have the same normalized values. ...

                Value baseFixed = baseAtt.getFixedValue();
                if (baseFixed == null) {
                    baseFixed = baseDecl.getFixedValue();
                }
                if (baseFixed != null) {
                    if (att.getUnderlyingDefaultValue() != null) {
                        sCompiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                                " has a default value but the base attribute is fixed", this);
                        result = false;
                    }
                    Value attFixed = att.getUnderlyingFixedValue();
                    if (attFixed != null) {
                        // Fixed values are compared through their schema-comparable forms, not by
                        // object identity.
                        if (!attFixed.getSchemaComparable().equals(baseFixed.getSchemaComparable())) {
                            sCompiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                                " has a fixed value different from that of the base attribute", this);
                            result = false;
                        }
                    } else {
                        sCompiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " must have the same fixed value as the base attribute", this);
                        result = false;
                    }
                }

            } else {
                // no matching attribute in the base:
                // a wildcard in the base should allow it

                AttributeWildcard wild = base.getAttributeWildcard(sCompiler);
                if (wild == null) {
                    sCompiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " is " + (baseAtt==null ? "not defined" : "prohibited") + " in the base type", this);
                    result = false;
                } else {
                    // Only the namespace URI is matched against the wildcard. The local name plays
                    // no part.
                    String uri = sCompiler.getNamePool().getURI(fp);
                    if (!wild.getWildcard().matches(uri)) {
                        sCompiler.error("Invalid restriction: attribute " + Err.wrap(att.getDisplayName(), Err.ATTRIBUTE) +
                            " is " + (baseAtt==null ? "not defined" : "prohibited") + " in the base type", this);
                        result = false;
                    }
                }
            }
        }

        // The base may contain required attributes that are not in the derived attribute use.

        Iterator baseAttributes = base.getAttributeUses();
        // Every required base attribute must appear, by fingerprint, in the derived group.
        while (baseAttributes.hasNext()) {
            AttributeUse baseAtt = (AttributeUse)baseAttributes.next();
            if (baseAtt.isRequired()) {
                AttributeUse thisAtt = getAttributeUse(baseAtt.getFingerprint());
                if (thisAtt == null) {
                    sCompiler.error("Invalid restriction: base type has a required attribute " +
                            Err.wrap(baseAtt.getDisplayName(), Err.ATTRIBUTE), this);
                    result = false;
                }
            }
        }

        // If the base has a wildcard, check that the derived wildcard allows a subset of the same namespaces.

        AttributeWildcard wild = getAttributeWildcard(sCompiler);
        if (wild != null) {
            AttributeWildcard baseWild = base.getAttributeWildcard(sCompiler);
            if (baseWild == null) {
                sCompiler.error("Invalid restriction: this type has an <xs:anyAttribute> but the base type does not", this);
                return false;
            } else {
                // Null means the derived wildcard has no list of namespaces. It is then tested
                // against the single namespace the base wildcard disallows.
                Iterator allowed = wild.getWildcard().getAllowedNamespaces();
                if (allowed != null) {
                    while (allowed.hasNext()) {
                        String uri = (String)allowed.next();
                        if (!baseWild.getWildcard().matches(uri)) {
                            sCompiler.error("Invalid restriction: this type has an <anyAttribute> allowing namespace " + Err.wrap(uri) + ", which the base type does not allow", this);
                            return false;
                        }
                    }
                } else {
                    String disallowed = baseWild.getWildcard().getDisallowedNamespace();
                    if (disallowed != null && wild.getWildcard().matches(disallowed)) {
                        if (disallowed.length() == 0) {
                            disallowed = "##any";
                        }
                        sCompiler.error("Invalid restriction: this type has an <anyAttribute> allowing namespace " + Err.wrap(disallowed) + ", which the base type does not allow", this);
                        return false;
                    }
                }
                // The derived processContents must be no weaker than the base's.
                if (!Wildcard.isNotStronger(baseWild.getWildcard().getProcessContents(), wild.getWildcard().getProcessContents())) {
                    sCompiler.error("Invalid <anyAttribute> restriction: this type has a weaker processContents than the base type", this);
                    return false;
                }
            }
        }

        return result;
    }

    /**
     * Check whether this component is the same as another declaration of the same component. This is
     * relevant when a redefinition reads in a component that has already been read in. We do loose
     * checking: if the component name and the source location match, then we assume that the two
     * declarations are versions of the same.
     *
     * @param other a different declaration of the same component
     * @return true if this is a possible redefinition of the other
     */

    public boolean isSameDeclaration(AttributeGroupDecl other) {
        // Same name and same source location count as the same declaration. The system ID on this
        // side must be non-null.
        return this == other ||
            (getFingerprint() == other.getFingerprint() &&
            getLineNumber() == other.getLineNumber() &&
            getColumnNumber() == other.getColumnNumber() &&
            getSystemId().equals(other.getSystemId()));
    }

    public int getFingerprint() {
        // Keeps the low 20 bits of the name code. For example, 0x300042 gives 0x00042.
        return nameCode & NamePool.FP_MASK;
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public IntHashMap getDeclaredAttributes() {
        // Keyed by fingerprint. A later use with the same fingerprint replaces an earlier one.
        if (declaredAttributes == null) {
            IntHashMap map = new IntHashMap(10);
            Iterator iter = getAttributeUses();
            while (iter.hasNext()) {
                AttributeUse use = (AttributeUse) iter.next();
                map.put(use.getFingerprint(), use);
            }
            declaredAttributes = map;
        }
        return declaredAttributes;
    }

    /**
     * Returns the first match in getAttributeUses order, so direct uses win over those from
     * referenced groups.
     */
    public final AttributeUse getAttributeUse(int fingerprint) {
        Iterator iter = getAttributeUses();
        while (iter.hasNext()) {
            AttributeUse att = (AttributeUse)iter.next();
            if (att.getFingerprint() == fingerprint) {
                return att;
            }
        }
        return null;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("attributeGroup");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // The targetNamespace attribute is left out when the namespace is null or empty.
        if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }

        serializeContents(serializer);

        serializer.endElement();
    }

    public void serializeContents(SchemaModelSerializer serializer) throws XPathException {
        Iterator uses = getAttributeUses();
        while (uses.hasNext()) {
            AttributeUse use = (AttributeUse)uses.next();
            use.serialize(serializer);
        }
        // With a null compiler, references resolve only through the configuration's super-schema.
        // The wildcard is computed twice.
        if (getAttributeWildcard(null) != null) {
            getAttributeWildcard(null).serialize(serializer);
        }
    }

}
