package net.sf.saxon.functions;

/**
 * Stand-in for the engine class net.sf.saxon.functions.VendorFunctionLibrary: the library of functions in the
 * vendor namespace (the one the project's code names). The stand-in registers none of its own; subclasses add
 * theirs in init().
 */
public class VendorFunctionLibrary extends SystemFunctionLibrary {

    /** The vendor namespace, as the project's code writes it */
    public static final String NAMESPACE = "http://saxon.sf.net/";

    public VendorFunctionLibrary() {
        super(NAMESPACE);
    }

    /**
     * Registers nothing, unlike Saxon's library, which registers its saxon: extension functions.
     */
    protected void init() {
    }
}
