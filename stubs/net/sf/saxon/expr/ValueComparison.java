package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Stand-in for the engine class net.sf.saxon.expr.ValueComparison: A eq B, A lt B etc. on two single atomic
 * values (an empty operand gives the empty sequence; untypedAtomic is compared as a string).
 */
public class ValueComparison extends BinaryExpression implements ComparisonExpression {

    /**
     * Always the codepoint collation, so string comparisons ignore any default collation; Saxon's
     * ValueComparison takes its collation from the static context.
     */
    private final AtomicComparer comparer = new GenericAtomicComparer(CodepointCollator.getInstance(), null);

    public ValueComparison(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
    }

    public int getSingletonOperator() {
        return operator;
    }

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    public boolean convertsUntypedToOther() {
        return false;
    }

    /** Type-check the operands and atomize any that may deliver nodes */
    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // Beyond atomizing, there is no static check here that the operand types can be compared
        // or hold at most one item; Saxon's typeCheck can report XPTY0004 at compile time, while
        // this stub only fails on evaluation.
        super.typeCheck(visitor, contextItemType);
        operand0 = Atomizer.makeAtomizer(operand0, visitor.getConfiguration());
        operand1 = Atomizer.makeAtomizer(operand1, visitor.getConfiguration());
        resetStaticProperties();
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.BOOLEAN;
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    public Expression copy() {
        return new ValueComparison(operand0.copy(), operator, operand1.copy());
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        AtomicValue v0 = single(operand0, context);
        AtomicValue v1 = v0 == null ? null : single(operand1, context);
        return v1 == null ? null : BooleanValue.get(compare(v0, operator, v1, comparer, context));
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        Item b = evaluateItem(context);
        return b != null && ((BooleanValue)b).getBooleanValue();
    }

    private AtomicValue single(Expression operand, XPathContext context) throws XPathException {
        AtomicValue v = atomizeSingle(operand, context);
        return v instanceof UntypedAtomicValue ? new StringValue(v.getStringValueCS()) : v;
    }

    /**
     * Compare two atomic values.
     * @param op Token.FEQ, FNE, FLT, FGT, FLE or FGE
     * @throws XPathException XPTY0004 if the values are not comparable
     */
    public static boolean compare(AtomicValue v0, int op, AtomicValue v1, AtomicComparer comparer,
                                  XPathContext context) throws XPathException {
        boolean ordered = op != Token.FEQ && op != Token.FNE;
        if (Type.isComparable(v0.getPrimitiveType(), v1.getPrimitiveType(), ordered)) {
            try {
                switch (op) {
                    case Token.FEQ: return comparer.comparesEqual(v0, v1);
                    case Token.FNE: return !comparer.comparesEqual(v0, v1);
                    default:
                        if (isNaN(v0) || isNaN(v1)) {
                            return false;
                        }
                        int c = comparer.compareAtomicValues(v0, v1);
                        switch (op) {
                            case Token.FLT: return c < 0;
                            case Token.FLE: return c <= 0;
                            case Token.FGT: return c > 0;
                            default: return c >= 0;
                        }
                }
            } catch (ClassCastException e) {
                // not comparable after all: reported below
            }
        }
        throw new XPathException("Cannot compare " + v0.getPrimitiveType().getDisplayName() + " to "
                + v1.getPrimitiveType().getDisplayName(), "XPTY0004", context);
    }

    private static boolean isNaN(AtomicValue v) {
        return v instanceof NumericValue && Double.isNaN(((NumericValue)v).getDoubleValue());
    }
}
