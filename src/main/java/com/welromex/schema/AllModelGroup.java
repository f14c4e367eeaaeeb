package com.welromex.schema;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A compositor from the schema component model representing a "xs:all" model group.
 */

public class AllModelGroup extends ModelGroup {

    /**
     * Ask if this is an "all" compositor or a sequence or choice compositor
     * @param simplified true if this is the top-level model group of a complex type
     * @return true if this is the <xs:all> compositor
     */

    public boolean containsAll(boolean simplified) {
        // The simplified flag is ignored: an xs:all group answers true whether or not it is the
        // top-level group of a complex type.
        return true;
    }

    /**
     * Get the name of the compositor in a form suitable for error messages
     * @return the string "all"
     */

    public String getCompositorName() {
        return "all";
    }

    /**
     * Determine whether this particle (including its family) can accept zero occurrences of elements
     * @return true if all component terms are individually emptiable
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // An empty content model has no non-emptiable term, so it counts as emptiable.
        for (int i=0; i<contentModel.size(); i++) {
            if (!((Particle)contentModel.get(i)).isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    public boolean isPointless(ModelGroup container) {
            // A group with zero or one particle is treated as pointless; the container is not
            // consulted.
            return contentModel.size() < 2;
    }


    /**
     * Checks that the xs:all group meets the
     * constraints specified in the schema rules. Checks that the group is not within the content of
     * another compositor, that it doesn't contain multiple element particles with the same element
     * name, and that no element in it is in the substitution group of another element in it.
     * @param alreadyDefined contains all the elements already defined at this point
     * @param compiler The schema compiler
     * @return true if the validation is successful
     * @throws SchemaException
     * @throws UnresolvedReferenceException
     */


    protected boolean checkElements(IntHashMap alreadyDefined, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // A non-empty map is taken to mean that elements were already recorded outside this group,
        // and that is reported as an xs:all nested in another compositor.
        if (alreadyDefined.size() > 0) {
            compiler.error("<xs:all> cannot appear within the content model of another compositor", this);
            return false;
        }
        Iterator iter = contentModel.iterator();
        while (iter.hasNext()) {
            // Every particle is cast to ElementParticle. A null entry returns false without
            // reporting any error.
            ElementParticle e = (ElementParticle)iter.next();
            if (e == null) {
                return false;
            }

            int fprint = e.getFingerprint();
            ElementDecl previous = (ElementDecl)alreadyDefined.get(fprint);
            if (previous != null) {
                String err = "Two elements with the same name " + Err.wrap(e.getName(), Err.ELEMENT) +
                        " appear in the content model of <xs:all>";
                compiler.error(err, this);
                return false;
            }
            // This fills the caller's map. The substitution-group pass below iterates these
            // declarations, so this loop must finish first.
            alreadyDefined.put(fprint, e.getDeclaration());
        }

        // check there isn't a substitution group explicitly mentioned twice

        iter = alreadyDefined.valueIterator();

// For each declared element, walk up its chain of substitution-group heads. The walk ends at a
// head with no owner or with fingerprint -1.
subs:   while (iter.hasNext()) {
            ElementDecl e = (ElementDecl)iter.next();
            ElementDecl head = e;
            while (true) {
                head = head.getSubstitutionGroupOwner();
                if (head == null) {
                    continue subs;
                }
                int h = head.getFingerprint();
                if (h == -1) {
                    continue subs;
                }
                // Only the nearest head found in the map is tested. An error is raised only if
                // that head lists this element among its members.
                ElementDecl prev = (ElementDecl)alreadyDefined.get(h);
                if (prev != null) {
                    if (prev.getSubstitutionGroupMembers().contains(e)) {
                        String err = "An element " + Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                " in the content model of <xs:all> is in the substitution group of another element " +
                                Err.wrap(prev.getDisplayName(), Err.ELEMENT) + " that is also in the content model";
                        compiler.error(err, this);
                        return false;
                    }
                    // only the nearest head present in the content model is checked
                    continue subs;
                }
            }
        }

        return true;
    }



}
