package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * This abstract class represents the element information item xs:key, xs:keyref, or xs:unique
 */

public abstract class IdentityConstraint extends SchemaStructure implements UserSchemaComponent,
        SerializableSchemaComponent {

    /**
     * Stays null until setSelector is called. validate reports a null selector, but typeCheck and
     * serialize dereference it directly, so they need a selector to have been set.
     */
    private IdentitySelector selector = null;
    private List fields = null;
    private int nameCode;

    protected IdentityConstraint() {
        // Fields keep the order of the addField calls. That order is used when serializing and
        // when KeyRef compares field counts.
        fields = new ArrayList(3);
    }

    public void addField(IdentityField field) {
        // Null fields are dropped without error, so the list never holds null.
        if (field != null) {
            fields.add(field);
        }
    }

    /**
     * Get an Iterator over all the XPath expressions representing the key fields.
     * Note that each key field is an XPath expression compiled in the context of the selector
     */

    public Iterator iterateFields() {
        return fields.iterator();
    }

    /**
      * Get a list of the fields
      * @return the list
      */

    public List getFields() {
        // Returns the live list rather than a copy, so changes made through it alter this
        // constraint.
        return fields;
    }

    /**
     * Get the name of the constraint
     */

    public String getName() {
         return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the target namespace
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    /**
     * Get the selector (an XPath pattern evaluated relative to the context element, returning
     * a set of context nodes)
     */

    public IdentitySelector getSelector() {
        return selector;
    }

    /**
     * Set the selector (an XPath pattern evaluated relative to the context element, returning
     * a set of context nodes)
     */

    public void setSelector(IdentitySelector selector) throws SchemaException {
        this.selector = selector;
    }

    public void setNameCode(int nc) {
        nameCode = nc;
    }

    /**
     * Get the fingerprint of the name (the name code with its prefix bits removed)
     */

    public int getFingerprint() {
        // Worked example: a name code of 0x300025 gives the fingerprint 0x00025. Names that differ
        // only in the bits above the low 20 share a fingerprint.
        return nameCode & NamePool.FP_MASK;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // This class has no references to resolve, so fixup always succeeds. KeyRef overrides it
        // to resolve its target.
        setFixupStatus(3);
        return true;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        String err = null;
        // The checks run in order and only the first failing one is reported. A constraint with a
        // bad name and no fields gets only the name error.
        if (!compiler.getConfiguration().getNameChecker().isValidNCName(getName())) {
            err = "The name of an IdentityConstraint must be an NCName.";
        } else if (selector == null) {
            err = "Selector for IdentityConstraint cannot be null.";
        } else if (fields.size() < 1) {
            err = "There must be at least one field in an identity constraint.";
        }
        if (err != null) {
            compiler.error(err, this);
            return false;
        }
        return true;
    }

    public void typeCheck(final SchemaCompiler compiler, SchemaType contextType) {

        SchemaAwareConfiguration config = compiler.getConfiguration();
        // Warnings from compiling the XPath expressions go to the schema compiler and are
        // attributed to this constraint, not to the locator passed in.
        IndependentContext env = new IndependentContext(config) {
            public void issueWarning(String s, SourceLocator locator) {
                compiler.warning(s, IdentityConstraint.this);
            }
        };
        ExpressionVisitor visitor = ExpressionVisitor.make(env);
        visitor.setExecutable(env.getExecutable());
        // The selector is evaluated with an element of the declaration's type as the context item.
        ItemType contextItemType = new ContentTypeTest(Type.ELEMENT, contextType, config);
        TypeHierarchy th = config.getTypeHierarchy();

        // Check the selector against the context type of the declaration on which it appears

        selector.getSelection().typeCheck(visitor, contextItemType);

        // Check the field XPaths against the type of the selector

        ItemType selectorType = selector.getSelection().getItemType(th);
        // Each field is checked against the item type the selector returns, not the declaration's
        // type, because fields are evaluated relative to the selected nodes.
        for (int i=0; i<fields.size(); i++) {
            IdentityField field = (IdentityField)fields.get(i);
            field.getSelection().typeCheck(visitor, selectorType);
        }
    }

    public void elaborate() throws SchemaException {
        // nothing to do
    }

    /**
     * To serialize a schema we export the compiled form of the
     * schema as an XML document. This method generates the XML.
     * @param serializer the serializer that handles the output
     * @throws net.sf.saxon.trans.XPathException
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.setIsSerialized(this);
        String kind = null;
        if (this instanceof Key) {
            kind = "key";
        } else if (this instanceof Unique) {
            kind = "unique";
        } else if (this instanceof KeyRef) {
            kind = "keyref";
        }
        serializer.startElement(kind);
        // The id comes from the serializer, so a keyref elsewhere can point here by asking the
        // serializer for the same component's id.
        serializer.emitAttribute("id", serializer.getId(this, false));
        serializer.emitAttribute("name", getName());
        if (getTargetNamespace() != null) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        if (this instanceof KeyRef) {
            // the target may be either a key or a unique constraint
            IdentityConstraint target = (IdentityConstraint)((KeyRef)this).getTarget();
            // getTarget throws if the reference is unresolved, so a KeyRef can only be serialized
            // once its target is resolved.
            serializer.emitAttribute("key",
                    serializer.getId(target, false));
        }
        serializer.startElement("selector");
        serializer.emitNamespaceContext(selector.getNamespaceContext());
        serializer.emitAttribute("xpath", selector.getXPath());
        serializer.endElement();
        for (int i = 0; i < fields.size(); i++) {
            IdentityField f = (IdentityField)fields.get(i);
            serializer.startElement("field");
            serializer.emitNamespaceContext(f.getNamespaceContext());
            serializer.emitAttribute("xpath", f.getXPath());
            serializer.endElement();
        }
        serializer.endElement();
    }

}
