package net.sf.saxon.tinytree;

import net.sf.saxon.tree.TreeBuilder;

/**
 * Stand-in for the engine class net.sf.saxon.tinytree.TinyBuilder: a tree builder; here it builds the same linked
 * tree as TreeBuilder (the compact tree representation is not reproduced).
 */
public class TinyBuilder extends TreeBuilder {
}
