package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Token;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * An ExpressionCompiler to compile a GeneralComparison expression.
 * The comparison operator may be any one of = != < <= > >=.
 */

public class GeneralComparisonCompiler extends ToBooleanCompiler {

    /**
     * Compile the expression
     */

    public String compileToEffectiveBooleanValue(
            CompilerService compiler,
            Expression expr,
            ReturnAction result)
    {
        GeneralComparison exp = (GeneralComparison)expr;
        Expression[] operands = exp.getOperands();

        int operator = exp.getOperator();

        int card0 = operands[0].getCardinality();
        int card1 = operands[1].getCardinality();
        String compVar = compiler.compileAtomicComparer(exp.getAtomicComparer());
        // When the right operand is a single item, loop over the left one and compare each of its
        // items with that item, with no nested loop.
        if (!Cardinality.allowsMany(card1)) {
            return compileManyToOne(compiler, operands[0], operands[1], result, card1, operator, compVar);
        } else if (!Cardinality.allowsMany(card0)) {
            // The operands swap roles here, so the operator is inverted to keep the meaning. For
            // example, 3 < $s is tested per item as item > 3.
            return compileManyToOne(compiler, operands[1], operands[0], result, card0, Token.inverse(operator), compVar);
        } else {
            // If neither operand is known to be atomic, we use a general comparison
            int n = compiler.getUniqueNumber();
            String op0var = compiler.compileToIterator(operands[0]);
            String op1var = compiler.compileToIterator(operands[1]);
            // Neither side is a singleton, so the pairwise test is wrapped in an anonymous
            // comparer and handed to generalCompare along with both iterators.
            compiler.emit("SimpleAtomicComparer comp" + n + " =  new SimpleAtomicComparer() {");
            compiler.emit("public boolean compare(AtomicValue v0, AtomicValue v1) {");
            compiler.emit("try{");
            // This never runs. It exists only so the catch below compiles, because Java rejects
            // catching a checked exception that the try block cannot throw.
            compiler.emit("if (false) throw new net.sf.saxon.trans.NoDynamicContextException(\"\");");
            compiler.emit("return " + comparisonExpression(compiler, operator, compVar, "v0", "v1") + ";");
            // The exception is rethrown unchecked so the generated compare method need not declare
            // it.
            compiler.emit("} catch (net.sf.saxon.trans.NoDynamicContextException e) {throw new AssertionError(e);}");
            compiler.emit("}");
            compiler.emit("};");
            compiler.emit(result.output(compiler, "generalCompare(" + op0var + ", " + op1var + ", comp" + n + ", " + compiler.getContextVariableName() + ")"));
            return result.getVariableName();
        }
    }

