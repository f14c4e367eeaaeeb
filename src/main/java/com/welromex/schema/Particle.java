package com.welromex.schema;

import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.Cardinality;

/**
 * Particle in a schema component model.
 * Context for validation and compilation is the SchemaCompiler.
 */

public abstract class Particle extends SimpleComponentReference implements SchemaComponent {

    /**
     * Both occurrence limits default to 1, so a particle with no explicit limits occurs exactly
     * once.
     */
    private int maxOccurs = 1;
    private int minOccurs = 1;
    
    /**
     * A maxOccurs of -1 means unbounded.
     */
    public static int UNBOUNDED = -1;

    // Particles are: element declarations, wildcard declarations, reference declarations (element or attribute)
    // and model group declarations.


// Constructor

    /**
     * Default constructor
     */

    public Particle() {
    }

// Methods

    public final int getMaxOccurs() {
        return maxOccurs;
    }

    public final int getMinOccurs() {
        return minOccurs;
    }

    public final void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public final void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    /**
     * Get the term within the particle
     *
     * @return the Term
     */

    public abstract Term getTerm();

    /**
     * Return the cardinality allowed by a particle, given the min and max cardinality of the particle
     *
     * @param minOccurs the minimum occurrence in the particle
     * @param maxOccurs the maximum occurrence in the particle        
     * @return  0 (when maxOccurs is 0), Cardinality.EXACTLY_ONE, Cardinality.ALLOWS_ZERO_OR_ONE,
     * Cardinality.ALLOWS_ONE_OR_MORE, or Cardinality.ALLOWS_ZERO_OR_MORE
     */

    public static int computeParticleCardinality(int minOccurs, int maxOccurs) {
        // Worked values for (minOccurs, maxOccurs): (0,-1) gives ALLOWS_ZERO_OR_MORE, (1,3) gives
        // ALLOWS_ONE_OR_MORE, (0,1) gives ALLOWS_ZERO_OR_ONE, (1,1) gives EXACTLY_ONE, and (0,0)
        // gives 0.
        if (maxOccurs == UNBOUNDED || maxOccurs > 1) {
            // When repetition is allowed, a minOccurs of 1 or more yields one-or-more, and a
            // minOccurs of 0 yields zero-or-more.
            if (minOccurs >= 1) {
                return Cardinality.ALLOWS_ONE_OR_MORE;
            } else {
                return Cardinality.ALLOWS_ZERO_OR_MORE;
            }
        } else if (maxOccurs == 1) {
            // When maxOccurs is 1, any minOccurs other than 0 yields EXACTLY_ONE.
            if (minOccurs == 0) {
                return Cardinality.ALLOWS_ZERO_OR_ONE;
            } else {
                return Cardinality.EXACTLY_ONE;
            }
        } else {
            // A maxOccurs of 0 means the particle can never match, and this is reported as
            // cardinality 0.
            return 0;
        }
    }

    /**
     * Gather the names of the elements permitted as children by this particle.
     * @param result a pre-populated IntHashSet, which on exit will hold the list of permitted element names
     * @param ignoreWildcards if set to true, wildcards are ignored 
     */
    public abstract void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards)
           throws SchemaException;

    /**
     * Get the type of element with a given name in the content model.
     * Return null if there is no element with the given name in the content model, or if the name
     * is used with several different types.
     * @param fingerprint identifies the name of the element node
     * @return the element's SchemaType, or null if not found in the model
     */

    public abstract SchemaType getElementParticleType(int fingerprint);

    /**
     * Determine the cardinality of a given child element in the content model
     * @return a representation of the maximal cardinality of the child element
     */

    public abstract int getElementParticleCardinality(int fingerprint);

    /**
     * Determine whether this particle is emptiable, that is to say,
     * whether it matches an empty sequence.
     */

    public abstract boolean isEmptiable() throws UnresolvedReferenceException;

    /**
     * Fix up the particle's references
     * @param compiler the Schema Compiler
     * @return true if the fixup succeeded
     */

    public abstract boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException;

    public abstract boolean validate(SchemaCompiler compiler) throws SchemaException;

    public abstract void compile(SchemaCompiler compiler) throws SchemaException;

    /**
     * Determine whether this particle is pointless, that is to say,
     * whether it never matches anything other than a single empty sequence
     *
     * @param container the particle that (indirectly) contains this one,
     *                  which on some definitions may be pointless
     */

    public abstract boolean isPointless(ModelGroup container);

    public abstract void serializeParticle(SchemaModelSerializer serializer) throws XPathException;

}
