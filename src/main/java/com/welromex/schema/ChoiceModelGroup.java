package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A group compositor in the form of an xs:choice element within the definition of a content model.
 */
public class ChoiceModelGroup extends ModelGroup {

    /**
     * Determine whether the model group compositor is emptiable
     *
     * @return true if the empty sequence is a valid content
     */
    public boolean isEmptiable() throws UnresolvedReferenceException {
        // A choice is emptiable if any one of its particles is. An empty choice has no alternative
        // to take, so it is not emptiable.
        for (int i = 0; i < contentModel.size(); i++) {
            if (((Particle) contentModel.get(i)).isEmptiable()) return true;
        }
        return false;
    }

    /**
     * Determine whether the model group is pointless. A choice group is pointless
     * if it contains no particles or exactly one particle, or if it is contained
     * directly within another choice group.
     *
     * @param container the containing model group, if any
     * @return true if the group is pointless
     */
    public boolean isPointless(ModelGroup container) {
        if (contentModel.size() == 0)
            return true;    // plastic wrapping on an empty box

        // With exactly one particle, the choice offers no alternative beyond that particle.
        if (contentModel.size() == 1)
            return true;

        // A choice directly inside another choice adds no alternatives beyond its own particles.
        if (container instanceof ChoiceModelGroup)
            return true;

        return false;
    }

    /**
     * Validate a particle.
     *
     * @param compiler the top-level schema object; provides access to global information,
     *                 such as the name pool, and provides services such as error reporting
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // This check runs before the generic model group checks in the superclass.
        if (containsAll(false)) {
            compiler.error("A choice compositor must not contain an <xs:all> compositor", this);
            return false;
        }
        return super.validate(compiler);
    }


    /**
     * Give a string representation of the model group
     * @return the name of the compositor
     */

	 public String getCompositorName() {
	 	return "choice";
	 }

}
