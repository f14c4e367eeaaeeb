package net.sf.saxon.sxpath;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.ConstructorFunctionLibrary;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.SystemFunctionLibrary;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.sxpath.IndependentContext: a static context set up by the
 * application: namespaces (declared one by one, or taken from a NamespaceResolver), base URI and function library
 * (the standard and constructor functions unless replaced). Variables cannot be declared.
 */
public class IndependentContext implements StaticContext {

    private final Configuration config;
    private final Map<String, String> namespaces = new HashMap<String, String>();
    private NamespaceResolver resolver;
    private String baseURI;
    private FunctionLibrary functionLibrary;
    private final Executable executable = new Executable();

    public IndependentContext(Configuration config) {
        this.config = config;
        FunctionLibraryList list = new FunctionLibraryList();
        list.addFunctionLibrary(new SystemFunctionLibrary());
        list.addFunctionLibrary(new ConstructorFunctionLibrary());
        functionLibrary = list;
        declareNamespace("xml", "http://www.w3.org/XML/1998/namespace");
        declareNamespace("xs", "http://www.w3.org/2001/XMLSchema");
        declareNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        declareNamespace("fn", "http://www.w3.org/2005/xpath-functions");
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void declareNamespace(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    /** Take namespace bindings from the resolver instead of the declared ones */
    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.resolver = resolver;
    }

    public String getURIForPrefix(String prefix) throws XPathException {
        String uri = resolver != null ? resolver.getURIForPrefix(prefix, false) : namespaces.get(prefix);
        if (uri == null) {
            throw new XPathException("Namespace prefix '" + prefix + "' has not been declared", "XPST0081", null);
        }
        return uri;
    }

    public void setFunctionLibrary(FunctionLibrary library) {
        functionLibrary = library;
    }

    public FunctionLibrary getFunctionLibrary() {
        return functionLibrary;
    }

    public Binding bindVariable(StructuredQName name) throws XPathException {
        // In this stub every variable reference is a static error, unlike Saxon, where a variable
        // declared on the context can be referenced.
        throw new XPathException("Variable $" + name.getDisplayName() + " has not been declared", "XPST0008", null);
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public Executable getExecutable() {
        return executable;
    }
}
