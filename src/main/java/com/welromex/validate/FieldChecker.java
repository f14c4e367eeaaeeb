/*
 * Collects one field value for one row of an identity constraint from the subtree of a matched
 * element. It tracks nesting depth so that only the outermost element's own attributes and text
 * count. It converts the value to typed form using the type annotation, then hands it to the
 * SelectorWatch with its row and column. Events it does not override go to a Sink and are
 * discarded.
 */
package com.welromex.validate;

import com.welromex.schema.Selection;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Receives the subtree of an element matched by the field of an identity constraint, and gives the typed
 * value of the selected attribute of that element, or of the element itself, to the SelectorWatch.
 */
public class FieldChecker extends ProxyReceiver {

    private final SelectorWatch parentWatch;
    private final Selection selection;
    private final Value[] currentRow;
    private final int column;
    private NamespaceResolver resolver;
    /**
     * Equals 1 while inside the matched element itself, and rises inside its descendants.
     */
    private int depth = 0;
    private int elementType;
    private int elementLocation;
    private boolean nillable;
    /**
     * Holds only the direct text of the outermost element: for <a>x<b>y</b>z</a> it holds "xz".
     */
    private final FastStringBuffer text = new FastStringBuffer(20);

    public FieldChecker(SelectorWatch parentWatch, Selection selection, Value[] currentRow, int column) {
        this.parentWatch = parentWatch;
        this.selection = selection;
        this.currentRow = currentRow;
        this.column = column;
        setUnderlyingReceiver(new Sink());
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.resolver = resolver;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) {
        // The type and location of the outermost start tag are kept, because the element value is
        // complete only at its end tag.
        if (depth++ == 0) {
            elementType = typeCode;
            elementLocation = locationId;
        }
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // Attributes of nested elements are ignored, because depth is then above 1.
        if (depth == 1 && selection.canMatchAttributes() && selection.matchesAttribute(nameCode)) {
            parentWatch.addFieldValue(currentRow, column, typedValue(typeCode, value), false, locationId);
        }
    }

    public void characters(CharSequence chars, int locationId, int properties) {
        if (depth == 1) {
            text.append(chars);
            // Once any text chunk has bit 0x200 set, the flag stays set.
            nillable |= (properties & 0x200) != 0;
        }
    }

    public void endElement() throws XPathException {
        // Depth returning to 0 means the outermost element has ended. The value is sent only if
        // the selection can match element content.
        if (--depth == 0 && selection.canMatchElementContent()) {
            parentWatch.addFieldValue(currentRow, column, typedValue(elementType, text), nillable, elementLocation);
        }
    }

    /**
     * Get the typed value of a node from its type annotation (its string value when it has no simple type)
     */
    private Value typedValue(int typeCode, CharSequence value) throws XPathException {
        // A type code of -1 gives no type, so the value falls through to a plain string. The mask
        // reduces the name code to a fingerprint.
        SchemaType type = typeCode == -1 ? null : getConfiguration().getSchemaType(typeCode & NamePool.FP_MASK);
        if (type instanceof UserComplexType && ((UserComplexType)type).isSimpleContent()) {
            type = ((UserComplexType)type).getSimpleContentType();
        }
        if (type instanceof SimpleType) {
            // Only the first item of the typed value is kept. The resolver set beforehand resolves
            // any prefixes in the value.
            return (Value)((SimpleType)type).getTypedValue(value, resolver, getConfiguration().getNameChecker()).next();
        }
        return new StringValue(value.toString());
    }
}
