package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Err;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A particle that refers to an element declaration. It matches the declaration's own name and the
 * names of its substitution group members.
 */
public class ElementParticle extends Particle implements UserSchemaComponent
{

    /**
     * Constructor
     * @param config The configuration
     * @param locator The source locator identifying the <xsd:element> element
     */

    public ElementParticle(SchemaAwareConfiguration config, SourceLocator locator)
	{
		// By default the element occurs exactly once, as in XSD when minOccurs and maxOccurs are
		// absent.
		setMinOccurs(1);
		setMaxOccurs(1);
		setLocator(locator);
		setConfiguration(config);
		// symbol space for element declarations
		symbolSpace = 801;

	}

    public String getDisplayName() {
        // This reads nameCode rather than the declaration, so it also works for an unresolved
        // reference. validate relies on this for its "not declared" message.
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    public String getNamespaceURI() {
        // Unlike getName and getDisplayName, this needs the resolved declaration.
        return getDeclaration().getTargetNamespace();
    }

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the element declaration referenced by this particle
     */

    public ElementDecl getDeclaration() throws UnresolvedReferenceException {
        return (ElementDecl)getTarget();
    }

    /**
     * The name code is taken from the declaration, so the name and the target always agree.
     */
    public void setReference(ElementDecl declaration) {
        setNameCode(declaration.getNameCode());
        setTarget(declaration);
    }

	/**
	 * Only this particle's minOccurs counts. The element must appear whenever minOccurs is above
	 * zero, whatever its own content allows.
	 */
	public boolean isEmptiable() {
		return getMinOccurs() == 0;
	}

    public boolean isPointless(ModelGroup container) {
        return false;
    }

    /**
     * Work is done only from status 0. A recursive call that arrives while the status is 2 falls
     * through and returns true, so it does not loop. A failed particle stays failed.
     */
    public boolean fixup(SchemaCompiler compiler)
			                throws SchemaException, UnresolvedReferenceException {
        boolean result = true;
        // 0 = not started, 2 = in progress, 3 = completed, 4 = failed
        if (getFixupStatus() == 4) {
            return false;
        }
        if (getFixupStatus() == 0) {
    		// The status is set to in-progress before decl.fixup, so a declaration whose content
    		// refers back here stops at the status check.
    		setFixupStatus(2);
            // Ensure that this particle refers to an element declaration
            ElementDecl decl = (ElementDecl)PreparedSchema.validateReference(this, compiler);
            if (decl == null) {
                // An unresolvable reference is marked failed, and its declaration is never fixed
                // up.
                setFixupStatus(4);
                return false;
            }
            // Fixup the element declaration
            result &= decl.fixup(compiler);
        }
        // This is reached for every status other than 0 and 4 as well.
        setFixupStatus(3);
        return result;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // 2 = in progress, 3 = good, 4 = bad children, 5 = looks bad
        switch (getValidationStatus()) {
            case 3:
                return true;
            case 2:
                // true must be returned otherwise the recursion never terminates
                return true;
            case 4:
            case 5:
                return false;
            default:
                // An unresolved reference gets one more resolution attempt before it is reported.
                if (!isResolved()) {
                    tryToResolve(compiler);
                    if (!isResolved()) {
                        String err = "Element " +
                                Err.wrap(getDisplayName()) +
                                " is referenced, but has not been declared";
                        compiler.error(err, this);
                        // Status 5 makes later calls return false without reporting the error a
                        // second time.
                        setValidationStatus(5);
                        return false;
                    }
                }
                // Marking the particle in progress first lets a recursive element (one whose type
                // contains itself) return true instead of recursing forever.
                setValidationStatus(2);
                boolean result = getDeclaration().validate(compiler);
                // Status 4 records a failure inside the declaration, kept apart from 5 (undeclared
                // reference).
                setValidationStatus(result ? 3 : 4);
                return result;
        }
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // Compilation happens only after validation succeeded. Unvalidated or invalid particles
        // are skipped silently.
        if (getValidationStatus() != 3) {
            return;
        }
        SchemaType type = getDeclaration().getType();
        // Only user-defined complex types are compiled here. Simple and built-in types need
        // nothing.
        if (type instanceof UserComplexType) {
            ((UserComplexType)type).compile(compiler);
        }
    }

    public Term getTerm() {
        return getDeclaration();
    }

    /**
	 * Get the type of a child element with a given name
	 * @param fingerprint identifies the name of the child element
	 * @return the schema type, or null if the child is not permitted to have this name
     */
	public SchemaType getElementParticleType(int fingerprint) {
        try {
            ElementDecl decl = (ElementDecl)getTarget();
            // Masking nameCode with FP_MASK gives the value compared against fingerprints. The
            // same mask is used wherever this class compares or collects names.
            if (fingerprint == (nameCode & NamePool.FP_MASK)) {
                return decl.getType();
            } else {
                // if fingerprint is in the substitution group, it is allowed
                Set subsGroup = decl.getSubstitutionGroupMembers();
                Iterator iter = subsGroup.iterator();
                while (iter.hasNext()) {
                    ElementDecl mem = (ElementDecl)iter.next();
                    if (mem.getFingerprint() == fingerprint) {
                        return mem.getType();
                    }
                }
                return null;
            }
        } catch (UnresolvedReferenceException e) {
            // This assumes the reference was resolved earlier. Otherwise it fails with an
            // unchecked exception, because this method cannot declare
            // UnresolvedReferenceException.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Get the min and max occurrences for a child element of the parent
     * @param fingerprint identifies the name of the child element
     * @return the cardinality (see definitions in the Cardinality class)
     */

    public int getElementParticleCardinality(int fingerprint) {
        // The particle's own name and the names of its substitution group members are matched,
        // as in getElementParticleType. Any other fingerprint gets EMPTY.
        if (fingerprint == (nameCode & NamePool.FP_MASK) || getElementParticleType(fingerprint) != null) {
            return computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        } else {
            return StaticProperty.EMPTY;
        }
    }

    /**
     * Get the set of element fingerprints that can be matched by this particle
     * @param result an IntHashSet for the result
     * @param ignoreWildcards true if the particle is only interested in matching elements named
     * explicitly: result will contain the "match anything" code if this particle contains an xs:any attribute
     * @throws net.sf.saxon.type.SchemaException
     */

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards)
                    throws SchemaException {
        try {
            ElementDecl decl = (ElementDecl)getTarget();
            // Both the own name and every substitution group member are collected. ignoreWildcards
            // plays no part for an element particle.
            result.add(nameCode & NamePool.FP_MASK);

            Set subsGroup = decl.getSubstitutionGroupMembers();
            Iterator iter = subsGroup.iterator();
            while (iter.hasNext()) {
                ElementDecl mem = (ElementDecl)iter.next();
                result.add(mem.getNameCode() & NamePool.FP_MASK);
            }
        } catch (UnresolvedReferenceException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public String toString() {
       return("ElementParticle " + getName());
    }

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("elementParticle");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        serializer.emitAttribute("maxOccurs",
                (getMaxOccurs()<0 ? "unbounded" : ""+getMaxOccurs()));

        // The reference is written as the serializer's id for the target declaration, not as a
        // name.
        serializer.emitAttribute("ref", serializer.getId(getTarget(), false));
        serializer.endElement();
    }

}
