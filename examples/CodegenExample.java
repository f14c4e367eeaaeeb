/*
 * Builds three Saxon expression trees by hand and turns each into Java source with
 * CompilerService. It compiles and loads that source at run time, then runs the interpreted tree
 * and the compiled class in push mode, printing both outputs for comparison. The variable values
 * are placed directly in slots 0 and 1 of a shared dynamic context. The let expressions are
 * therefore never evaluated here; they only give the variable references a name and a slot to read
 * from. Each run gets its own child context and Collector, so the two outputs stay apart.
 */
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import com.welromex.codegen.CompiledExpression;
import com.welromex.codegen.CompilerService;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.ProcessingInstruction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Compiles three expressions to Java: $v = 2 (with $v = (1, 2, 3)), the literal ("x", "y"), and
 * processing-instruction {"note"} {$w} (with $w = "computed text"). Prints each generated class, compiles it
 * with javax.tools, runs it in push mode and prints the items it pushes next to those the interpreter pushes.
 */
public class CodegenExample {

    public static void main(String[] args) throws Exception {
        Configuration config = new Configuration();
        // The sequence (1, 2, 3) for $v: the comparison $v = 2 is true because one of its items,
        // 2, equals the literal.
        Value v = new SequenceExtent(new AtomicValue[]{new Int64Value(1), new Int64Value(2), new Int64Value(3)});
        LetExpression let = new LetExpression();
        let.setVariableQName(new StructuredQName("", "", "v"));
        // Slot 0 must match the setLocalVariable(0, v) call below, because a reference reads the
        // slot rather than evaluating the let.
        let.setSlotNumber(0);
        let.setSequence(new Literal(v));
        LetExpression w = new LetExpression();
        w.setVariableQName(new StructuredQName("", "", "w"));
        w.setSlotNumber(1);
        w.setSequence(new Literal(new StringValue("computed text")));
        // The slots are filled directly, so neither evaluation path has to run the let bindings.
        XPathContext context = new XPathContext(new Controller(config));
        context.setLocalVariable(0, v);
        context.setLocalVariable(1, new StringValue("computed text"));

        // The three cases are a comparison yielding a boolean, a two-item atomic sequence, and a
        // node constructor whose content comes from a variable.
        Expression[] expressions = {
            new GeneralComparison(new VariableReference(let), Token.EQUALS, new Literal(new Int64Value(2))),
            new Literal(new SequenceExtent(new AtomicValue[]{new StringValue("x"), new StringValue("y")})),
            new ProcessingInstruction(new Literal(new StringValue("note")), new VariableReference(w))
        };
        for (int i = 0; i < expressions.length; i++) {
            // A new CompilerService is made for each expression because its fields, imports and
            // used names build up over one compileClass call.
            String source = new CompilerService(config).compileClass(expressions[i], "Compiled" + i);
            System.out.println(source);
            // The name passed here must equal the class name given to compileClass, since compile
            // loads the class by that name.
            CompiledExpression compiled = compile(source, "Compiled" + i, config);
            // The Collector constructor installs itself as the receiver of the context it is
            // given, so it must be built after newContext and before process.
            XPathContext c1 = context.newContext();
            CompiledExpression.Collector out1 = new CompiledExpression.Collector(c1);
            expressions[i].process(c1);
            XPathContext c2 = context.newContext();
            CompiledExpression.Collector out2 = new CompiledExpression.Collector(c2);
            compiled.process(c2);
            // The literal prints as "x y " on both lines, each item followed by a space.
            System.out.println("interpreted: " + show(out1.iterate()));
            System.out.println("compiled:    " + show(out2.iterate()) + "\n");
        }
    }

    /** Compile the source with the system Java compiler and make an instance of the class */
    private static CompiledExpression compile(String source, String name, Configuration config) throws Exception {
        // A fresh temporary directory per class serves as both the compiler's output directory and
        // the class loader's root.
        File dir = Files.createTempDirectory("codegen").toFile();
        File file = new File(dir, name + ".java");
        Files.write(file.toPath(), source.getBytes("UTF-8"));
        // The null streams leave the compiler on the standard streams, so any compile errors are
        // already printed when a non-zero result is seen. This JVM's class path is passed so that
        // the generated imports of Saxon and CompiledExpression resolve.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", dir.getPath(),
                "-cp", System.getProperty("java.class.path"), file.getPath()) != 0) {
            throw new IllegalStateException("The generated class does not compile");
        }
        // With this class's loader as parent, the loaded class sees the same CompiledExpression
        // class object, which lets the cast on the next line succeed.
        ClassLoader loader = new URLClassLoader(new URL[]{dir.toURI().toURL()}, CodegenExample.class.getClassLoader());
        // Relies on the public constructor taking a Configuration that compileClass always writes.
        return (CompiledExpression)loader.loadClass(name).getConstructor(Configuration.class).newInstance(config);
    }

    private static String show(SequenceIterator iter) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Item item = iter.next(); item != null; item = iter.next()) {
            // Every node is shown as a processing instruction, whatever its kind; that form only
            // matches the third expression here.
            sb.append(item instanceof NodeInfo ? "<?" + ((NodeInfo)item).getLocalPart() + " " + item.getStringValue() + "?>"
                    : item.getStringValue()).append(' ');
        }
        return sb.toString();
    }
}
