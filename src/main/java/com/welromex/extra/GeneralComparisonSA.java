package com.welromex.extra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class GeneralComparisonSA extends GeneralComparison {

    public GeneralComparisonSA(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // Only the operator Token.FEQ is rewritten. Every other operator falls through to the superclass
        // optimization.
        if (singletonOperator == Token.FEQ) {
            if (isIndexedVariable(operand0)) {
                return makeIndexTest((VariableReference)operand0, operand1, visitor, contextItemType);
            } else if (isIndexedVariable(operand1)) {
                return makeIndexTest((VariableReference)operand1, operand0, visitor, contextItemType);
            }
        }

        return super.optimize(visitor, contextItemType);
    }

    /**
     * The variable must be a reference bound by a let expression marked as indexed, and its
     * cardinality must allow more than one item.
     */
    private boolean isIndexedVariable(Expression exp) {
        Binding b;
        return (exp instanceof VariableReference &&
            (b = ((VariableReference)exp).getBinding()) instanceof LetExpression &&
            ((LetExpression)b).isIndexedVariable() &&
            Cardinality.allowsMany(exp.getCardinality()));
        }

    private Expression makeIndexTest(
            VariableReference indexedVar, Expression other,
            ExpressionVisitor visitor, ItemType contextItemType) {
        IndexedLookupExpression indexTest =
                new IndexedLookupExpression(
                        indexedVar, other,
                        visitor.getConfiguration(), getAtomicComparer());
        // The new lookup expression is type-checked before it is returned, and it replaces this
        // comparison in the expression tree.
        return indexTest.typeCheck(visitor, contextItemType);
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        if (singletonOperator == Token.FEQ) {
            // evaluate (A = B) using a hash join of the two sequences
            SequenceIterator iter1 = operand0.iterate(context);
            SequenceIterator iter2 = operand1.iterate(context);
            // This uses the comparer field, whereas makeIndexTest() obtains its comparer from
            // getAtomicComparer().
            return hashJoin(iter1, iter2, context, comparer);
        } else {
            return super.effectiveBooleanValue(context);
        }
    }

    /**
     * Determine whether two sequences are non-empty and contain a matching item. The two sequences
     * are read alternately; values whose type matches the hash table type (numeric types being treated
     * as one) are put into hash sets, other values are retained in lists and compared individually.
     * If at any point a match is found, the method returns true. UntypedAtomic values are converted
     * if necessary to the hash table type before being looked up. If values are found whose types are
     * not comparable, an error is raised.
     *
     * @param iter1 one of the input sequences.
     * @param iter2 the other input sequence.
     * @return true if a match is found
     * @throws XPathException if a type error is found
     */

    private boolean hashJoin(
            SequenceIterator iter1,
            SequenceIterator iter2,
            XPathContext context,
            AtomicComparer comparer) throws XPathException {

        // The hash sets are local to this call of the method.

        AtomicValue first1 = (AtomicValue) iter1.next();
        // If either sequence is empty the result is false. The second sequence is not read at all
        // when the first is empty.
        if (first1 == null) {
            return false;
        }
        AtomicValue first2 = (AtomicValue) iter2.next();
        if (first2 == null) {
            return false;
        }

        // All numeric primitive types share one class, so an integer and a double with equal
        // values can meet in the same hash set.
        BuiltInAtomicType ft1 = first1.getPrimitiveType();
        if (ft1.isPrimitiveNumeric()) {
            ft1 = BuiltInAtomicType.NUMERIC;
        }
        BuiltInAtomicType ft2 = first2.getPrimitiveType();
        if (ft2.isPrimitiveNumeric()) {
            ft2 = BuiltInAtomicType.NUMERIC;
        }

        // The hash table type is fixed by the first items alone. If their types match, that type
        // is used. If only the first is untypedAtomic, the second item's type is used. Otherwise
        // the first item's type is used. For example, untypedAtomic "3" against integer 5 gives
        // NUMERIC.
        BuiltInAtomicType hashTableType;    // Item type of values in the hash table
        if (ft1 == ft2) {
            hashTableType = ft1;
        } else if (ft1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
            hashTableType = ft2;
        } else {
            hashTableType = ft1;
        }

        HashSet set1 = new HashSet(20);	// values from first sequence that match the hashTableType
        HashSet set2 = null;                // values from second sequence that match the hashTableType
        List strays1 = null;                // values from first sequence that do not match the hashTableType
        List strays2 = null;                // values from second sequence that do not match the hashTableType
        boolean exhausted1 = false;         // input 1 reaches end of sequence
        boolean exhausted2 = false;         // input 2 reaches end of sequence

        // Each pass reads one item from each sequence, so a match can be found before either
        // sequence is fully read. The loop ends only on a match, an error, or both sequences
        // exhausted.
        while (true) {
            if (!exhausted1) {
                BuiltInAtomicType t1 = ft1;
                AtomicValue v1 = first1;
                // An untypedAtomic value is converted to the hash table type only for the lookup.
                // first1 keeps the unconverted value for the stray comparisons below.
                if (t1.equals(BuiltInAtomicType.UNTYPED_ATOMIC) && !hashTableType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    t1 = hashTableType;
                    ConversionResult result = v1.convert(hashTableType, true, context);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " +
                                hashTableType.getDisplayName() +
                                " during comparison operation. " + ((ValidationFailure) result).getMessage();
                        XPathException err = new XPathException(msg, "FORG0001", context);
                        err.setLocator(this);
                        throw err;
                    }
                    v1 = (AtomicValue) result;
                }
                // Keys are added to this side's set only while the other sequence still has items,
                // because nothing will probe the set after that.
                if (t1 == hashTableType || Type.isComparable(t1, hashTableType, false)) {
                    Object k1 = comparer.getComparisonKey(v1);
                    if (set2 != null && set2.contains(k1)) return true;
                    if (!exhausted2) set1.add(k1);
                } else if (!(hashTableType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) ||
                        Type.isComparable(t1, hashTableType, false))) {
                    // types not comparable: raise a type error
                    String msg = "Cannot compare " + t1 + " to " + hashTableType;
                    XPathException err = new XPathException(msg, "XPTY0004", context);
                    err.setLocator(this);
                    throw err;
                }

                // Values outside the hash table type are compared one by one against the stored
                // strays of the other sequence. Any comparison error is reported as FORG0001 if
                // either value is untypedAtomic, and as XPTY0004 otherwise.
                if (ft1 != hashTableType && strays2 != null) {
                    for (int i = 0; i < strays2.size(); i++) {
                        try {
                            if (compare(first1, Token.FEQ, (AtomicValue) strays2.get(i), comparer, context)) {
                                return true;
                            }
                        } catch (XPathException e) {
                            BuiltInAtomicType it1 = first1.getPrimitiveType();
                            BuiltInAtomicType it2 = ((AtomicValue) strays2.get(i)).getPrimitiveType();
                            XPathException err;
                            if (it1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of second operand (" + it2 + ")");
                                err.setErrorCode("FORG0001");
                            } else if (it2.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of first operand (" + it1 + ")");
                                err.setErrorCode("FORG0001");
                            } else {
                                err = new XPathException("Cannot compare " + it1 + " to " + it2);
                                err.setErrorCode("XPTY0004");
                            }
                            err.setXPathContext(context);
                            err.setLocator(this);
                            throw err;
                        }
                    }
                }
                // untypedAtomic values are kept as strays even after being hashed. This is so that
                // later values of other types from the other sequence can still be compared with
                // the original untyped value.
                if (ft1 != hashTableType || ft1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    // retain the value in a list for testing against later values of the other sequence
                    if (!exhausted2) {
                        if (strays1 == null) strays1 = new ArrayList(10);
                        strays1.add(first1);
                    }
                }
                // The next item's type is classified the same way as the first, with all numerics
                // collapsed into NUMERIC.
                first1 = (AtomicValue) iter1.next();
                if (first1 == null) {
                    exhausted1 = true;
                } else {
                    ft1 = first1.getPrimitiveType();
                    if (ft1.isPrimitiveNumeric()) ft1 = BuiltInAtomicType.NUMERIC;
                }
            }

            if (!exhausted2) {
                BuiltInAtomicType t2 = ft2;
                AtomicValue v2 = first2;
                if (t2.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                        !hashTableType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    // convert the untypedAtomic value to the hash table type
                    t2 = hashTableType;
                    ConversionResult result = v2.convert(hashTableType, true, context);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " +
                                hashTableType.getDisplayName() +
                                " during comparison operation. " + ((ValidationFailure) result).getMessage();
                        XPathException de = new XPathException(msg, "FORG0001", context);
                        de.setLocator(this);
                        throw de;
                    }
                    v2 = (AtomicValue) result;
                }
                // This mirrors the handling of the first sequence. It probes set1, which always
                // exists, and creates set2 only when a key needs storing.
                if (t2 == hashTableType || Type.isComparable(t2, hashTableType, false)) {
                    // the value can be looked up in the hash table
                    Object k2 = comparer.getComparisonKey(v2);
                    if (set1.contains(k2)) return true;
                    if (!exhausted1) {
                        if (set2 == null) set2 = new HashSet(20);
                        set2.add(k2);
                    }
                } else if (!hashTableType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    if (Type.isComparable(t2, hashTableType, false)) {
                        // no action
                    } else {
                        t2 = first2.getPrimitiveType();
                        XPathException err = new XPathException("Cannot compare " + hashTableType + " to " + t2, "XPTY0004", context);
                        err.setLocator(this);
                        throw err;
                    }
                }

                if (ft2 != hashTableType && strays1 != null) {
                    for (int i = 0; i < strays1.size(); i++) {
                        try {
                            if (compare(first2, Token.FEQ, (AtomicValue) strays1.get(i), comparer, context)) {
                                return true;
                            }
                        } catch (XPathException e) {
                            BuiltInAtomicType it2 = first2.getPrimitiveType();
                            BuiltInAtomicType it1 = ((AtomicValue) strays1.get(i)).getPrimitiveType();
                            XPathException err;
                            if (it1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of second operand (" + it2 + ")");
                                err.setErrorCode("FORG0001");
                            } else if (it2.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException("Cannot convert untypedAtomic value to type of first operand (" + it1 + ")");
                                err.setErrorCode("FORG0001");
                            } else {
                                err = new XPathException("Cannot compare " + it1 + " to " + it2);
                                err.setErrorCode("XPTY0004");
                            }
                            err.setXPathContext(context);
                            err.setLocator(this);
                            throw err;
                        }
                    }
                }

                if (ft2 != hashTableType || ft2.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    if (!exhausted1) {
                        if (strays2 == null) strays2 = new ArrayList(10);
                        strays2.add(first2);
                    }
                }
                first2 = (AtomicValue) iter2.next();
                if (first2 == null) {
                    exhausted2 = true;
                } else {
                    ft2 = first2.getPrimitiveType();
                    if (ft2.isPrimitiveNumeric()) ft2 = BuiltInAtomicType.NUMERIC;
                }
            }

            // Once one sequence is exhausted, the loop keeps reading the other. Its values still
            // probe the finished side's set and strays, but nothing more is stored.
            if (exhausted1 && exhausted2) {
                return false;
            }
        }
    }

    /**
     * Return a GeneralComparison expression that is the inverse of this one
     *
     * @return a comparison whose effect is GeneralComparison(right, operator, left)
     */

    protected GeneralComparison getInverseComparison() {
        // The operands are swapped and the operator is replaced by its inverse, so the comparison
        // is still of this specialized kind.
        return new GeneralComparisonSA(operand1, Token.inverse(operator), operand0);
    }

    protected String displayOperator() {
        // The "SA " prefix distinguishes this comparison from the plain one in displayed
        // expressions.
        return "SA " + super.displayOperator();
    }

}
