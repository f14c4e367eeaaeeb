/*
 * Generates Java source for a Saxon expression tree. compileClass fills three method bodies one
 * after another, each in a fresh code buffer, and hands each node to an ExpressionCompiler found
 * by walking the node's class hierarchy. Those compilers call back into emit, declare and the
 * compileTo methods, so their statements land in whichever body is open. Fields, imports and used
 * names build up across the whole class. Two stacks track which Java expression holds the dynamic
 * context and which holds the context item at the current point in the code.
 */
package com.welromex.codegen;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.lang.model.SourceVersion;

import com.welromex.extra.IndexedFilterExpression;
import com.welromex.extra.IndexedLookupExpression;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.ProcessingInstruction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * Holds the Java code being generated for an expression and picks the compiler for each subexpression by its
 * class. compileClass gives the source of a whole class, a subclass of CompiledExpression, whose iterate,
 * effectiveBooleanValue and process methods evaluate the expression.
 */

public class CompilerService {

    /**
     * Keyed by expression class; lookup tries the exact class first and then its superclasses, so
     * a subclass without an entry uses its parent's compiler.
     */
    private static final Map COMPILERS = new HashMap();

    /** Classes that generated code names without going through declare, cast or emitInstanceVariable */
    private static final Class[] IMPORTS = {CompiledExpression.class, Configuration.class, XPathContext.class,
            XPathException.class, SequenceIterator.class, SequenceIterable.class, Item.class,
            Value.class, AtomicValue.class, UntypedAtomicValue.class, BooleanValue.class, SequenceExtent.class,
            SingletonIterator.class, Whitespace.class, ExpressionTool.class, Atomizer.class,
            ContextItemExpression.class};

    static {
        COMPILERS.put(GeneralComparison.class, new GeneralComparisonCompiler());
        COMPILERS.put(IndexedFilterExpression.class, new IndexedFilterExpressionCompiler());
        COMPILERS.put(IndexedLookupExpression.class, new IndexedLookupExpressionCompiler());
        // The literal's compiler is given a ValueCompiler, which handles the literal's value
        // separately.
        COMPILERS.put(Literal.class, new LiteralCompiler(new ValueCompiler()));
        COMPILERS.put(ProcessingInstruction.class, new ProcessingInstructionCompiler());
        COMPILERS.put(VariableReference.class, new VariableReferenceCompiler());
        COMPILERS.put(ContextItemExpression.class, new ContextItemCompiler());
    }

    private final Configuration config;
    /**
     * Collected across all three methods and written ahead of the constructor.
     */
    private final StringBuilder fields = new StringBuilder();
    /**
     * Replaced at each startMethod, so emit always writes into the method currently being built.
     */
    private StringBuilder code;
    /**
     * Counts four-space levels; level 2 is inside a method body.
     */
    private int indent;
    /**
     * A TreeSet keeps the import lines sorted and free of duplicates.
     */
    private final Set imports = new TreeSet();
    /**
     * Holds every field and local name handed out in the class, so declare never gives the same
     * name twice, even across different methods.
     */
    private final Set names = new HashSet();
    /**
     * Java expressions for the current XPathContext; inside a method the bottom entry is always
     * "context", the method's parameter.
     */
    private final Deque contextVariables = new ArrayDeque();
    /**
     * Java variables holding the context item; when empty, the item is taken from the dynamic
     * context.
     */
    private final Deque contextItemVariables = new ArrayDeque();
    /**
     * One counter shared by all generated names, so names such as b0, it1 and comparer2 never
     * repeat within a class.
     */
    private int uniqueNumber;

    public CompilerService(Configuration config) {
        this.config = config;
    }

