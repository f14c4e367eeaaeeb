/*
 * Represents a user-defined complex type through compilation and later use. fixup resolves the
 * base type and the simple content type, then fixes up the particle and attributes. validate runs
 * fixup, checks the derivation, and compiles the content model into a finite state machine. For a
 * restriction, it also checks the content and attributes against the base type. Each phase records
 * a status, so it runs once per type, and recursion through base types stops at a type already in
 * progress. The effective particle and combined attributes are built lazily and cached.
 */
package com.welromex.schema;

import com.welromex.fsa.AutomatonState;
import com.welromex.fsa.FiniteStateMachine;
import com.welromex.fsa.NonDeterminizedState;
import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * A complex type defined in a schema. Its content model (the particle of the type, preceded by that of
 * the base type for a derivation by extension) is compiled into a deterministic finite state machine.
 */

public class UserComplexType extends SchemaTypeImpl
        implements ComplexType, UserSchemaComponent, SerializableSchemaComponent {

    /**
     * The particle as defined on this type, and the effective one including the base type's particle
     */
    private Particle particle;
    /**
     * Built lazily by getContentParticle and then kept. setParticle does not clear it, so the
     * particle must be set before the content model is first used.
     */
    private Particle contentParticle;
    private AttributeGroupDecl attributes;
    /**
     * Cached by getCombinedAttributeGroup and null until first requested.
     */
    private AttributeGroupDecl combinedAttributes;
    private List assertions = new ArrayList(2);
    private boolean mixed;
    private boolean simpleContent;
    private boolean complexContent;
    private boolean isAbstract;
    private boolean debug;
    private int block;
    /**
     * fixup replaces this with a reference already resolved to the simple type of the content.
     */
    private TypeReference simpleContentTypeReference;
    private FiniteStateMachine machine;
    /**
     * Set once compile has run, even when determinization failed and machine stayed null. A failed
     * compile is therefore not retried until recompile is called.
     */
    private boolean compiled;
    /** A type loaded from a component model (it has no source locator) holds all its attribute uses itself */
    private final boolean loaded;

    public UserComplexType(SchemaAwareConfiguration config, SourceLocator locator) {
        // A null locator means the type came from a component model. getCombinedAttributeGroup
        // then skips the base type's attributes, because this type already holds them all.
        loaded = locator == null;
        setConfiguration(config);
        setLocator(locator);
        // The type's own attribute uses are collected here from the start; the combined group is
        // built later on demand.
        attributes = new AttributeGroupDecl(config);
        attributes.setLocator(locator);
    }

    public boolean isSimpleType() {
        return false;
    }

    public boolean isAtomicType() {
        return false;
    }

    public void setParticle(Particle particle) {
        this.particle = particle;
    }

    public void addAttributeUse(AttributeUse use) {
        attributes.addAttributeUse(use);
    }

    public void addAttributeGroupReference(AttributeGroupReference ref) {
        attributes.addAttributeGroupReference(ref);
    }

    public void setAnyAttribute(AttributeWildcard wildcard) {
        attributes.setAnyAttribute(wildcard);
    }

    public void addAssertion(Assertion assertion) {
        assertions.add(assertion);
    }

    public void setMixed(boolean mixed) {
        this.mixed = mixed;
    }

    public boolean isMixedContent() {
        return mixed;
    }

    public void setSimpleContent(boolean simpleContent) {
        this.simpleContent = simpleContent;
    }

    public boolean isSimpleContent() {
        return simpleContent;
    }

    /**
     * A type with neither simple nor complex content (as loaded from a model) has empty content
     */
    public void setComplexContent(boolean complexContent) {
        this.complexContent = complexContent;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public int getBlock() {
        return block;
    }

    /**
     * Ask for the compiled content model to be displayed on System.err
     */
    public void setSaxonDebug(boolean debug) {
        this.debug = debug;
    }

    public void setSimpleContentTypeReference(TypeReference ref) {
        simpleContentTypeReference = ref;
    }

    public TypeReference getSimpleContentTypeReference() {
        return simpleContentTypeReference;
    }

    /**
     * Get the type of the content of a type with simple content (null otherwise)
     */
    public SimpleType getSimpleContentType() {
        if (!simpleContent || simpleContentTypeReference == null) {
            return null;
        }
        SchemaComponent t = simpleContentTypeReference.getTarget();
        // A SimpleTypeDefinition target is unwrapped to the simple type it defines; any other
        // target is cast directly.
        return (SimpleType)(t instanceof SimpleTypeDefinition ? ((SimpleTypeDefinition)t).getSimpleType() : t);
    }

    public void setFiniteStateMachine(FiniteStateMachine machine) {
        this.machine = machine;
        // Marks the type compiled, so that compile does not replace a machine supplied from
        // outside.
        compiled = true;
    }

    public AutomatonState getInitialState() {
        return machine.getInitialState();
    }

    /**
     * Get the effective particle: for a derivation by extension, a sequence of the base type's
     * particle and this type's own; null if the content allows no elements
     */
    private Particle getContentParticle() {
        if (contentParticle == null) {
            contentParticle = particle;
            SchemaType base = getBaseType();
            // Only derivation method 2 (extension) adds the base particle; a restriction keeps its
            // own particle alone, even if that is null. For example, if the base content is
            // sequence (a, b) and this type adds (c), the result is a new sequence of those two
            // particles. Elements a, b and c must then appear in that order.
            if (getDerivationMethod() == 2 && base instanceof UserComplexType) {
                Particle bp = ((UserComplexType)base).getContentParticle();
                // When only the base has a particle, that particle is reused as it is. When only
                // this type has one, contentParticle stays as particle.
                if (bp != null && particle != null) {
                    SequenceModelGroup seq = new SequenceModelGroup();
                    seq.setConfiguration(getConfiguration());
                    // The new group and particle use this type as their locator, so errors found
                    // in the combined model point to the derived type.
                    seq.setLocator(this);
                    seq.addParticle(bp);
                    seq.addParticle(particle);
                    ModelGroupParticle p = new ModelGroupParticle(getConfiguration(), this);
                    p.setTarget(seq);
                    contentParticle = p;
                } else if (bp != null) {
                    contentParticle = bp;
                }
            }
        }
        return contentParticle;
    }

    public boolean isEmptyContent() {
        Particle p = getContentParticle();
        // Simple or mixed content is never empty. Otherwise content is empty when complex content
        // is unset, or there is no particle, or the particle allows at most zero occurrences, or
        // it is a group with nothing in it.
        return !simpleContent && !mixed && (!complexContent || p == null || p.getMaxOccurs() == 0 ||
                p instanceof ModelGroupParticle && ((ModelGroupParticle)p).getGroup().isEmpty());
    }

    public boolean isEmptiable() {
        // A type with no particle at all counts as emptiable.
        return getContentParticle() == null || getContentParticle().isEmptiable();
    }

    public boolean isAllContent() {
        return getAllCompositor() != null;
    }

    /**
     * Get the particle of the xs:all group that forms the content model, directly or through a group
     * reference, or null if the content model is not an xs:all group
     */
    public ModelGroupParticle getAllCompositor() {
        Particle p = getContentParticle();
        // Follows group references that each hold exactly one particle. For example, a particle
        // for a group definition whose only particle is an xs:all group returns that inner
        // particle. Any other group shape, or a particle that is not a group, gives null.
        while (p instanceof ModelGroupParticle) {
            ModelGroup g = ((ModelGroupParticle)p).getGroup();
            if (g instanceof AllModelGroup) {
                return (ModelGroupParticle)p;
            }
            if (!(g instanceof ModelGroupDefinition) || g.getContentModelSize() != 1) {
                return null;
            }
            p = (Particle)g.iterateParticles().next();
        }
        return null;
    }

    /**
     * Get the attributes allowed by this type: its own attribute uses, then those of the base type that
     * it does not redefine; the attribute wildcard is this type's own, united with the base type's for
     * a derivation by extension
     */
    public AttributeGroupDecl getCombinedAttributeGroup() {
        if (combinedAttributes == null) {
            AttributeGroupDecl g = new AttributeGroupDecl(getConfiguration());
            g.setLocator(this);
            // The type's own uses go in first, so they take precedence over inherited uses with
            // the same fingerprint.
            for (Iterator it = attributes.getAttributeUses(); it.hasNext();) {
                g.addAttributeUse((AttributeUse)it.next());
            }
            AttributeWildcard own = attributes.getAttributeWildcard(null);
            Wildcard w = own == null ? null : own.getWildcard();
            SchemaType base = getBaseType();
            // A loaded type skips this block, so it neither inherits the base type's uses nor
            // unites the two wildcards.
            if (base instanceof UserComplexType && !loaded) {
                AttributeGroupDecl b = ((UserComplexType)base).getCombinedAttributeGroup();
                for (Iterator it = b.getAttributeUses(); it.hasNext();) {
                    AttributeUse u = (AttributeUse)it.next();
                    // An inherited use is added only when this type has no use with the same
                    // fingerprint, so a redefinition replaces the base use.
                    if (attributes.getAttributeUse(u.getFingerprint()) == null) {
                        g.addAttributeUse(u);
                    }
                }
                AttributeWildcard bw = b.getAttributeWildcard(null);
                // Under restriction, the base wildcard is dropped and only this type's own
                // wildcard applies. Under extension, the two are united, or the base wildcard is
                // taken alone if this type has none.
                if (getDerivationMethod() == 2 && bw != null) {
                    w = w == null ? bw.getWildcard() : Wildcard.makeUnion(w, bw.getWildcard());
                }
            }
            if (w != null) {
                g.setAnyAttribute(new AttributeWildcard(w));
            }
            combinedAttributes = g;
        }
        return combinedAttributes;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Status 0 means not yet started; any other status returns at once, giving true unless the
        // status is 4. A call that re-enters while the status is 2, through a cycle of base types,
        // therefore gets true and does not loop.
        if (getFixupStatus() != 0) {
            return getFixupStatus() != 4;
        }
        setFixupStatus(2);
        boolean ok = true;
        SchemaType base = null;
        if (getBaseTypeReference() != null) {
            // A user-defined base type is fixed up first, so its references are resolved before
            // this type relies on them.
            base = (SchemaType)PreparedSchema.validateReference(getBaseTypeReference(), compiler);
            ok = base != null && (!(base instanceof UserSchemaComponent) || ((UserSchemaComponent)base).fixup(compiler));
            // A base given as a simple type definition is replaced by the simple type it defines,
            // both locally and in the reference.
            if (ok && base instanceof SimpleTypeDefinition && ((SimpleTypeDefinition)base).getSimpleType() != null) {
                base = ((SimpleTypeDefinition)base).getSimpleType();
                getBaseTypeReference().setTarget(base);
            }
        }
        if (ok && simpleContent) {
            // Without an explicit reference, the type of the simple content is the base type
            // itself.
            SchemaType st = simpleContentTypeReference == null ? base :
                    (SchemaType)PreparedSchema.validateReference(simpleContentTypeReference, compiler);
            ok = st != null && (!(st instanceof UserSchemaComponent) || ((UserSchemaComponent)st).fixup(compiler));
            // A complex type used as the content type must itself have simple content. Its own
            // simple content type is then used in its place.
            if (ok && st instanceof ComplexType) {
                if (!((ComplexType)st).isSimpleContent()) {
                    compiler.error("The base type " + st.getDescription() + " of the complex type " + getDescription() +
                            " with simple content must be a simple type or a complex type with simple content", this);
                    ok = false;
                } else {
                    st = ((ComplexType)st).getSimpleContentType();
                }
            }
            if (ok && st != null) {
                // The reference is rebuilt already resolved, so getSimpleContentType never needs a
                // later lookup.
                simpleContentTypeReference = new TypeReference(st.getFingerprint(), getConfiguration(), this);
                simpleContentTypeReference.setTarget(st);
            }
        }
        if (particle != null) {
            // &= always evaluates its right side, so the particle and attributes are fixed up even
            // after an earlier failure and all their errors are reported.
            ok &= particle.fixup(compiler);
        }
        ok &= attributes.fixup(compiler);
        setFixupStatus(ok ? 3 : 4);
        return ok;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Uses the same status scheme as fixup: a type already validated, or still in progress,
        // returns at once.
        if (getValidationStatus() != 0) {
            return getValidationStatus() != 4;
        }
        setValidationStatus(2);
        // && skips the derivation checks when fixup fails, because the base type may then be
        // unresolved.
        boolean ok = fixup(compiler) && validateDerivation(compiler);
        if (ok) {
            // The non-short-circuit & runs attribute validation even when the particle fails, so
            // both sets of errors are reported.
            ok = (particle == null || particle.validate(compiler)) & attributes.validate(compiler);
        }
        if (ok && !simpleContent) {
            compile(compiler);
            // compile reports a content model that cannot be determinized and leaves machine null,
            // which makes validation fail here.
            ok = machine != null;
        }
        // Only a restriction (method 1) of a user-defined complex type is checked against its
        // base. The content model is checked unless the content is simple, and then the
        // attributes.
        if (ok && getDerivationMethod() == 1 && getBaseType() instanceof UserComplexType) {
            UserComplexType b = (UserComplexType)getBaseType();
            String reason = simpleContent ? null : isSubsumedBy(b, compiler);
            if (reason != null) {
                compiler.error("The complex type " + getDescription() +
                        " is not a valid restriction of its base type " + b.getDescription() + ". " + reason, this);
                ok = false;
            }
            // This runs even when the content model check failed, so attribute errors are reported
            // as well.
            ok &= getCombinedAttributeGroup().isValidRestriction(b.getCombinedAttributeGroup(), compiler);
        }
        setValidationStatus(ok ? 3 : 4);
        return ok;
    }

    /**
     * Check that the derivation from the base type is allowed
     */
    private boolean validateDerivation(SchemaCompiler compiler) throws SchemaException {
        SchemaType base = getBaseType();
        Set seen = new HashSet();
        // Walks up base types while they stay user-defined. Meeting this type, or any type twice,
        // means a cycle, for example A based on B based on A. The set also stops the walk on a
        // cycle that does not pass through this type.
        for (SchemaType t = base; t instanceof UserComplexType; t = t.getBaseType()) {
            if (t == this || !seen.add(t)) {
                compiler.error("The derivation of the complex type " + getDescription() + " is circular", this);
                return false;
            }
        }
        String reason = null;
        // The base type may block this derivation method. A simple base is allowed only when this
        // type has simple content.
        if (!base.allowsDerivation(getDerivationMethod())) {
            reason = "The base type " + base.getDescription() + " does not allow derivation by " +
                    (getDerivationMethod() == 2 ? "extension" : "restriction");
        } else if (base.isSimpleType() && !simpleContent) {
            reason = "A complex type with complex content cannot be derived from the simple type " + base.getDescription();
        }
        if (reason != null) {
            compiler.error(reason, this);
            return false;
        }
        // The base is validated before this type finishes, so its machine and combined attributes
        // are ready for the restriction checks in validate.
        return !(base instanceof UserComplexType) || ((UserComplexType)base).validate(compiler);
    }

    /**
     * Compile the content model into a deterministic finite state machine (once). A content model
     * that is not deterministic is reported, and leaves the type without a machine.
     */
    public void compile(SchemaCompiler compiler) throws SchemaException {
        if (compiled || simpleContent) {
            return;
        }
        // Set before the work starts, so a failure below is not retried; recompile clears it.
        compiled = true;
        FiniteStateMachine nfsa = new FiniteStateMachine(false);
        // This is the single final state, and the particle is compiled toward it. A null particle
        // makes start and end the same state, so only empty content is accepted.
        NonDeterminizedState end = new NonDeterminizedState(nfsa);
        end.setFinalState(true);
        Particle p = getContentParticle();
        // The machine's initial state reaches the compiled particle's start through a lambda
        // transition, which consumes no element.
        NonDeterminizedState start = p == null ? end :
                FiniteStateMachine.compileParticle(compiler, p, end, this, nfsa);
        ((NonDeterminizedState)nfsa.getInitialState()).addLambdaTransition(start);
        try {
            machine = FiniteStateMachine.determinize(nfsa);
        } catch (SchemaException e) {
            // A content model that cannot be determinized is reported as an error of this type,
            // and machine stays null.
            compiler.error("In the content model of the complex type " + getDescription() + ": " + e.getMessage(), this);
            return;
        }
        if (debug) {
            machine.display();
        }
    }

    /**
     * Once loaded from a component model, which holds fixed values as strings: type those of the attribute uses
     */
    public void elaborate() throws SchemaException {
        for (Iterator it = attributes.getAttributeUses(); it.hasNext();) {
            AttributeUse u = (AttributeUse)it.next();
            // Each fixed value is retyped against the simple type of its attribute declaration;
            // typedFixedValue decides which values stay as they are.
            u.setFixedValue(UserSimpleType.typedFixedValue(u.getFixedValue(),
                    u.getAttributeDeclaration().getSimpleType(), getConfiguration()));
        }
    }

    /**
     * Compile the content model again, after a change to the substitution group of one of its elements
     */
    public void recompile(SchemaCompiler compiler) throws SchemaException {
        // Both fields are cleared, so compile does not return early and no machine from before the
        // change survives a failed compile.
        compiled = false;
        machine = null;
        compile(compiler);
    }

    /**
     * Test whether the content model of this type is a valid restriction of that of another type
     *
     * @return null if it is, else the reason why not
     */
    public String isSubsumedBy(UserComplexType base, SchemaCompiler compiler) throws SchemaException {
        // Both machines are compiled on demand, because the base may not have been validated yet.
        compile(compiler);
        base.compile(compiler);
        if (machine == null || base.machine == null) {
            // A missing machine, from simple content or from a compile error already reported,
            // gives no reason here.
            return null;
        }
        if (mixed && !base.mixed) {
            return "The type allows mixed content but the base type does not";
        }
        // The base machine is passed first and this type's machine second. The string returned is
        // the reason for failure, or null.
        return FiniteStateMachine.subsumesMachine(base.machine, machine, compiler);
    }

    /**
     * Check that a complex type is derived from a given type by derivation methods that are not blocked
     *
     * @param block the blocked derivation methods (1 restriction, 2 extension)
     * @throws SchemaException if it is not
     */
    public static void checkTypeDerivation(ComplexType derived, SchemaType base, int block) throws SchemaException {
        int methods = 0;
        // Walks from derived up its base types until base is reached by identity or by equal
        // fingerprint. A fingerprint of -1 never matches, so such a base must be met by identity.
        // Each step's method is ORed into methods; for example, a restriction of an extension
        // gives 1|2 = 3.
        for (SchemaType t = derived; t != base && (t.getFingerprint() != base.getFingerprint() ||
                base.getFingerprint() == -1); t = t.getBaseType()) {
            // Reaching fingerprint 572, or a type with no base, before finding base means base is
            // not an ancestor.
            if (t.getFingerprint() == 572 || t.getBaseType() == null) {
                throw new SchemaException("The type " + derived.getDescription() +
                        " is not derived from the type " + base.getDescription());
            }
            methods |= t.getDerivationMethod();
        }
        // A blocked bit anywhere in the chain fails the check. With block 1, the chain above
        // (methods 3) is rejected.
        if ((methods & block) != 0) {
            throw new SchemaException("The type " + derived.getDescription() + " is derived from the type " +
                    base.getDescription() + " by a derivation method that is blocked");
        }
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("complexType");
        serializer.emitAttribute("id", serializer.getId(this, true));
        // Types that are anonymous or have fingerprint -1 get no name attributes, only the id used
        // to link to them.
        if (getFingerprint() != -1 && !isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            if (getTargetNamespace().length() > 0) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));
        serializer.emitAttribute("derivationMethod", getDerivationMethod() == 2 ? "extension" : "restriction");
        serializer.emitAttribute("abstract", "" + isAbstract);
        if (block != 0) {
            // Both bits set give "restriction extension". Bit 2 alone gives "extension", and bit 1
            // alone gives "restriction " with a trailing space.
            serializer.emitAttribute("block", ((block & 1) != 0 ? "restriction " : "") + ((block & 2) != 0 ? "extension" : ""));
        }
        // Simple content takes precedence over mixed, and mixed over empty, when choosing the
        // variety.
        serializer.emitAttribute("variety",
                simpleContent ? "simple" : mixed ? "mixed" : isEmptyContent() ? "empty" : "element-only");
        if (simpleContent) {
            serializer.emitAttribute("simpleType", serializer.getTypeLink(getSimpleContentType()));
        }
        // all the uses, inherited ones too, since prohibited uses are left out of the model
        for (Iterator it = getCombinedAttributeGroup().getAttributeUses(); it.hasNext();) {
            ((AttributeUse)it.next()).serialize(serializer);
        }
        AttributeWildcard w = getCombinedAttributeGroup().getAttributeWildcard(null);
        if (w != null) {
            w.serialize(serializer);
        }
        // Only the type's own particle is written, not the combined one. The machine written below
        // covers the full content model from getContentParticle.
        if (particle != null) {
            particle.serializeParticle(serializer);
        }
        if (machine != null) {
            machine.serialize(serializer);
        }
        for (int i = 0; i < assertions.size(); i++) {
            Assertion a = (Assertion)assertions.get(i);
            serializer.startElement("assertion");
            serializer.emitNamespaceContext(a.getNamespaceContext());
            serializer.emitAttribute("test", a.getConditionText());
            // xml:base is written only when the assertion has a base URI.
            if (a.getBaseURI() != null) {
                serializer.emitAttribute("xml:base", a.getBaseURI());
            }
            serializer.endElement();
        }
        serializer.endElement();
    }
}
