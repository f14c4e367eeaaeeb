package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Value;

/**
 * Stand-in for the engine class net.sf.saxon.expr.VariableReference: $name, the value of the variable bound by its
 * Binding.
 */
public class VariableReference extends Expression {

    private final Binding binding;

    public VariableReference(Binding binding) {
        this.binding = binding;
    }

    public Binding getBinding() {
        return binding;
    }

    public ValueRepresentation evaluateVariable(XPathContext context) throws XPathException {
        return binding.evaluateVariable(context);
    }

    public ItemType getItemType(TypeHierarchy th) {
        // Only a LetExpression binding gives a precise type and cardinality; any other binding
        // gives item() and zero-or-more here, while Saxon's VariableReference uses the static type
        // supplied by its binding.
        return binding instanceof LetExpression ? ((LetExpression)binding).getSequence().getItemType(th) : Type.ITEM_TYPE;
    }

    protected int computeCardinality() {
        return binding instanceof LetExpression ? ((LetExpression)binding).getSequence().getCardinality()
                : StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int getIntrinsicDependencies() {
        return binding.getLocalSlotNumber() >= 0 ? StaticProperty.DEPENDS_ON_LOCAL_VARIABLES : 0;
    }

    public Expression copy() {
        return new VariableReference(binding);
    }

    public boolean equals(Object other) {
        return other instanceof VariableReference && ((VariableReference)other).binding == binding;
    }

    public int hashCode() {
        return binding.hashCode();
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet context) {
        return pathMap.getPathForVariable(binding);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return Value.asIterator(evaluateVariable(context));
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return Value.asItem(evaluateVariable(context));
    }

    public String toString() {
        return "$" + binding.getVariableQName().getDisplayName();
    }
}
