package net.sf.saxon.expr;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.Axis;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;

/**
 * Stand-in for the engine class net.sf.saxon.expr.PathMap: the paths through documents that an expression can
 * follow, as a graph per root (a document or context node) whose arcs are axis steps. A node is marked atomized
 * when the expression uses its value, returnable when the expression returns it.
 */
public class PathMap {

    private final List<PathMapRoot> roots = new ArrayList<PathMapRoot>();
    private final Map<Binding, PathMapNodeSet> variables = new HashMap<Binding, PathMapNodeSet>();

    /** A node of the path map: the nodes reached by a path */
    public static class PathMapNode {
        private final List<PathMapArc> arcs = new ArrayList<PathMapArc>();
        private boolean atomized;
        private boolean returnable;

        public PathMapNode createArc(AxisExpression step) {
            PathMapNode target = new PathMapNode();
            arcs.add(new PathMapArc(step, target));
            return target;
        }

        public PathMapArc[] getArcs() {
            return arcs.toArray(new PathMapArc[arcs.size()]);
        }

        public void setAtomized() {
            atomized = true;
        }

        public boolean isAtomized() {
            return atomized;
        }

        public void setReturnable() {
            returnable = true;
        }

        public boolean isReturnable() {
            return returnable;
        }
    }

    /** The start of a path: a document node, a context item or a document-producing call */
    public static class PathMapRoot extends PathMapNode {
        private final Expression rootExpression;

        PathMapRoot(Expression rootExpression) {
            this.rootExpression = rootExpression;
        }

        public Expression getRootExpression() {
            return rootExpression;
        }
    }

    /** An axis step from one path map node to another */
    public static class PathMapArc {
        private final AxisExpression step;
        private final PathMapNode target;

        PathMapArc(AxisExpression step, PathMapNode target) {
            this.step = step;
            this.target = target;
        }

        public AxisExpression getStep() {
            return step;
        }

        public PathMapNode getTarget() {
            return target;
        }
    }

    /** A set of path map nodes: where an expression's nodes may come from */
    public static class PathMapNodeSet extends HashSet {

        public PathMapNodeSet() {
        }

        public PathMapNodeSet(PathMapNode node) {
            add(node);
        }

        /** @return the targets of new arcs for the step from each node of the set */
        public PathMapNodeSet createArc(AxisExpression step) {
            PathMapNodeSet targets = new PathMapNodeSet();
            for (Object node : this) {
                targets.add(((PathMapNode)node).createArc(step));
            }
            return targets;
        }

        public void addNodeSet(PathMapNodeSet nodes) {
            if (nodes != null) {
                addAll(nodes);
            }
        }

        public void setAtomized() {
            for (Object node : this) {
                ((PathMapNode)node).setAtomized();
            }
        }

        public void setReturnable() {
            for (Object node : this) {
                ((PathMapNode)node).setReturnable();
            }
        }
    }

    /** Build the path map of an expression; the nodes it returns are marked returnable */
    public PathMap(Expression exp) {
        PathMapNodeSet result = exp.addToPathMap(this, null);
        if (result != null) {
            result.setReturnable();
        }
    }

    /** @return the root for the expression, shared with an earlier equal root expression */
    public PathMapRoot makeNewRoot(Expression exp) {
        for (PathMapRoot root : roots) {
            if (root.getRootExpression().equals(exp)) {
                return root;
            }
        }
        PathMapRoot root = new PathMapRoot(exp);
        roots.add(root);
        return root;
    }

    public PathMapRoot[] getPathMapRoots() {
        return roots.toArray(new PathMapRoot[roots.size()]);
    }

    public void registerPathForVariable(Binding binding, PathMapNodeSet nodeset) {
        variables.put(binding, nodeset);
    }

    public PathMapNodeSet getPathForVariable(Binding binding) {
        return variables.get(binding);
    }

    /**
     * Rewrite the paths from the root to use only the child, descendant and attribute axes: a
     * descendant-or-self::node() step followed by a child or descendant step S becomes a descendant step (followed
     * by any other step, it becomes a descendant element step to a node with S, and S from the source); a self
     * step is merged into its source. A step on another axis becomes steps with its node test that reach all it
     * can: for following and preceding, a descendant step from the root; for the sibling and upward axes, a step
     * from the source of each step on the path to the node (a child step for a child step, else a descendant step
     * that also keeps all elements below, so that parents and siblings stay as they are); the steps after an
     * upward step are also taken from the root, the document node.
     * @return the root
     */
    public PathMapRoot reduceToDownwardsAxes(PathMapRoot root) {
        reduce(root, new IdentityHashMap<PathMapNode, Boolean>(), root, new ArrayList<PathMapArc>());
        return root;
    }

