package net.sf.saxon.type;

/**
 * Stand-in for the engine interface net.sf.saxon.type.ListType: a list type, whose values are whitespace-separated
 * items of its item type.
 */
public interface ListType extends SimpleType {

    SimpleType getItemType();
}
