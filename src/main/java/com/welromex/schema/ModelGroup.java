package com.welromex.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Err;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.Cardinality;

/**
 * An abstract class representing an xsd:all, xsd:choice, or xsd:sequence
 */

public abstract class ModelGroup extends SchemaStructure
    implements UserSchemaComponent, Term {

    /**
     * Particles are kept in document order. When added through addParticle, a particle with both
     * minOccurs and maxOccurs of 0 is never stored, since it can match nothing.
     */
    protected List contentModel = new ArrayList(20);
    /**
     * Built on the first call and then cached. Later calls to addParticle or setContentModel do
     * not rebuild it.
     */
    private List simplifiedContentModel;

    public abstract String getCompositorName();

    public void addParticle(Particle particle) {
        // For example, minOccurs 0 with maxOccurs 0 is dropped, while minOccurs 0 with maxOccurs 1
        // is kept.
        if (particle != null &&
                !(particle.getMinOccurs()==0 && particle.getMaxOccurs()==0)) {
            contentModel.add(particle);
        }
    }

    /**
     * Set the content model of the group
     *
     * @param particles the contents of the group
     */

    public void setContentModel(List particles) {
        // The list is used as given: it is not copied, and zero-occurrence particles are not
        // filtered out.
        contentModel = particles;
    }

    /**
     * Ask whether this model group can match an empty sequence.
     *
     * @return true if this model group can match an empty sequence
     * @throws UnresolvedReferenceException if the target element reference has not been resolved
     */

    public abstract boolean isEmptiable() throws UnresolvedReferenceException;

    /**
     * Ask whether this particle is a pointless particle, that is, one whose removal would have no
     * effect on the set of strings accepted by the content model of the group to which it belongs
     *
     * @param container the containing model group
     * @return true if the simplified content model of this group is empty
     */

    public boolean isPointless(ModelGroup container) {
        // The container is not consulted here. A group counts as pointless only when its
        // simplified content is empty.
        return getSimplifiedContentModel().isEmpty();
    }

    public Iterator iterateParticles() {
        return contentModel.iterator();
    }

    /**
     * Get a List of Particles in the content model for the group.
     *
     * @param simplified if true, returns a content model in which pointless particles
     *                   have been recursively expanded, so that the returned list contains no
     *                   pointless subgroups
     */
    public List getListOfParticles(boolean simplified) {
        return simplified ? getSimplifiedContentModel() : contentModel;
    }

    public int getContentModelSize() {
        return contentModel.size();
    }

    /**
     * Ask whether the group is empty (contains no particles)
     *
     * @return true if the group contains no particles
     */

    public boolean isEmpty() {
        // This looks at the unsimplified content, so a group whose only particle is an empty
        // subgroup is not empty here, although it is pointless.
        return !iterateParticles().hasNext();
    }

    /**
     * Ask whether the group contains an xs:all
     *
     * @param simplified set to true to get the answer for the simplified content model
     * @return true if the group contains a a xs:all
     * @throws UnresolvedReferenceException if the group contains a ModelGroupParticle that has not
     *                                      yet been resolved
     */

    public boolean containsAll(boolean simplified) throws UnresolvedReferenceException {
        Iterator iter;
        if (simplified) {
            iter = getSimplifiedContentModel().iterator();
        } else {
            iter = contentModel.iterator();
        }
        // In this implementation only a nested group can produce true. The test does not look at
        // this group itself.
        while (iter.hasNext()) {
            Particle p = (Particle) iter.next();
            if (p instanceof ModelGroupParticle) {
                ModelGroupParticle mgp = (ModelGroupParticle) p;
                if (mgp.getGroup().containsAll(simplified)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return a variant in which all pointless model group particles contained within the model group
     * have been replaced by their own (simplified) contents.
     *
     * @return a List of Particles that forms the simplified content model
     */


    public List getSimplifiedContentModel() {
        if (simplifiedContentModel == null) {
            simplifiedContentModel = new ArrayList(contentModel.size());
            for (int i = 0; i < contentModel.size(); i++) {
                Particle p = (Particle) contentModel.get(i);
                if (p instanceof ModelGroupParticle) {
                    ModelGroup mgd = ((ModelGroupParticle) p).getGroup();
                    // Pointless subgroups are flattened recursively. For example, [a, (b, c), d]
                    // with a pointless (b, c) becomes [a, b, c, d]. The subgroup's own simplified
                    // list is cached as well.
                    if (p.isPointless(this)) {
                        simplifiedContentModel.addAll(mgd.getSimplifiedContentModel());
                    } else {
                        simplifiedContentModel.add(p);
                    }
                } else {
                    simplifiedContentModel.add(p);
                }
            }
        }
        return simplifiedContentModel;
    }


    /**
     * Check that there are no cycles in a group reference.
     */

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // The stack holds the chain of groups on the current path. Popping afterwards restores it
        // before the next sibling is visited.
        references.push(this);
        Iterator particles = iterateParticles();
        while (particles.hasNext()) {
            Particle particle = (Particle) particles.next();
            particle.lookForCycles(references, compiler);
        }
        references.pop();
    }

    /**
     * Validate this model group, checking all required constraints defined
     * on this element in the W3C specifications.
     * @return true if everything is OK; false if there is an error
     * that should prevent use of this model group.
     * @throws SchemaException if a construction error is found
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;

        ModelGroupParticle ref;
        Iterator parts = iterateParticles();
        while (parts.hasNext()) {
            Particle structure = (Particle) parts.next();
            if (structure instanceof ModelGroupParticle) {
                ref = (ModelGroupParticle) structure;
                // References are resolved lazily here. An unresolved group stops validation at
                // once with status 5, while other failures accumulate and end with status 4.
                ref.tryToResolve(compiler);
                if (ref.isResolved()) {
                    // &= keeps validating the remaining particles after a failure, so several
                    // errors can be reported in one pass.
                    result &= ref.getGroup().validate(compiler);
                } else {
                    String err =
                                "Group " +
                                        compiler.getNamePool().getDisplayName(ref.getFingerprint()) +
                                        " is referenced, but has not been declared";

                    compiler.error(err, this);
                    setValidationStatus(5);
                    return false;
                }
            } else {
                result &= structure.validate(compiler);
            }
        }
        if (!result) {
            setValidationStatus(4);
            return false;
        }

        // Maps each element fingerprint to the first declaration with that name found anywhere in
        // the nested content model.
        IntHashMap elements = new IntHashMap(20);
        result &= checkElements(elements, compiler);
        if (!result) {
            setValidationStatus(4);
            return false;
        }

        // An element in the content model must not be in the substitution group of another
        // element in the content model unless both have the same type
        Iterator iter = elements.valueIterator();
        while (iter.hasNext()) {
            ElementDecl e = (ElementDecl) iter.next();
            ElementDecl head = e;
            while (true) {
                // Walks up the substitution-group heads of each element. A head absent from the
                // content model does not end the walk; the walk moves on to that head's own head.
                head = head.getSubstitutionGroupOwner();
                if (head == null) {
                    break;
                }
                int h = head.getFingerprint();
                // A fingerprint of -1 ends the walk.
                if (h == -1) {
                    break;
                }
                ElementDecl prev = (ElementDecl) elements.get(h);
                if (prev != null) {
                    // If a head is present but e is not among its members, the walk stops there.
                    if (prev.getSubstitutionGroupMembers().contains(e)) {
                        // For example, if head a of type T and its member b of type U are both in
                        // the content model, the group is rejected.
                        if (!e.getType().isSameType(prev.getType())) {
                            String err =
                                        "An element " +
                                                Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                                " in the content model is in the substitution group of another element " +
                                                Err.wrap(prev.getDisplayName(), Err.ELEMENT) +
                                                " that is also in the content model, but has a different type";

                            compiler.error(err, this);
                            setValidationStatus(4);
                            return false;
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Collect the elements in the model into a hashmap, to check for duplicates.
     * While we are at it, check that all such elements have been resolved.
     */

    protected boolean checkElements(IntHashMap map, SchemaCompiler compiler)
        throws SchemaException, UnresolvedReferenceException {

        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = (Particle) iter.next();
            if (p instanceof ModelGroupParticle) {
                // Nested groups share one map, so duplicate names are detected across nesting
                // levels.
                if (!((ModelGroupParticle) p).getGroup().checkElements(map, compiler)) {
                    return false;
                }
            } else if (p instanceof ElementParticle) {
                ElementDecl e = ((ElementParticle) p).getDeclaration();
                if (e == null) {
                    String err = "Unresolved reference to element " +
                            Err.wrap(compiler.getNamePool().getDisplayName(p.getNameCode()), Err.ELEMENT);
                    compiler.error(err, this);
                    return false;
                }
                int key = e.getFingerprint();
                ElementDecl prev = (ElementDecl) map.get(key);
                if (prev == null) {
                    map.put(key, e);
                } else {
                    // A name may appear more than once only with equal types. The first
                    // declaration stays in the map.
                    if (!e.getType().equals(prev.getType())) {
                        String err = "Two elements with the same name " +
                                Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                " but different types appear in the content model";
                        compiler.error(err, this);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Get the type of the element particle within the content model whose name matches
     * a given fingerprint
     *
     * @param fingerprint the name fingerprint required
     * @return the element type
     */

    public SchemaType getElementParticleType(int fingerprint) {
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = (Particle) iter.next();
            // The first particle, in content-model order, that reports a type for the name wins.
            // Returns null if none does.
            SchemaType t = p.getElementParticleType(fingerprint);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    public int getElementParticleCardinality(int fingerprint) {
        Iterator iter = iterateParticles();
        // Starts at ALLOWS_ZERO, and particles that do not mention the element leave it unchanged.
        // Occurrences add up in a sequence and are combined by union in any other compositor.
        int card = StaticProperty.ALLOWS_ZERO;
        while (iter.hasNext()) {
            Particle p = (Particle) iter.next();
            int t = p.getElementParticleCardinality(fingerprint);
            if (t != StaticProperty.ALLOWS_ZERO) {
                if (this instanceof SequenceModelGroup) {
                    card = Cardinality.sum(card, t);
                } else {
                    card = Cardinality.union(card, t);
                }
            }
        }
        return card;
    }

  /**
     * Get all the elements that can appear within this content model
     *
     * @param result The IntHashSet used to hold the result; fingerprints of element names
     *               will be added to this set.
     * @param ignoreWildcards set to true if wildcards are to be ignored (e.g. in a choice where there are other elements)
     * @throws net.sf.saxon.type.SchemaException if validations occurs while elaborating the content model
     */

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = (Particle) iter.next();
            p.gatherAllPermittedElements(result, ignoreWildcards);
        }
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = (Particle) iter.next();
            p.compile(compiler);
        }
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // Only the first call, with status 0, does the work. Status 2 is set before recursing, so
        // reaching this group again through its own particles skips the body instead of recursing
        // without end.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);

            Iterator iter = contentModel.iterator();
            while (iter.hasNext()) {
                Particle p = (Particle) iter.next();
                p.fixup(compiler);
            }

            // Look for cycles not involving complex types: xs:group elements that contain references
            // to themselves via nested group references
            lookForCycles(new Stack(), compiler);
        }

        setFixupStatus(3);
        return true;
    }

    public Term getTerm() {
        return this;
    }

    /**
     * To serialize a schema we export the compiled form of the
     * schema as an XML document. This method generates the XML.
     *
     * @param serializer The output for the document tree
     * @throws net.sf.saxon.trans.XPathException if an error occurs writing to the serializer
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Particles are written from the unsimplified content, in their original order, inside an
        // element named after the compositor.
        String compositor = getCompositorName();
        serializer.startElement(compositor);
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = (Particle) iter.next();
            p.serializeParticle(serializer);
        }
        serializer.endElement();
    }
}
