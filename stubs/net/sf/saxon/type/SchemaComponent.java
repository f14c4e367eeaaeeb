package net.sf.saxon.type;

/**
 * Stand-in for the engine interface net.sf.saxon.type.SchemaComponent: marker for any component of a schema.
 */
public interface SchemaComponent {
}