    /**
     * Call once per CompilerService.
     * @return the source of a class in the default package, with a public constructor taking the Configuration,
     * that evaluates the expression
     * @throws UnsupportedOperationException if some subexpression cannot be compiled
     */
    public String compileClass(Expression exp, String className) {
        // Looking up the root's compiler first makes an unsupported root fail before any code is
        // generated.
        ExpressionCompiler ec = getCompiler(exp);
        startMethod();
        // compileToIterator emits its statements into the open body and returns a name, so the
        // return statement comes after them.
        emit("return " + compileToIterator(exp) + ";");
        String iterate = endMethod("SequenceIterator iterate");
        startMethod();
        emit("return " + ec.compileToEffectiveBooleanValue(this, exp, new JavaDeclaration(Boolean.TYPE, "b" + getUniqueNumber())) + ";");
        String ebv = endMethod("boolean effectiveBooleanValue");
        startMethod();
        ec.compilePush(this, exp);
        String process = endMethod("void process");
        StringBuilder sb = new StringBuilder();
        // Passing each class in IMPORTS through getTypeName records its import even when no
        // compiler used that class by name.
        for (int i = 0; i < IMPORTS.length; i++) {
            getTypeName(IMPORTS[i]);
        }
        for (Iterator it = imports.iterator(); it.hasNext();) {
            sb.append("import ").append(it.next()).append(";\n");
        }
        // The class is laid out as imports, header, fields, constructor, then iterate,
        // effectiveBooleanValue and process.
        sb.append("\npublic class ").append(className).append(" extends CompiledExpression {\n\n").append(fields);
        // The constructor declares XPathException because field initializers, such as calls to
        // makeAtomicValue, may throw it.
        sb.append("\n    public ").append(className).append("(Configuration config) throws XPathException {\n");
        sb.append("        super(config);\n    }\n").append(iterate).append(ebv).append(process).append("}\n");
        return sb.toString();
    }

    private void startMethod() {
        code = new StringBuilder();
        // One level for the class and one for the method.
        indent = 2;
        contextVariables.push("context");
    }

    private String endMethod(String signature) {
        contextVariables.pop();
        // For example, the signature "void process" gives "public void process(XPathContext
        // context) throws XPathException {", so the pushed name "context" matches the parameter.
        return "\n    public " + signature + "(XPathContext context) throws XPathException {\n" + code + "    }\n";
    }

    private ExpressionCompiler getCompiler(Expression exp) {
        // The walk stops at the nearest registered ancestor; reaching past Object with no match
        // throws.
        for (Class c = exp.getClass(); c != null; c = c.getSuperclass()) {
            ExpressionCompiler ec = (ExpressionCompiler)COMPILERS.get(c);
            if (ec != null) {
                return ec;
            }
        }
        throw new UnsupportedOperationException("No compiler for " + exp.getClass().getName());
    }

    /** @return the name of a variable holding a SequenceIterator over the value of the expression */
    public String compileToIterator(Expression exp) {
        // toVariable only declares a new local when the compiler's code is not already a plain
        // name.
        return toVariable(SequenceIterator.class, "it", getCompiler(exp).compileToIterator(this, exp));
    }

    /** @return the name of a variable holding the value of the expression as an Item (null if empty) */
    public String compileToItem(Expression exp) {
        return toVariable(Item.class, "item", getCompiler(exp).compileToItem(this, exp));
    }

    /** @return the name of a variable holding the value of the expression as a ValueRepresentation */
    public String compileToValueRepresentation(Expression exp) {
        // A variable reference already names a Java variable holding the value, so nothing is
        // copied.
        if (exp instanceof VariableReference) {
            return VariableReferenceCompiler.getJavaVariableName(this, (VariableReference)exp);
        }
        // Any other expression is read into a SequenceExtent, which builds the whole value in
        // memory.
        return toVariable(Value.class, "val", "SequenceExtent.makeSequenceExtent(" + compileToIterator(exp) + ")");
    }

    private String toVariable(Class type, String prefix, String javaCode) {
        // isName is true for an identifier such as it3 and false for a call such as
        // ctx.getContextItem(), which is stored in a new final local such as item4.
        return SourceVersion.isName(javaCode) ? javaCode : declare(type, prefix + getUniqueNumber(), javaCode, true);
    }

    /** @return an instance variable holding a comparer that behaves like the given one */
    public String compileAtomicComparer(AtomicComparer comparer) {
        // Only a GenericAtomicComparer with the codepoint collator is accepted, because that is
        // the only comparer the generated field initializer builds.
        if (comparer.getClass() != GenericAtomicComparer.class
                || ((GenericAtomicComparer)comparer).getCollator() != CodepointCollator.getInstance()) {
            throw new UnsupportedOperationException("No code for the comparer " + comparer);
        }
        String name = "comparer" + getUniqueNumber();
        // The comparer becomes a private final field, built once for each instance of the
        // generated class.
        emitInstanceVariable(AtomicComparer.class, name, "new " + getTypeName(GenericAtomicComparer.class) + "("
                + getTypeName(CodepointCollator.class) + ".getInstance(), null)", false, true, null, null);
        return name;
    }

    public void emit(String line) {
        // A line starting with "}" closes a block, so indent drops before writing. A line ending
        // with "{" opens one, so the lines after it go one level deeper. "} else {" does both and
        // stays level with its if.
        if (line.startsWith("}")) {
            indent--;
        }
        for (int i = 0; i < indent; i++) {
            code.append("    ");
        }
        code.append(line).append('\n');
        if (line.endsWith("{")) {
            indent++;
        }
    }

