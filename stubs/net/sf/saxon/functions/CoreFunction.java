package net.sf.saxon.functions;

import java.math.BigDecimal;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Part of the engine stand-in (net.sf.saxon.functions): the simple standard functions, selected by opcode:
 * count, sum, not, boolean, exists, empty, true, false, string, number, string-length, concat, contains, position
 * and last. Functions whose argument is optional use the context item when it is absent.
 */
public class CoreFunction extends SystemFunction {

    public static final int COUNT = 1, SUM = 2, NOT = 3, BOOLEAN = 4, EXISTS = 5, EMPTY = 6, TRUE = 7, FALSE = 8,
            STRING = 9, NUMBER = 10, STRING_LENGTH = 11, CONCAT = 12, CONTAINS = 13, POSITION = 14, LAST = 15;

    public int getIntrinsicDependencies() {
        switch (getOperation()) {
            case POSITION: return StaticProperty.DEPENDS_ON_POSITION;
            case LAST: return StaticProperty.DEPENDS_ON_LAST;
            case STRING: case NUMBER: case STRING_LENGTH:
                return argument.length == 0 ? StaticProperty.DEPENDS_ON_CONTEXT_ITEM : 0;
            default: return 0;
        }
    }

    /** @return the single atomized item of the argument (the context item if there is no argument), or null */
    private Item single(int arg, XPathContext context) throws XPathException {
        SequenceIterator iter;
        if (arg >= argument.length) {
            Item item = context.getContextItem();
            if (item == null) {
                throw dynamicError("The context item for " + getDisplayName() + "() is undefined", "XPDY0002", context);
            }
            iter = SingletonIterator.makeIterator(item);
        } else {
            iter = argument[arg].iterate(context);
        }
        if (getOperation() != STRING) {
            iter = Atomizer.atomize(iter);
        }
        Item item = iter.next();
        if (item != null && iter.next() != null) {
            throw dynamicError("A sequence of more than one item is not allowed as argument " + (arg + 1) + " of "
                    + getDisplayName() + "()", "XPTY0004", context);
        }
        return item;
    }

    private String string(int arg, XPathContext context) throws XPathException {
        Item item = single(arg, context);
        return item == null ? "" : item.getStringValue();
    }

    /** @return the value of the string as an xs:double, NaN if it is not a number */
    public static double stringToNumber(String s) {
        s = s.trim();
        if (s.equals("INF") || s.equals("-INF") || s.equals("NaN")) {
            return s.equals("NaN") ? Double.NaN : s.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        return s.matches("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?") ? Double.parseDouble(s) : Double.NaN;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        switch (getOperation()) {
            case COUNT:
                SequenceIterator iter = argument[0].iterate(context);
                long n = 0;
                while (iter.next() != null) {
                    n++;
                }
                return new Int64Value(n);
            case SUM:
                return sum(context);
            case NOT: case BOOLEAN: case EXISTS: case EMPTY: case TRUE: case FALSE: case CONTAINS:
                return BooleanValue.get(effectiveBooleanValue(context));
            case STRING:
                return new StringValue(string(0, context));
            case NUMBER:
                Item v = single(0, context);
                // A value that is not numeric goes through stringToNumber here, so number(true())
                // gives NaN. Saxon converts true to 1 and false to 0.
                return new DoubleValue(v == null ? Double.NaN : v instanceof NumericValue
                        ? ((NumericValue)v).getDoubleValue() : stringToNumber(v.getStringValue()));
            case STRING_LENGTH:
                String s = string(0, context);
                return new Int64Value(s.codePointCount(0, s.length()));
            case CONCAT:
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < argument.length; i++) {
                    sb.append(string(i, context));
                }
                return new StringValue(sb);
            case POSITION:
                return new Int64Value(context.getContextPosition());
            default:
                return new Int64Value(context.getLast());
        }
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        switch (getOperation()) {
            case NOT: return !ExpressionTool.effectiveBooleanValue(argument[0].iterate(context));
            case BOOLEAN: return ExpressionTool.effectiveBooleanValue(argument[0].iterate(context));
            case EXISTS: return argument[0].iterate(context).next() != null;
            case EMPTY: return argument[0].iterate(context).next() == null;
            case TRUE: return true;
            case FALSE: return false;
            case CONTAINS: return string(0, context).contains(string(1, context));
            default: return super.effectiveBooleanValue(context);
        }
    }

    /** Integers add as integers, then decimals as decimals, anything else (or untypedAtomic) as doubles */
    private Item sum(XPathContext context) throws XPathException {
        SequenceIterator iter = Atomizer.atomize(argument[0].iterate(context));
        Item first = iter.next();
        if (first == null) {
            return argument.length == 2 ? single(1, context) : new Int64Value(0);
        }
        long lsum = 0;
        BigDecimal dsum = BigDecimal.ZERO;
        double fsum = 0;
        int kind = 0;
        for (Item item = first; item != null; item = iter.next()) {
            AtomicValue v = (AtomicValue)item;
            // Every value that is not numeric is parsed as a double here. As a result, xs:string
            // values are summed, and xs:duration values fail with FORG0001. Saxon converts only
            // xs:untypedAtomic this way, sums durations, and rejects strings with a type error.
            if (!(v instanceof NumericValue)) {
                double d = stringToNumber(v.getStringValue());
                if (Double.isNaN(d) && !v.getStringValue().trim().equals("NaN")) {
                    throw dynamicError("Cannot convert '" + v.getStringValue() + "' to a number in sum()",
                            "FORG0001", context);
                }
                kind = 2;
                fsum += d;
            } else if (v instanceof IntegerValue) {
                lsum += ((IntegerValue)v).longValue();
            } else if (v instanceof DecimalValue) {
                kind = Math.max(kind, 1);
                dsum = dsum.add(new BigDecimal(v.getStringValue()));
            } else {
                kind = 2;
                fsum += ((NumericValue)v).getDoubleValue();
            }
        }
        switch (kind) {
            case 0: return new Int64Value(lsum);
            case 1: return new DecimalValue(dsum.add(BigDecimal.valueOf(lsum)));
            default: return new DoubleValue(fsum + lsum + dsum.doubleValue());
        }
    }
}
