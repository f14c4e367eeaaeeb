package net.sf.saxon.type;

/**
 * Stand-in for the engine interface net.sf.saxon.type.ComplexType: a complex type definition.
 */
public interface ComplexType extends SchemaType {

    boolean isAbstract();

    boolean isSimpleContent();

    boolean isEmptyContent();

    boolean isAllContent();

    boolean isMixedContent();

    /** Whether the content model allows empty content. */
    boolean isEmptiable() throws SchemaException;

    /** For simple content, the simple type of the content; otherwise null. */
    SimpleType getSimpleContentType();
}
