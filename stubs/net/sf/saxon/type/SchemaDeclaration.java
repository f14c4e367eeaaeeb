package net.sf.saxon.type;

/**
 * Stand-in for the engine interface net.sf.saxon.type.SchemaDeclaration: a global element or attribute
 * declaration.
 */
public interface SchemaDeclaration {

    int getFingerprint();

    SchemaType getType();
}
