/*
 * Supplies a validate step for subclasses that hands the whole child check to
 * checkOnlyChildIsAnnotation; a subclass that overrides validate loses that check.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * Superclass of the schema elements whose content model is (annotation?)
 */

public abstract class AnnotationParent extends SchemaElement {

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkOnlyChildIsAnnotation();
    }
}
