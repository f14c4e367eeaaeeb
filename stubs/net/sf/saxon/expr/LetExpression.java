package net.sf.saxon.expr;

import java.util.Iterator;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Stand-in for the engine class net.sf.saxon.expr.LetExpression: let $v := sequence return action. The value of
 * the sequence is held in a local variable slot while the action is evaluated. The host (the code that builds the
 * tree) may mark the variable as indexed, which lets comparisons against it use an index.
 */
public class LetExpression extends Expression implements Binding {

    private StructuredQName variableName;
    private Expression sequence;
    private Expression action;
    private int slotNumber;
    private boolean indexed;

    public void setVariableQName(StructuredQName name) {
        variableName = name;
    }

    public StructuredQName getVariableQName() {
        return variableName;
    }

    public void setSequence(Expression sequence) {
        this.sequence = sequence;
    }

    public Expression getSequence() {
        return sequence;
    }

    public void setAction(Expression action) {
        this.action = action;
    }

    public Expression getAction() {
        return action;
    }

    public void setSlotNumber(int slot) {
        slotNumber = slot;
    }

    public int getLocalSlotNumber() {
        return slotNumber;
    }

    /** Mark the variable as one whose value is to be indexed */
    public void setIndexedVariable() {
        indexed = true;
    }

    public boolean isIndexedVariable() {
        return indexed;
    }

    public ValueRepresentation evaluateVariable(XPathContext context) {
        return context.evaluateLocalVariable(slotNumber);
    }

    public ItemType getItemType(TypeHierarchy th) {
        return action.getItemType(th);
    }

    protected int computeCardinality() {
        return action.getCardinality();
    }

    public int computeDependencies() {
        return sequence.getDependencies() | action.getDependencies();
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(sequence, action);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (sequence == original) {
            sequence = replacement;
            found = true;
        }
        if (action == original) {
            action = replacement;
            found = true;
        }
        return found;
    }

    /** Copies share the binding of references in the action, so the copy keeps this expression's action tree */
    public Expression copy() {
        // Unlike this stub, the engine's copy also copies the action and rebinds the variable
        // references in it to the new expression.
        LetExpression let = new LetExpression();
        let.variableName = variableName;
        let.setSequence(sequence.copy());
        let.setAction(action);
        let.slotNumber = slotNumber;
        let.indexed = indexed;
        return let;
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet context) {
        pathMap.registerPathForVariable(this, sequence.addToPathMap(pathMap, context));
        return action.addToPathMap(pathMap, context);
    }

    private XPathContext bind(XPathContext context) throws XPathException {
        // This stub always evaluates the sequence eagerly before the action runs. The engine may
        // instead store a lazily evaluated value in the slot.
        context.setLocalVariable(slotNumber, ExpressionTool.eagerEvaluate(sequence, context));
        return context;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return action.iterate(bind(context));
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return action.evaluateItem(bind(context));
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return action.effectiveBooleanValue(bind(context));
    }
}
