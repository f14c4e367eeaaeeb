/*
 * Models an xs:sequence compositor. It says whether all its particles can match nothing and
 * whether it adds no grouping of its own, and it rejects a nested xs:all group before the shared
 * model group checks run.
 */
package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A group compositor in the form of an xs:sequence element within the definition of a content model.
 */

public class SequenceModelGroup extends ModelGroup {

    /**
     * A sequence is emptiable if every one of its particles is (an empty sequence is emptiable)
     */
    public boolean isEmptiable() throws UnresolvedReferenceException {
        // Stops at the first particle that needs content. With no particles the loop never runs
        // and the result is true.
        for (int i = 0; i < contentModel.size(); i++) {
            if (!((Particle) contentModel.get(i)).isEmptiable()) return false;
        }
        return true;
    }

    /**
     * A sequence is pointless if it has at most one particle, or if it is contained directly
     * within another sequence.
     */
    public boolean isPointless(ModelGroup container) {
        return contentModel.size() < 2 || container instanceof SequenceModelGroup;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The xs:all check runs first, so a sequence holding an xs:all is reported once and skips
        // the checks in the superclass.
        if (containsAll(false)) {
            compiler.error("A sequence compositor must not contain an <xs:all> compositor", this);
            return false;
        }
        return super.validate(compiler);
    }

    public String getCompositorName() {
        return "sequence";
    }
}
