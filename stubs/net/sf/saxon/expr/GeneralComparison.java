package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Stand-in for the engine class net.sf.saxon.expr.GeneralComparison: A = B, A != B, A &lt; B etc. over two
 * sequences: true if some pair of atomized items compares true. An untypedAtomic item takes the type of the other
 * item (double if that is numeric; both strings if both are untyped).
 */
public class GeneralComparison extends BinaryExpression implements ComparisonExpression {

    /** The value-comparison operator applied to each pair (Token.FEQ for "=", etc.) */
    protected int singletonOperator;
    protected AtomicComparer comparer;

    public GeneralComparison(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
        singletonOperator = getSingletonOperator(operator);
        comparer = new GenericAtomicComparer(CodepointCollator.getInstance(), null);
    }

    /** @return the value comparison operator (FEQ etc.) for a general comparison operator (EQUALS etc.) */
    public static int getSingletonOperator(int op) {
        switch (op) {
            case Token.EQUALS: return Token.FEQ;
            case Token.NE: return Token.FNE;
            case Token.LT: return Token.FLT;
            case Token.GT: return Token.FGT;
            case Token.LE: return Token.FLE;
            case Token.GE: return Token.FGE;
            default: return op;
        }
    }

    public int getSingletonOperator() {
        return singletonOperator;
    }

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    public boolean convertsUntypedToOther() {
        return true;
    }

    /** Type-check the operands and atomize any that may deliver nodes */
    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        super.typeCheck(visitor, contextItemType);
        operand0 = Atomizer.makeAtomizer(operand0, visitor.getConfiguration());
        operand1 = Atomizer.makeAtomizer(operand1, visitor.getConfiguration());
        comparer = comparer.provideContext(visitor.getConfiguration().getConversionContext());
        resetStaticProperties();
        // Here the comparison always returns itself. The engine can also rewrite it at this stage,
        // for example into a value comparison when both operands are single items.
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.BOOLEAN;
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public Expression copy() {
        return new GeneralComparison(operand0.copy(), operator, operand1.copy());
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        SequenceIterator iter0 = Atomizer.atomize(operand0.iterate(context));
        List<AtomicValue> values1 = null;
        for (Item a0 = iter0.next(); a0 != null; a0 = iter0.next()) {
            if (values1 == null) {
                values1 = new ArrayList<AtomicValue>();
                SequenceIterator iter1 = Atomizer.atomize(operand1.iterate(context));
                for (Item a1 = iter1.next(); a1 != null; a1 = iter1.next()) {
                    values1.add((AtomicValue)a1);
                }
            }
            for (AtomicValue a1 : values1) {
                if (compare((AtomicValue)a0, singletonOperator, a1, comparer, context)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compare two atomic values with the general-comparison rules for untypedAtomic values.
     * @param op a value comparison operator (Token.FEQ etc.)
     * @throws XPathException FORG0001 if an untypedAtomic value cannot be converted, XPTY0004 if the values
     * cannot be compared
     */
    protected static boolean compare(AtomicValue a0, int op, AtomicValue a1, AtomicComparer comparer,
                                     XPathContext context) throws XPathException {
        boolean u0 = a0 instanceof UntypedAtomicValue;
        boolean u1 = a1 instanceof UntypedAtomicValue;
        if (u0 && u1) {
            a0 = new StringValue(a0.getStringValueCS());
            a1 = new StringValue(a1.getStringValueCS());
        } else if (u0) {
            a0 = convertUntyped(a0, a1, context);
        } else if (u1) {
            a1 = convertUntyped(a1, a0, context);
        }
        return ValueComparison.compare(a0, op, a1, comparer, context);
    }

    private static AtomicValue convertUntyped(AtomicValue untyped, AtomicValue other, XPathContext context)
            throws XPathException {
        BuiltInAtomicType type = other instanceof NumericValue ? BuiltInAtomicType.DOUBLE : other.getPrimitiveType();
        ConversionResult result = untyped.convert(type, true, context);
        if (result instanceof ValidationFailure) {
            throw new XPathException("Cannot convert untypedAtomic value '" + untyped.getStringValue() + "' to "
                    + type.getDisplayName(), "FORG0001", context);
        }
        return (AtomicValue)result;
    }
}