    private String compileManyToOne(
            CompilerService compiler,
            Expression opMany,
            Expression opOne,
            ReturnAction result,
            int cardOne,
            int operator,
            String compVar)
    {
        String opManyVar = compiler.compileToIterator(opMany);
        String opOneVar = compiler.compileToItem(opOne);
        TypeHierarchy th = compiler.getTypeHierarchy();
        // These flags only decide whether conversion code is emitted. At run time the instanceof
        // tests still pick which value actually converts.
        boolean oneMayBeUntyped = (th.relationship(opOne.getItemType(th), BuiltInAtomicType.UNTYPED_ATOMIC) != TypeHierarchy.DISJOINT);
        boolean manyMayBeUntyped = (th.relationship(opMany.getItemType(th), BuiltInAtomicType.UNTYPED_ATOMIC) != TypeHierarchy.DISJOINT);
        int n = compiler.getUniqueNumber();
        String opLoopItemVar = "item" + n;

        // declare the boolean result before the branch, so that it's scoping is correct

        if (result instanceof JavaDeclaration) {
            // The result is declared before the if/else and the loop so it stays in scope
            // afterwards. Its initial false is the answer when no item matches.
            compiler.declare(Boolean.TYPE, result.getVariableName(), "false", false);
            // From here on, result outputs are plain assignments to the variable just declared.
            result = new JavaAssignment(Boolean.TYPE, result.getVariableName());
        }
        boolean conditional = false;
        // An empty single-valued operand makes the comparison false without reading the other
        // iterator.
        if (Cardinality.allowsZero(cardOne)) {
            compiler.emit("if (" + opOneVar + " == null) {");
            compiler.emit(result.output(compiler, "false"));
            compiler.emit("} else {");
            conditional = true;
        }

        // loop through the iterator over the many-valued operand

        compiler.emit("while (true) {");
        // A null from next() marks the end of the many-valued operand.
        compiler.declare(AtomicValue.class, opLoopItemVar, compiler.cast(opManyVar + ".next()", AtomicValue.class), true);
        compiler.emit("if (" + opLoopItemVar + " == null) break;");

        // if either operand is untypedAtomic, convert it to the type of the other value.

        String opOneVarConverted = opOneVar;
        String opLoopItemVarConverted = opLoopItemVar;
        // An untyped single value takes the type of each loop item (double for a numeric one). The target
        // type can change from item to item, so this happens inside the loop.
        if (oneMayBeUntyped) {
            String guard = "";
            // When both values are untyped, neither side is converted.
            if (manyMayBeUntyped) {
                guard = " && !(" + opLoopItemVar + " instanceof UntypedAtomicValue)";
            }
            opOneVarConverted = opOneVarConverted + "conv";
            // Use the name returned by declare, which may differ from the one requested.
            opOneVarConverted =
                    compiler.declare(AtomicValue.class, opOneVarConverted, compiler.cast(opOneVar, AtomicValue.class), false);
            compiler.emit("if ((" + opOneVar + " instanceof UntypedAtomicValue) " + guard + ") {");
            compiler.assign(opOneVarConverted, compiler.cast(opOneVar, AtomicValue.class) + ".convert(untypedTarget(" +
                    compiler.cast(opLoopItemVar, AtomicValue.class) + "), " + compiler.getContextVariableName() + ")");
            compiler.emit("}");
        }
        if (manyMayBeUntyped) {
            String guard = "";
            if (oneMayBeUntyped) {
                guard = " && !(" + opOneVar + " instanceof UntypedAtomicValue)";
            }
            opLoopItemVarConverted = opLoopItemVarConverted + "conv";
            opLoopItemVarConverted =
                    compiler.declare(AtomicValue.class, opLoopItemVarConverted, compiler.cast(opLoopItemVar, AtomicValue.class), false);
            compiler.emit("if ((" + opLoopItemVar + " instanceof UntypedAtomicValue) " + guard + ") {");
            compiler.assign(opLoopItemVarConverted, compiler.cast(opLoopItemVar, AtomicValue.class) + ".convert(untypedTarget(" +
                    compiler.cast(opOneVar, AtomicValue.class) + "), " + compiler.getContextVariableName() + ")");
            compiler.emit("}");
        }

        // test if this pair of items matches the operator

        compiler.emit("if (" + comparisonExpression(compiler, operator, compVar, opLoopItemVarConverted, opOneVarConverted) + ") {");
        compiler.emit(result.output(compiler, "true"));
        compiler.emit("break;");
        compiler.emit("}");

        // end of while(true) loop

        compiler.emit("}");

        // end of the optional if block for an empty single-valued operand

        if (conditional) {
            compiler.emit("}");
        }
        return result.getVariableName();
    }


    /**
     * Generate a comparison expression to compare two atomic values using a given operator.
     * Note, the actual comparison also has to allow for type promotion.
     */

    private String comparisonExpression(CompilerService compiler, int operator, String compVar, String v0, String v1) {
        v0 = compiler.cast(v0, AtomicValue.class);
        v1 = compiler.cast(v1, AtomicValue.class);
        // These cases must match the Token operator codes. Any other code fails at compile time
        // instead of generating code.
        switch(operator) {
            case Token.EQUALS:
                return compVar + ".comparesEqual(" + v0 + ", " + v1 + ")";
            case Token.NE:
                return "!" + compVar + ".comparesEqual(" + v0 + ", " + v1 + ")";
            case Token.LE:
                return compVar + ".compareAtomicValues(" + v0 + ", " + v1 + ") <= 0";
            case Token.GE:
                return compVar + ".compareAtomicValues(" + v0 + ", " + v1 + ") >= 0";
            case Token.LT:
                return compVar + ".compareAtomicValues(" + v0 + ", " + v1 + ") < 0";
            case Token.GT:
                return compVar + ".compareAtomicValues(" + v0 + ", " + v1 + ") > 0";
            default:
                throw new UnsupportedOperationException("Unknown operator " + operator);
        }
    }

}
