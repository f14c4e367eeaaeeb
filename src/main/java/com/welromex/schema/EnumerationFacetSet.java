/*
 * Holds the permitted values of an enumeration facet in two collections: a list of atomic values
 * in the order they were added, used for diagnostics and serialization, and a hash set of their
 * schema-comparable keys, used for membership tests. Values enter only through
 * addEnumerationValue, which keeps both collections in step. The facet is applied to a whole list
 * value, and the check of each value against the base type is left to EnumerationFacet.
 */
package com.welromex.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.Value;

public class EnumerationFacetSet extends Facet
{

    /**
     * Stores getSchemaComparable() keys, so testAtomicValue matches by schema comparison rather
     * than by Java equality of the value objects; equal values collapse to one entry here but both
     * stay in allowedAtomicValues.
     */
    HashSet allowedValues = new HashSet(20);
    List allowedAtomicValues = new ArrayList(20);

    public EnumerationFacetSet() {}

    public String getName() {
        return "enumeration";
    }

    public void addEnumerationValue(AtomicValue val) {
        allowedAtomicValues.add(val);
        // Both collections are updated together so that the set stays consistent with the list.
        allowedValues.add(val.getSchemaComparable());
    }

	/**
	 * Get the facet value (used for diagnostics)
	 * @return the permitted values as a comma-separated list
	 */

	public String getValue() {
		FastStringBuffer sb = new FastStringBuffer(80);
		for (Iterator iter = allowedAtomicValues.iterator(); iter.hasNext();) {
			AtomicValue v = (AtomicValue)iter.next();
			sb.append(v.getStringValue());
			sb.append(", ");
		}
		// Drops the trailing ", " left by the loop; for values a and b the buffer holds "a, b, "
		// and becomes "a, b".
		sb.setLength(sb.length()-2);
		return sb.toString();
	}

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) {
        // The checking of enumeration values against the base type is done by the EnumerationFacet which
        // holds the string values, so no check is made here.
    }

    public boolean appliesToWholeList() {
        return true;
    }

    public boolean testAtomicValue(AtomicValue value) {
        return allowedValues.contains(value.getSchemaComparable());
    }

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        for (Iterator values = allowedAtomicValues.iterator(); values.hasNext();) {
            Value v = (Value)values.next();
            serializer.startElement("enumeration");
            boolean namespaceSensitive = false;
            // The iterator signals the end by returning null, handled by the break below; a
            // qualified-name item causes a namespace declaration and marks the enumeration as
            // namespace-sensitive.
            for (SequenceIterator iter = v.iterate();;) {
                AtomicValue av = (AtomicValue)iter.next();
                if (av==null) break;
                if (av instanceof QualifiedNameValue) {
                    String prefix = ((QualifiedNameValue)v).getPrefix();
                    String uri = ((QualifiedNameValue)v).getNamespaceURI();
                    serializer.declareNamespace(prefix, uri);
                    namespaceSensitive = true;
                }

            }
            serializer.emitAttribute("value", v.getStringValue());
            if (namespaceSensitive) {
                serializer.emitAttribute("namespaceSensitive", "true");
            }
            serializer.endElement();
        }
    }
}
