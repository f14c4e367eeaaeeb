package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Err;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.Cardinality;

/**
 * Class to represent a reference to a model group
 */
public class ModelGroupParticle extends Particle implements ComponentReference, UserSchemaComponent {

    /**
     * This is the fingerprint of the referenced group, used to look it up in tryToResolve.
     */
    private int fingerprint;

// Constructor

    public ModelGroupParticle(SchemaAwareConfiguration config, SourceLocator locator) {
        setLocator(locator);
        setConfiguration(config);
    }

    public boolean isResolved() {
        return target!=null;
    }

    /**
     * Get the model group referenced by this particle
     *
     * @return the model group
     * @throws UnresolvedReferenceException if the reference has not been resolved
     */

    public ModelGroup getGroup()
      throws UnresolvedReferenceException{
        // This throws UnresolvedReferenceException while target is null.
        return ((ModelGroup) getTarget());
    }

    /**
     * Set the fingerprint of the referenced model group
     */

    public void setFingerprint(int fingerprint) {
        this.fingerprint = fingerprint;
    }

    /**
     * Get the fingerprint of the referenced model group
     */

    public int getFingerprint() {
        return fingerprint;
    }

    public int getSymbolSpace() {
        return 804;
    }

    /**
     * Determine whether this particle is emptiable, that is to say,
     * whether it matches an empty sequence
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // With minOccurs 0, the result is true without resolving the group, so this works even
        // before the reference is resolved.
        if (getMinOccurs()==0) {
            return true;
        }
        return getGroup().isEmptiable();
    }

    /**
     * Determine whether this particle is pointless, that is to say,
     * whether it never matches anything other than a single empty sequence
     *
     * @param container the particle that (indirectly) contains this one,
     *                  which on some definitions may be pointless
     * @return true if this is a pointless model group particle
     */

    public boolean isPointless(ModelGroup container) {
        // Only a particle that occurs exactly once (1..1) can be pointless; any other occurrence
        // range makes it meaningful. The cast throws if the reference is unresolved.
        return (getMinOccurs()==1 && getMaxOccurs()==1 && ((ModelGroup)getTarget()).isPointless(container));
    }

    /**
     * Get the type of element in content with a given name.
     * Returns null if there is no content declared with this name
     *
     * @param fingerprint identifies the name of the child element node
     */

    public SchemaType getElementParticleType(int fingerprint) {
        return getGroup().getElementParticleType(fingerprint);
    }


    /**
     * Determine the cardinality of content with a given name
     *
     * @param fingerprint identifies the name of the child element node
     * @return the cardinality within the group, combined with the occurrence limits of this particle
     */

    public int getElementParticleCardinality(int fingerprint) {
        // The group's cardinality for the name is scaled by this particle's own occurrence range.
        // For example, EXACTLY_ONE inside a particle with occurrence (0, unbounded) gives
        // zero-or-more.
        int card = getGroup().getElementParticleCardinality(fingerprint);
        return Cardinality.multiply(card,
                computeParticleCardinality(getMinOccurs(), getMaxOccurs()));        
    }

    /**
     * Gather the names of the elements permitted as children by this particle.
     *
     * @param result a pre-populated IntHashSet, which on exit will hold the list of permitted element names
     * @param ignoreWildcards if set to true, wildcards are ignored when finding the permitted elements
     */

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards)
    throws SchemaException{
        getGroup().gatherAllPermittedElements(result, ignoreWildcards);
    }

    /**
     * Validate the model group particle
     *
     * @param compiler the Schema Compiler
     * @return true if the particle is valid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        switch (getValidationStatus()) {
            case 3:
                return true;
            case 2:
                return false;
            case 4:
                return false;
        }
        // After this call, isResolved() tells whether the reference could be bound to a group.
        ModelGroup decl = (ModelGroup) PreparedSchema.validateReference(this, compiler);
        boolean result;
        if (isResolved()) {
            result = decl.validate(compiler);
            // A maxOccurs of -1 means unbounded. An xs:all group is allowed only when this
            // particle occurs at most once.
            if (result && (getMaxOccurs()==UNBOUNDED || getMaxOccurs() > 1)) {
                // get(0) needs a non-empty particle list. ModelGroupDefinition.validate returns
                // false for an empty content model, so that case does not reach this line.
                Particle first = (Particle)decl.getListOfParticles(false).get(0);
                if (first instanceof ModelGroupParticle) {
                    Term t = first.getTerm();
                    if (t instanceof AllModelGroup) {
                        compiler.error("A group defined using <xs:all> cannot occur more than once", this);
                        result = false;
                    }
                }
            }
        } else {
            result = false;
            setValidationStatus(4);
        }
        return result;
    }

    public void compile(SchemaCompiler compiler) throws SchemaException{
        ((ModelGroup)getTarget()).compile(compiler);
    }

    /**
     * Get the term within the group particle
     *
     * @return the Term
     */

    public Term getTerm() {
        return getGroup();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A null result means the reference could not be bound. Fixup then fails, and no cycle
        // check is attempted.
        SchemaComponent decl = PreparedSchema.validateReference(this, compiler);
        if (decl==null) {
            setFixupStatus(4);
            return false;
        }
        // A fresh stack starts the cycle search at this reference.
        lookForCycles(new Stack(), compiler);
        setFixupStatus(3);
        return true;
    }


    /**
     * Perform additional checks when looking for cycles, if any
     * @param references the components already visited
     */
    public void lookForCycles(Stack references, SchemaCompiler compiler)
    throws SchemaException, UnresolvedReferenceException {
        // The stack is checked before resolving, so a particle already being visited is reported
        // as circular.
        if (references.contains(this)) {
            String err = "The definition of group " +
                    Err.wrap(getConfiguration().getNamePool().getDisplayName(getFingerprint())) + " is circular";
            throw new SchemaException(err);
        }
        // Resolution is attempted here because cycle checking can run before fixup has bound the
        // target.
        tryToResolve(compiler);
        if (isResolved()) {
            getGroup().lookForCycles(references, compiler);
        }
    }

    public SchemaComponent getTarget() throws UnresolvedReferenceException{
        if (target==null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    public void tryToResolve(SchemaCompiler compiler) {
        // An existing target is never replaced.
        if (target == null) {
            target = compiler.getPreparedSchema().getGroup(getFingerprint());
        }
        // if not found in the schema being compiled, look in the configuration's super schema
        if (target == null) {
            target = compiler.getConfiguration().getSuperSchema().getGroup(getFingerprint());
        }
    }

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("modelGroupParticle");
        serializer.emitAttribute("minOccurs", ""+getMinOccurs());
        // Any negative maxOccurs is written as "unbounded".
        serializer.emitAttribute("maxOccurs", (getMaxOccurs()<0 ? "unbounded" : ""+getMaxOccurs()));
        // Named definitions are written once elsewhere and referenced here by id. Other groups are
        // serialized inline within the particle.
        if (getGroup() instanceof ModelGroupDefinition) {
            serializer.emitAttribute("ref", serializer.getId(getGroup(), false));
        } else {
            getGroup().serialize(serializer);
        }
        serializer.endElement();
    }



}
