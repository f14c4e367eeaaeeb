package net.sf.saxon.pattern;

import net.sf.saxon.Configuration;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * Stand-in for the engine class net.sf.saxon.pattern.ContentTypeTest: an element or attribute whose type
 * annotation is the given type or derived from it (an unknown annotation counts as xs:untyped or
 * xs:untypedAtomic).
 */
public class ContentTypeTest extends NodeTest {

    private final int kind;
    private final SchemaType schemaType;
    private final transient Configuration config;

    public ContentTypeTest(int nodeKind, SchemaType schemaType, Configuration config) {
        this.kind = nodeKind;
        this.schemaType = schemaType;
        this.config = config;
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    public boolean matches(int nodeKind, int nameCode, int annotation) {
        if (nodeKind != kind || schemaType instanceof AnyType) {
            return nodeKind == kind;
        }
        if (annotation == -1) {
            annotation = kind == Type.ATTRIBUTE ? 631 : 630;
        }
        // In this stub the annotation is always cut to its fingerprint, so a DTD-type flag is
        // never looked at. The engine's test can treat such annotations as xs:untypedAtomic.
        for (SchemaType t = config.getSchemaType(annotation & 0xfffff); t != null; t = t.getBaseType()) {
            if (t == schemaType || t.isSameType(schemaType)) {
                return true;
            }
            if (t.getBaseType() == t) {
                break;
            }
        }
        return false;
    }

    public int getPrimitiveType() {
        return kind;
    }

    public String toString() {
        return (kind == Type.ELEMENT ? "element(*, " : "attribute(*, ") + schemaType.getDescription() + ")";
    }
}
