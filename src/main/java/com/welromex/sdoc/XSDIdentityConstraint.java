/*
 * Builds the IdentityConstraint for an xs:key, xs:keyref or xs:unique element. prepareAttributes
 * picks the concrete kind from the element's fingerprint, names it, reports a clash with an
 * existing constraint of the same name, and registers it with the schema. validate checks the
 * order and number of the annotation, selector and field children. After the tree is complete,
 * postValidate copies the selector and the fields built by the XSDFieldOrSelector children into
 * the constraint.
 */
package com.welromex.sdoc;

import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityField;
import com.welromex.schema.IdentitySelector;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.Unique;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:key, xs:keyref, and xs:unique elements in schema
 */

public class XSDIdentityConstraint extends SchemaElement {

    /**
     * Stays null when a keyref has no refer attribute, and postValidate then does nothing.
     */
    private IdentityConstraint identityConstraint = null;

    /**
     * Method called during schema tree construction to check that the attributes are valid.
     */

    public void prepareAttributes() throws SchemaException {

        // check the attributes allowed

        AttributeCollection atts = getAttributeList();
        // Only a keyref may carry the refer attribute.
        if (getFingerprint() == 605) {      // xs:keyref
            String[] allowed = {"id", "name", "refer"};
            allowAttributes(atts, allowed);
        } else {    // xs:key or xs:unique
            String[] allowed = {"id", "name"};
            allowAttributes(atts, allowed);
        }

        // get the name attribute

        String name = atts.getValue("", "name");
        // When the name is missing, the error is reported and processing continues with -1 as the
        // name code.
        int nameCode = -1;
        if (name == null) {
            missingAttribute("name");
        } else {
            // This call is not guarded, so an invalid name throws out of prepareAttributes instead
            // of being reported and skipped.
            nameCode =  getNameCode(name, REQUIRE_TARGET_NS);
        }

        // On the keyref, get the reference to the key being referenced

        if (getFingerprint() == 605) {
            String refer = atts.getValue("", "refer");
            if (refer == null) {
                missingAttribute("refer");
                // Returning here creates no constraint, so nothing is registered with the schema.
                return;
            } else {
                int ref;
                try {
                    ref = getFingerprint(refer, USE_DEFAULT_NS);
                } catch (SchemaException err) {
                    // An unresolvable refer is reported, and a placeholder name is allocated so
                    // that the KeyRef still has a fingerprint.
                    ref = getNamePool().allocate("", "http://saxon.sf.net/", "_nonexistent_key_definition_");
                    error(err.getMessage());
                }
                identityConstraint = new KeyRef(ref);
            }
        } else if (getFingerprint() == 628) {      // xs:unique
            identityConstraint = new Unique();
        } else {
            // Any fingerprint other than the keyref and unique cases yields a Key.
            identityConstraint = new Key();
        }

        PreparedSchema schema = getSchema();
        identityConstraint.setConfiguration((SchemaAwareConfiguration)getConfiguration());
        identityConstraint.setLocator(this);
        identityConstraint.setNameCode(nameCode);
        // Duplicates are detected by fingerprint, with the prefix bits masked off; a duplicate is
        // reported but is still added below.
        if (schema.getIdentityConstraint(nameCode&NamePool.FP_MASK) != null) {
            duplicate("identity constraint", name);
        }
        processId();
        schema.addIdentityConstraint(identityConstraint);
    }

    /**
     * Get the IdentityConstraint object
     * @return the identity constraint being defined by the element
     */

    public IdentityConstraint getIdentityConstraint() {
        return identityConstraint;
    }

    /**
     * Check that the element is appropriate to its context
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the element is in an inappropriate context
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Child rules: at most one annotation and it comes first; exactly one selector, placed
        // before any field; at least one field; anything else is illegal.
        boolean foundAnnotation = false;
        boolean foundSelector = false;
        boolean foundField = false;

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            switch (child.getFingerprint()) {

                case 583:   // xs:annotation
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    if (foundSelector || foundField) {
                        mustBeFirstElement("annotation");
                    }
                    foundAnnotation = true;
                    break;

                case 622:   // xs:selector
                    if (foundField) {
                        mustPrecede("selector", "field");
                    }
                    if (foundSelector) {
                        duplicateElement("selector");
                    }
                    foundSelector = true;
                    break;

                case 598:   // xs:field
                    // Fields may repeat, and each one becomes a field of the constraint in
                    // postValidate.
                    foundField = true;
                    break;

                default:
                    illegalElement(child);
            }
        }

        // A missing selector or field can only be detected after every child has been scanned.
        if (!foundSelector) {
            missingChildElement("selector");
        }
        if (!foundField) {
            missingChildElement("field");
        }

    }

    /**
     * Method called to do any extra validation necessary once the schema tree is complete
     *
     * @param compiler Schema Compiler
     * @throws SchemaException
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // Null when a keyref lacked refer, so there is no constraint to fill.
        if (identityConstraint == null) {
            return;
        }

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            switch (child.getFingerprint()) {

                case 598: {     // xs:field
                    // Fields are added in document order, which fixes their order within the
                    // constraint.
                    IdentityField field = ((XSDFieldOrSelector)child).getIdentityField();
                    identityConstraint.addField(field);
                    break;
                }

                case 622: {     // xs:selector
                    IdentitySelector selector = ((XSDFieldOrSelector)child).getIdentitySelector();
                    identityConstraint.setSelector(selector);
                    break;
                }

                default:
            }
        }

    }
}
