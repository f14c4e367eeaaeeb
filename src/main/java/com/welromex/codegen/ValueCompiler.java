/*
 * Turns a constant sequence into instance variables of the generated class. Each atomic item gets
 * its own variable, and a further sequence variable lists those items. The iterator, push and
 * boolean forms all read through that sequence variable, while compileToItem serves one atomic
 * value. Constants that hold nodes are refused with UnsupportedOperationException.
 */
package com.welromex.codegen;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.Value;

/**
 * Compiles a constant value of atomic values: each value becomes an instance variable of the generated class,
 * built once from its lexical form and type.
 */

public class ValueCompiler {

    public void compilePush(CompilerService compiler, Value value) {
        // The iterator is first stored in a variable named it plus a unique number. appendAll
        // writes the iterator text twice into the loop header, so a call like seq3.iterate()
        // placed there would start over at every step.
        SequenceExpressionCompiler.appendAll(compiler, compiler.declare(SequenceIterator.class,
                "it" + compiler.getUniqueNumber(), compileToIterator(compiler, value), true));
    }

    /** @return the name of the instance variable holding the value */
    public String compileToItem(CompilerService compiler, AtomicValue value) {
        String name = "lit" + compiler.getUniqueNumber();
        // The type's fingerprint is written into the generated code, so the value is rebuilt at
        // run time with the same type it has now.
        AtomicType type = value.getItemType(compiler.getTypeHierarchy());
        String init;
        if (value instanceof QualifiedNameValue) {
            // the lexical form alone loses the namespace
            QualifiedNameValue q = (QualifiedNameValue)value;
            // The prefix, namespace URI and local name are each written as Java string literals
            // through javaEscape.
            init = compiler.getTypeName(QualifiedNameValue.class) + ".makeQName("
                    + CompilerService.javaEscape(q.getPrefix()) + ", " + CompilerService.javaEscape(q.getNamespaceURI())
                    + ", " + CompilerService.javaEscape(q.getLocalName()) + ", (" + compiler.getTypeName(AtomicType.class)
                    + ")config.getSchemaType(" + type.getFingerprint() + "), null, config)";
        } else {
            // Other atomic values are rebuilt from their lexical form; for the integer 42 the call
            // gets the escaped string "42" and the fingerprint of its integer type.
            init = "makeAtomicValue(" + CompilerService.javaEscape(value.getStringValueCS()) + ", "
                    + type.getFingerprint() + ")";
        }
        compiler.emitInstanceVariable(AtomicValue.class, name, init, false, true, type.getDisplayName(), null);
        return name;
    }

    public String compileToIterator(CompilerService compiler, Value value) {
        StringBuilder items = new StringBuilder();
        try {
            SequenceIterator iter = value.iterate();
            for (Item item = iter.next(); item != null; item = iter.next()) {
                // Only atomic values can be written back as literals.
                if (!(item instanceof AtomicValue)) {
                    throw new UnsupportedOperationException("Cannot compile a constant that holds nodes");
                }
                // A separator goes before every item but the first, so (1, 'a') yields two names
                // such as litI, litJ; an empty constant yields an empty array and so an empty
                // sequence.
                items.append(items.length() == 0 ? "" : ", ").append(compileToItem(compiler, (AtomicValue)item));
            }
        } catch (XPathException e) {
            // The iteration's checked exception is rethrown unchecked, because these methods
            // declare none.
            throw new IllegalStateException(e);
        }
        String name = "seq" + compiler.getUniqueNumber();
        // The sequence variable names the item variables emitted above it, so those must be
        // declared first; the caller gets a new iterator expression over the variable.
        compiler.emitInstanceVariable(Value.class, name, "new SequenceExtent(new Item[] {" + items + "})", false, true, null, null);
        return name + ".iterate()";
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value value, ReturnAction result) {
        // Works as in SequenceExpressionCompiler, but runs on the constant's iterator.
        compiler.emit(result.output(compiler, "ExpressionTool.effectiveBooleanValue(" + compileToIterator(compiler, value) + ")"));
        return result.getVariableName();
    }
}