    public void emitComment(String comment) {
        emit("// " + comment);
    }

    /** Emit a statement that throws an XPathException with the given message and error code */
    public void emitDynamicError(String message, String errorCode) {
        // The error is bound to the innermost context variable, and both strings are escaped into
        // Java literals.
        emit("throw new XPathException(" + javaEscape(message) + ", " + javaEscape(errorCode) + ", "
                + getContextVariableName() + ");");
    }

    /**
     * Declare a field of the generated class.
     * @param initializer Java code for its initial value; it may use config and makeAtomicValue
     * @param comment written above the declaration, if not null
     * @param access the access modifier, null for private
     */
    public void emitInstanceVariable(Class type, String name, String initializer, boolean isStatic, boolean isFinal,
                                     String comment, String access) {
        // Reserving the field's name stops declare from giving the same name to a local.
        names.add(name);
        if (comment != null) {
            fields.append("    // ").append(comment).append('\n');
        }
        // For example: private final AtomicComparer comparer3 = new
        // GenericAtomicComparer(CodepointCollator.getInstance(), null);
        fields.append("    ").append(access == null ? "private" : access).append(isStatic ? " static" : "")
                .append(isFinal ? " final " : " ").append(getTypeName(type)).append(' ').append(name)
                .append(" = ").append(initializer).append(";\n");
    }

    /**
     * Declare a local variable
     * @return the name declared: the name asked for unless it is not a free Java name
     */
    public String declare(Class type, String name, String initializer, boolean isFinal) {
        // A requested name that is not a legal identifier or is already taken becomes v<n>_. For
        // example, a second "item" might become v7_.
        if (!SourceVersion.isName(name) || !names.add(name)) {
            name = "v" + getUniqueNumber() + "_";
            names.add(name);
        }
        emit((isFinal ? "final " : "") + getTypeName(type) + " " + name + " = " + initializer + ";");
        return name;
    }

    public void assign(String variable, String value) {
        emit(variable + " = " + value + ";");
    }

    /** @return Java code that casts the value to the class */
    public String cast(String value, Class type) {
        return "((" + getTypeName(type) + ")" + value + ")";
    }

    /** @return the name by which generated code refers to the class (which is imported) */
    String getTypeName(Class type) {
        // Primitive types need no import; any other class is imported by its canonical name and
        // referred to by its simple name.
        if (!type.isPrimitive()) {
            imports.add(type.getCanonicalName());
        }
        return type.getSimpleName();
    }

    public int getUniqueNumber() {
        // Post-increment, so the first number handed out is 0.
        return uniqueNumber++;
    }

    public String getContextVariableName() {
        // Between methods the stack is empty and this returns null.
        return (String)contextVariables.peek();
    }

    public void pushContextVariable(String name) {
        contextVariables.push(name);
    }

    public void popContextVariable() {
        contextVariables.pop();
    }

    public void pushContextItemVariable(String name) {
        contextItemVariables.push(name);
    }

    public void popContextItemVariable() {
        contextItemVariables.pop();
    }

    /** @return Java code for the receiver that push-mode code writes to */
    public String getOutputterVariableName() {
        // This is an expression, not a variable, so the receiver is fetched afresh wherever the
        // code appears.
        return getContextVariableName() + ".getReceiver()";
    }

    public TypeHierarchy getTypeHierarchy() {
        return config.getTypeHierarchy();
    }

    /** @return a Java string literal for the characters */
    public static String javaEscape(CharSequence s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 32) {
                sb.append(String.format("\\%03o", (int)c));
            } else if (c > 126) {
                sb.append(String.format("\\u%04x", (int)c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * The context item: the innermost context-item variable, else the item of the dynamic context.
     */
    private static class ContextItemCompiler extends SequenceExpressionCompiler {

        public String compileToItem(CompilerService compiler, Expression exp) {
            // The innermost context-item variable wins; only when none is pushed is the item read
            // from the current context variable.
            return compiler.contextItemVariables.isEmpty()
                    ? compiler.getContextVariableName() + ".getContextItem()" : (String)compiler.contextItemVariables.peek();
        }

        public String compileToIterator(CompilerService compiler, Expression exp) {
            // Goes through compiler.compileToItem rather than this class's own method, so a
            // non-trivial item is first stored in a local variable.
            return "SingletonIterator.makeIterator(" + compiler.compileToItem(exp) + ")";
        }
    }
}
