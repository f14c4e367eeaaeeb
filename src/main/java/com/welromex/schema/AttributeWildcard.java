/*
 * Wraps a Wildcard so it can serve as the attribute wildcard of a complex type. Validation
 * delegates to the wildcard and also rejects one flagged as inexpressible, and serialization nests
 * the wildcard's own output inside an attributeWildcard element.
 */
package com.welromex.schema;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * Represents an attributeWildcard component in a complex type definition.
 */

public class AttributeWildcard extends SchemaStructure implements SchemaComponent {

    private Wildcard wildcard;

    /**
     * The no-argument form starts with a fresh Wildcard, so validate and serialize have a wildcard
     * to work on unless setWildcard later supplies null.
     */
    public AttributeWildcard() {
        wildcard = new Wildcard();
    }

    public AttributeWildcard(Wildcard wc) {
        wildcard = wc;
    }

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    public Wildcard getWildcard() {
        return wildcard;
    }

    /**
     * Validate this structure.
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!wildcard.validate(compiler)) return false;
        // Checked only after the wildcard's own validation succeeds, and reported as an error
        // against this component.
        if (wildcard.isInexpressible()) {
            compiler.error("The intersection or union of this wildcard with other wildcards is inexpressible", this);
            return false;
        }
        return true;
    }

    /**
     * Reports a constant 0, whether or not validate has run.
     */
    public int getValidationStatus() {
        return 0;
    }

	public void serialize(SchemaModelSerializer serializer) throws XPathException {
	    serializer.startElement("attributeWildcard");
        wildcard.serialize(serializer);
        serializer.endElement();
	}


}
