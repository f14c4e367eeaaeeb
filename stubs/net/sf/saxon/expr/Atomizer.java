package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Stand-in for the engine class net.sf.saxon.expr.Atomizer: replaces each node of its operand's value by the
 * node's typed value (untypedAtomic for unvalidated nodes), leaving atomic values as they are.
 */
public class Atomizer extends UnaryExpression {

    private final Configuration config;

    public Atomizer(Expression operand, Configuration config) {
        super(operand);
        this.config = config;
    }

    /** @return the operand wrapped in an Atomizer, unless it is statically known to deliver atomic values */
    public static Expression makeAtomizer(Expression operand, Configuration config) {
        if (operand instanceof Atomizer || operand.getItemType(config.getTypeHierarchy()).isAtomicType()) {
            return operand;
        }
        return new Atomizer(operand, config);
    }

    public Expression getBaseExpression() {
        return operand;
    }

    public ItemType getItemType(TypeHierarchy th) {
        ItemType t = operand.getItemType(th);
        return t.isAtomicType() ? t : BuiltInAtomicType.ANY_ATOMIC;
    }

    protected int computeCardinality() {
        return operand.getCardinality() | (operand.getItemType(config.getTypeHierarchy()).isAtomicType()
                ? 0 : StaticProperty.ALLOWS_ZERO | StaticProperty.ALLOWS_MANY);
    }

    public Expression copy() {
        return new Atomizer(operand.copy(), config);
    }

    public boolean equals(Object other) {
        return other instanceof Atomizer && operand.equals(((Atomizer)other).operand);
    }

    public int hashCode() {
        return operand.hashCode() + 23;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return atomize(operand.iterate(context));
    }

    /** @return the atomized items of the sequence */
    public static SequenceIterator atomize(SequenceIterator base) throws XPathException {
        // Builds the whole atomized list before returning, unlike Saxon, whose atomizing iterator
        // works lazily, item by item.
        List<Item> result = new ArrayList<Item>();
        for (Item item = base.next(); item != null; item = base.next()) {
            if (item instanceof NodeInfo) {
                SequenceIterator typed = getTypedValue((NodeInfo)item);
                for (Item a = typed.next(); a != null; a = typed.next()) {
                    result.add(a);
                }
            } else {
                result.add(item);
            }
        }
        return new ListIterator(result);
    }

    /**
     * @return the typed value of a node: for an element or attribute validated against a simple type (or a
     * complex type with simple content) the values of that type, otherwise its string value as untypedAtomic
     * (as xs:string for comments and processing instructions)
     */
    public static SequenceIterator getTypedValue(NodeInfo node) throws XPathException {
        int kind = node.getNodeKind();
        if (kind == Type.COMMENT || kind == Type.PROCESSING_INSTRUCTION) {
            return new StringValue(node.getStringValueCS()).iterate();
        }
        int annotation = node.getTypeAnnotation() & 0xfffff;
        if ((kind == Type.ELEMENT || kind == Type.ATTRIBUTE) && annotation > 0 && annotation != 630 && annotation != 631) {
            SchemaType type = node.getConfiguration().getSchemaType(annotation);
            if (type instanceof ComplexType && ((ComplexType)type).isSimpleContent()) {
                type = ((ComplexType)type).getSimpleContentType();
            }
            if (type instanceof SimpleType) {
                return ((SimpleType)type).getTypedValue(node.getStringValueCS(), new InscopeNamespaceResolver(node),
                        node.getConfiguration().getNameChecker());
            }
        }
        // This path also covers an element validated against a complex type with element-only
        // content, which gives untypedAtomic here; Saxon raises FOTY0012 when asked to atomize
        // such an element.
        return new UntypedAtomicValue(node.getStringValueCS()).iterate();
    }
}
