package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Err;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A named model group definition in a schema.
 */

public class ModelGroupDefinition extends ModelGroup implements SerializableSchemaComponent {

    /**
     * Name-pool code; the low 20 bits are the fingerprint, and the bits above them are not used
     * for identity.
     */
    private int nameCode;
    private ModelGroupDefinition redefinedModelGroupDefinition;

    /**
     * Create a ModelGroupDefinition
     */

    public ModelGroupDefinition(SchemaAwareConfiguration config, SourceLocator locator) {
        setLocator(locator);
        setConfiguration(config);
    }

    /**
     * Set the group that this group redefines (and hides)
     */

    public void setRedefinedModelGroupDefinition(ModelGroupDefinition r) {
        redefinedModelGroupDefinition = r;
    }

    /**
     * Get the name of the group
     *
     * @return the name, as an integer in the name pool
     */

    public int getNameCode() {
        return nameCode;
    }

    /**
     * The fingerprint is the name code with all but its low 20 bits cleared. For example,
     * 0x00300005 gives 5.
     */
    public int getFingerprint() {
        return nameCode & NamePool.FP_MASK;
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Get the local name of the group definition
     *
     * @return the local name as a string
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * A definition is emptiable only if every particle in it is emptiable. A definition with no
     * particles is emptiable.
     */
    public boolean isEmptiable() throws UnresolvedReferenceException {
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = (Particle) iter.next();
            if (!p.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determine whether this particle is pointless, that is to say,
     * whether it never matches anything other than a single empty sequence
     *
     * @param container the particle that (indirectly) contains this one,
     *                  which on some definitions may be pointless
     */

    public boolean isPointless(Particle container) {
        return (contentModel.size()==0 || contentModel.size()==1);
    }

    /**
     * Perform additional checks when looking for cycles, if any
     * @param references the components already visited
     */

    public void lookForCycles(Stack references, SchemaCompiler compiler)
    throws SchemaException, UnresolvedReferenceException {
        // A circular reference is detected when this definition is already on the stack of
        // components being visited.
        if (references.contains(this)) {
            String err = "The definition of group " +
                    Err.wrap(getConfiguration().getNamePool().getDisplayName(getFingerprint())) + " is circular";
            // The content model is replaced with an empty list before throwing, so later walks
            // over this group find no particles and cannot loop through the cycle again.
            contentModel = new ArrayList(20);             
            throw new SchemaException(err, this);
        }
        super.lookForCycles(references, compiler);
    }


    /**
     * Check that the model group definition is valid according to the rules in the XSD specification
     *
     * @param compiler the Schema Compiler
     * @return true if the group definition is valid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        // Once validation has started or finished, later calls return without revalidating: false
        // for a group already found invalid, true otherwise.
        switch (getValidationStatus()) {
            case 2:
                return true;
            case 3:
                return true;
            case 4:
                return false;
        }
        // This status is set before any nested validation. A re-entrant call through a circular
        // reference therefore returns true at the switch above instead of recursing forever.
        setValidationStatus(2);
        if (contentModel == null || contentModel.isEmpty()) {
            String err = "The group should contain 'all' or 'sequence' or 'choice'";
            compiler.error(err, this);
            setValidationStatus(4);
            return false;
        }
        // Both this group and the group it redefines are wrapped in synthetic complex types with
        // the same base. The check is then whether the new one is subsumed by the old one, which
        // is what a valid redefinition requires.
        if (redefinedModelGroupDefinition != null) {
            TypeReference ref = new TypeReference(572, getConfiguration(), this);
            ref.setTarget(AnyType.getInstance());

            UserComplexType r = new UserComplexType(compiler.getConfiguration(), this);
            ModelGroupParticle rp = new ModelGroupParticle(compiler.getConfiguration(), null);
            rp.setTarget(this);
            r.setParticle(rp);
            r.setBaseTypeReference(ref);
            r.validate(compiler);

            UserComplexType b = new UserComplexType(compiler.getConfiguration(), redefinedModelGroupDefinition);
            ModelGroupParticle bp = new ModelGroupParticle(compiler.getConfiguration(), null);
            bp.setTarget(redefinedModelGroupDefinition);
            b.setParticle(bp);
            b.setBaseTypeReference(ref);
            b.validate(compiler);

            String problem = r.isSubsumedBy(b, compiler);
            if (problem != null) {
                compiler.error("Group " + getName() + " is not a valid restriction of the group that it redefines. " + problem, this);
                result = false;
            }
        }
        // The superclass check still runs after a redefinition error, so its errors are reported
        // too. The result stays false if either check failed.
        result &= super.validate(compiler);
        setValidationStatus( result ? 3 : 4 );
        return result;
    }

    public boolean isSameGroup(ModelGroupDefinition that) {
        // Two distinct objects count as the same group when they share a fingerprint and the same
        // source position, for example when one definition is loaded twice from the same document.
        return this == that ||
                (this.getFingerprint() == that.getFingerprint()
                    && this.getLineNumber() == that.getLineNumber()
                        && this.getColumnNumber() == that.getColumnNumber()
                            && this.getSystemId().equals(that.getSystemId()));
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // Passing true here marks this as the defining occurrence. Particles that reference the
        // group obtain its id with false and emit it as a ref.
        String id = serializer.getId(this, true);
        serializer.startElement("modelGroupDefinition");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // The targetNamespace attribute is written only for a non-empty namespace URI.
        if (getTargetNamespace() != null && getTargetNamespace().length() > 0) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = (Particle) iter.next();
            p.serializeParticle(serializer);
        }
        serializer.endElement();
    }

    public String getCompositorName() {
        return "modelGroupDefinition";
    }

}
