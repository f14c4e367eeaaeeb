package net.sf.saxon.type;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Stand-in for the engine class net.sf.saxon.type.BuiltInListType: the built-in list types NMTOKENS, IDREFS and
 * ENTITIES (at least one whitespace-separated item of the item type).
 */
public final class BuiltInListType extends BuiltInType implements ListType {

    public static final BuiltInListType NMTOKENS = new BuiltInListType(557, "NMTOKENS", BuiltInAtomicType.NMTOKEN);
    public static final BuiltInListType IDREFS = new BuiltInListType(562, "IDREFS", BuiltInAtomicType.IDREF);
    public static final BuiltInListType ENTITIES = new BuiltInListType(564, "ENTITIES", BuiltInAtomicType.ENTITY);

    private final BuiltInAtomicType itemType;

    private BuiltInListType(int fingerprint, String localName, BuiltInAtomicType itemType) {
        super(fingerprint, localName, AnySimpleType.getInstance());
        this.itemType = itemType;
    }

    public int getDerivationMethod() {
        return 8;
    }

    public SimpleType getItemType() {
        return itemType;
    }

    public boolean isListType() {
        return true;
    }

    public AtomicType getCommonAtomicType() {
        return itemType;
    }

    public boolean isNamespaceSensitive() {
        return false;
    }

    public int getWhitespaceAction(TypeHierarchy th) {
        return Whitespace.COLLAPSE;
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker checker) {
        try {
            getTypedValue(value, nsResolver, checker);
            return null;
        } catch (ValidationException e) {
            return new ValidationFailure(e.getMessage());
        }
    }

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker checker)
            throws ValidationException {
        List<Item> items = new ArrayList<Item>();
        String s = Whitespace.collapseWhitespace(value).toString();
        if (s.length() == 0) {
            throw new ValidationException("The value of type " + getDisplayName() + " must contain at least one item");
        }
        for (String token : s.split(" ")) {
            items.add(StringValue.convertStringToAtomicType(token, itemType, checker).asAtomic());
        }
        return new ListIterator(items);
    }
}
