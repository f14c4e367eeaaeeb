/*
 * Builds the Java source for an expression through CompilerService and writes it as Gen.java in a
 * fresh temporary directory. It compiles that file with the system Java compiler against the
 * running test class path, then loads the class through a new URLClassLoader whose parent is this
 * class's loader. The helpers context and items then give the compiled object and the interpreted
 * expression the same inputs and turn both results into string lists that can be compared.
 */
package com.welromex.codegen;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;

/**
 * Test support: compiles the class generated for an expression with the system Java compiler and the test's
 * class path, and loads it.
 */
final class Generated {

    private Generated() {
    }

    static CompiledExpression compile(Expression exp, Configuration config) throws Exception {
        // The class name given here must match the file name Gen.java and the name loaded below,
        // since javac refuses a public class in a file of another name.
        String source = new CompilerService(config).compileClass(exp, "Gen");
        File dir = Files.createTempDirectory("codegen").toFile();
        File file = new File(dir, "Gen.java");
        Files.write(file.toPath(), source.getBytes("UTF-8"));
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Null input and output streams make the compiler use the standard ones, and its
        // diagnostics go to err. The JVM's own class path lets the generated code resolve the
        // Saxon and project classes.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, err, "-nowarn", "-d", dir.getPath(),
                "-cp", System.getProperty("java.class.path"), file.getPath());
        // The message puts the compiler diagnostics ahead of the generated source, so a failed
        // compile shows both. A return code of 0 means the compile succeeded.
        assertEquals(err + source, 0, rc);
        // Delegating to the test's loader makes CompiledExpression and Configuration the same
        // classes the tests use, so the cast below holds.
        ClassLoader loader = new URLClassLoader(new URL[]{dir.toURI().toURL()}, Generated.class.getClassLoader());
        // The generated class must have a public constructor taking a Configuration.
        return (CompiledExpression)loader.loadClass("Gen").getConstructor(Configuration.class).newInstance(config);
    }

    /** @return a context whose local variable slots 0, 1... hold the values */
    static XPathContext context(Configuration config, ValueRepresentation... slots) {
        XPathContext c = new XPathContext(new Controller(config));
        // Slot i gets slots[i]; with no arguments, no local variable is set.
        for (int i = 0; i < slots.length; i++) {
            c.setLocalVariable(i, slots[i]);
        }
        return c;
    }

    /** @return the items as "type:value" strings */
    static List<String> items(SequenceIterator iter) throws Exception {
        List<String> list = new ArrayList<String>();
        for (Item item = iter.next(); item != null; item = iter.next()) {
            // The simple class name lets tests check the item type as well as its value, so
            // "Int64Value:2" and "StringValue:2" differ.
            list.add(item.getClass().getSimpleName() + ":" + item.getStringValue());
        }
        return list;
    }
}
