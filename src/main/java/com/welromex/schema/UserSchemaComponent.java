package com.welromex.schema;

import java.util.Stack;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Interface for user-defined schema components, covering fixup, cycle detection,
 * validation and elaboration during schema compilation.
 */

public interface UserSchemaComponent extends SchemaComponent {

    /**
     * Schema compilation hooks. In this package validate returns false after reporting the error
     * to the compiler, as UserAtomicType shows.
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException;
    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException;
    public boolean validate(SchemaCompiler compiler) throws SchemaException;
    public void elaborate() throws SchemaException;
}
