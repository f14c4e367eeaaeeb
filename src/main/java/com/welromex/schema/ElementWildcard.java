package com.welromex.schema;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A particle for an element wildcard (xs:any). Names are matched by namespace URI only.
 */
public class ElementWildcard extends Particle
{

	private Wildcard wildcard;

	public ElementWildcard() {
		wildcard = new Wildcard();
	}

	public ElementWildcard(Wildcard wc) {
		wildcard = wc;
	}

	public void setWildcard(Wildcard wildcard) {
		this.wildcard = wildcard;
	}

	public Wildcard getWildcard() {
		return wildcard;
	}

	public boolean isEmptiable() {
		return getMinOccurs() == 0;
	}

    public boolean isPointless(ModelGroup container) {
        return false;
    }

    public Term getTerm() {
        return wildcard;
    }

    /**
     * There is no reference to resolve, so fixup only records completion.
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // 3 = fixup completed
        setFixupStatus(3);
        return true;
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // no action
    }

    /**
	 * Get the type of a child element with a given name
	 * @param fingerprint identifies the name of the child element.
     * @return the schema type, or null if the child is not permitted to have this name.
	 */
	public SchemaType getElementParticleType(int fingerprint) {
        NamePool pool = getConfiguration().getNamePool();
        // Only the namespace URI of the name is tested; the local name never affects the match.
        String uri = pool.getURI(fingerprint);
        if (wildcard.matches(uri)) {
            // The processContents rules are: "skip" gives xs:anyType without consulting
            // declarations. "strict" requires a global declaration. Any other value takes the
            // declared type if there is one, else xs:anyType.
            if (wildcard.getProcessContents().equals("skip")) {
                return AnyType.getInstance();
            } else if (wildcard.getProcessContents().equals("strict")) {
                ElementDecl decl =
                        getConfiguration().getSuperSchema().getElementDecl(fingerprint);
                // Under strict processing, a matching namespace without a global declaration means
                // the child is not permitted.
                if (decl == null) {
                    return null;
                }
                try {
                    return decl.getType();
                } catch (UnresolvedReferenceException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            } else {
                ElementDecl decl =
                            getConfiguration().getSuperSchema().getElementDecl(fingerprint);
                if (decl == null) {
                    return AnyType.getInstance();
                }
                try {
                    return decl.getType();
                } catch (UnresolvedReferenceException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            }

        } else {
            return null;
        }
    }

    /**
     * Get the min and max occurrences for a given child element of the parent
     * @param fingerprint identifies the name of the child element
     * @return the cardinality (see definitions in the Cardinality class)
     */

    public int getElementParticleCardinality(int fingerprint) {
        NamePool pool = getConfiguration().getNamePool();
        String uri = pool.getURI(fingerprint);
        if (wildcard.matches(uri)) {
            // The wildcard's own minOccurs and maxOccurs apply to every name it matches.
            return computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        } else {
            return StaticProperty.EMPTY;
        }
    }

    /**
     * Get the set of element fingerprints that can be matched by this wildcard
     * @param result an IntHashSet for the result
     * @param ignoreWildcards true if the particle is only interested in matching elements named
     * explicitly: result will contain the "match anything" code if this particle contains an xs:any attribute
     * @throws SchemaException on a failure to retrieve information from the schema
     */

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards)
                    throws SchemaException {
           // A wildcard names no elements. It contributes -1 only when the caller does not ignore
           // wildcards.
           if (!ignoreWildcards) result.add(-1);
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return wildcard.validate(compiler);
    }

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
         serializer.startElement("elementWildcard");
        serializer.emitAttribute("minOccurs", ""+getMinOccurs());
           // A negative maxOccurs is written as "unbounded".
           serializer.emitAttribute("maxOccurs", (getMaxOccurs()<0 ? "unbounded" : ""+getMaxOccurs()));
           wildcard.serialize(serializer);
           serializer.endElement();
    }

}