    /** @param path the arcs from the root to the node */
    private void reduce(PathMapNode node, Map<PathMapNode, Boolean> done, PathMapNode root, List<PathMapArc> path) {
        if (done.put(node, Boolean.TRUE) != null) {
            return;
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            for (PathMapArc arc : node.getArcs()) {
                int axis = arc.step.getAxis();
                PathMapNode target = arc.target;
                if (axis == Axis.CHILD || axis == Axis.DESCENDANT || axis == Axis.ATTRIBUTE) {
                    continue;
                }
                node.arcs.remove(arc);
                changed = true;
                if (axis == Axis.SELF) {
                    node.arcs.addAll(target.arcs);
                    mergeFlags(node, target);
                } else if (axis == Axis.DESCENDANT_OR_SELF) {
                    mergeFlags(node, target);
                    for (PathMapArc next : target.arcs) {
                        int a = next.step.getAxis();
                        if (a == Axis.CHILD || a == Axis.DESCENDANT) {
                            node.arcs.add(new PathMapArc(new AxisExpression(Axis.DESCENDANT, next.step.getNodeTest()),
                                    next.target));
                        } else {
                            PathMapNode element = node.createArc(new AxisExpression(Axis.DESCENDANT, NodeKindTest.ELEMENT));
                            element.arcs.add(next);
                            node.arcs.add(next);
                        }
                    }
                } else {
                    NodeTest test = arc.step.getNodeTest();
                    if (axis == Axis.FOLLOWING || axis == Axis.PRECEDING) {
                        root.arcs.add(new PathMapArc(new AxisExpression(Axis.DESCENDANT, test), target));
                    } else {
                        for (int i = 0; i < path.size(); i++) {
                            PathMapNode from = i == 0 ? root : path.get(i - 1).target;
                            boolean child = path.get(i).step.getAxis() == Axis.CHILD;
                            from.arcs.add(new PathMapArc(new AxisExpression(child ? Axis.CHILD : Axis.DESCENDANT, test), target));
                            if (!child) {
                                from.createArc(new AxisExpression(Axis.DESCENDANT, NodeKindTest.ELEMENT));
                            }
                        }
                    }
                    reduce(target, done, root, path);
                    if (axis == Axis.PARENT || axis == Axis.ANCESTOR || axis == Axis.ANCESTOR_OR_SELF) {
                        root.arcs.addAll(target.arcs);
                    }
                }
            }
        }
        for (PathMapArc arc : node.getArcs()) {
            List<PathMapArc> next = new ArrayList<PathMapArc>(path);
            next.add(arc);
            reduce(arc.target, done, root, next);
        }
    }

    private static void mergeFlags(PathMapNode node, PathMapNode from) {
        if (from.isAtomized()) {
            node.setAtomized();
        }
        if (from.isReturnable()) {
            node.setReturnable();
        }
    }

    /** Write the path map, one line per arc, to the stream */
    public void diagnosticDump(PrintStream out) {
        Map<PathMapNode, Integer> numbers = new IdentityHashMap<PathMapNode, Integer>();
        for (PathMapRoot root : roots) {
            out.println("ROOT " + root.getRootExpression() + " " + label(root, numbers));
            dump(out, root, 1, numbers, new IdentityHashMap<PathMapNode, Boolean>());
        }
    }

    private static void dump(PrintStream out, PathMapNode node, int depth, Map<PathMapNode, Integer> numbers,
                             Map<PathMapNode, Boolean> done) {
        if (done.put(node, Boolean.TRUE) != null) {
            return;
        }
        for (PathMapArc arc : node.arcs) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            out.println(sb + arc.step.toString() + " -> " + label(arc.target, numbers));
            dump(out, arc.target, depth + 1, numbers, done);
        }
    }

    private static String label(PathMapNode node, Map<PathMapNode, Integer> numbers) {
        Integer n = numbers.get(node);
        if (n == null) {
            numbers.put(node, n = numbers.size());
        }
        return "#" + n + (node.isAtomized() ? " atomized" : "") + (node.isReturnable() ? " returnable" : "");
    }
}
