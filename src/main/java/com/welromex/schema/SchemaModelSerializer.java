package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;

/**
 * A SchemaModelSerializer writes out the components of a schema as an XML document
 * in the Schema Component Model namespace.
 *
 * The only component that cannot be serialized as a schema component is AttributeUse,
 * because no component-ID can be allocated to it.
 */
public class SchemaModelSerializer {

	private SchemaAwareConfiguration config;
	private Receiver receiver;

	// Components waiting to be serialized
	private Set pendingComponents = new HashSet(50);

	// The mapping from SchemaComponent objects to component id's
	private Map componentToIdMap = new HashMap(200);


	// The set of SchemaComponents that have already been serialized
	private Set serializedComponents = new HashSet(200);

	// The next available component, to allocate a new ID
	private int nextComponent = 0;

	private HashMap elementNameCodes = new HashMap();
	private HashMap attributeNameCodes = new HashMap();
	private boolean inStartTag = false;

	/**
	 * Create a SchemaModelSerializer
	 *
	 * @param config   the Saxon Configuration
	 * @param out      the Receiver to handle the serialized output
	 */
	public SchemaModelSerializer(Configuration config, Receiver out) {
		// The configuration is cast to SchemaAwareConfiguration below, so it must pass this
		// schema-awareness check first.
		if (!config.isSchemaAware(52)) {
			throw new IllegalArgumentException("Configuration must be schema-aware");
		}
		this.config = (SchemaAwareConfiguration)config;
		// All output passes through a NamespaceReducer, so namespace declarations repeated on
		// nested elements reach the receiver only where needed.
		NamespaceReducer reducer = new NamespaceReducer();
		reducer.setUnderlyingReceiver(out);
		reducer.setPipelineConfiguration(out.getPipelineConfiguration());
		this.receiver = reducer;
	}

	/**
	 * Serialize the schema
	 */

	public void serialize() throws XPathException {
		receiver.open();
		receiver.startDocument(0);
		startElement("schema");
		// Top-level components are written in a fixed order: types, element declarations,
		// attribute declarations, model groups, attribute groups, then notations. Anything
		// referenced but not yet written was queued through getId.
		PreparedSchema schema = config.getSuperSchema();
		Iterator iter = schema.iterateTypes();
		while (iter.hasNext()) {
			SchemaType type = (SchemaType)iter.next();
			if (type instanceof SerializableSchemaComponent) {
				serializeComponent((SerializableSchemaComponent)type);
			}
		}
		iter = schema.iterateElementDeclarations();
		while (iter.hasNext()) {
			ElementDecl decl = (ElementDecl)iter.next();
			serializeComponent(decl);
		}
		iter = schema.iterateAttributeDeclarations();
		while (iter.hasNext()) {
			AttributeDecl decl = (AttributeDecl)iter.next();
			serializeComponent(decl);
		}
		iter = schema.iterateModelGroups();
		while (iter.hasNext()) {
			ModelGroupDefinition decl = (ModelGroupDefinition)iter.next();
			serializeComponent(decl);
		}
		iter = schema.iterateAttributeGroups();
		while (iter.hasNext()) {
			AttributeGroupDecl decl = (AttributeGroupDecl)iter.next();
			serializeComponent(decl);
		}
		iter = schema.iterateNotations();
		while (iter.hasNext()) {
			Notation decl = (Notation)iter.next();
			serializeComponent(decl);
		}

		// There may be components that have not been serialized because they are only
		// referenced from other components; these were queued while serializing the others.
		while (!pendingComponents.isEmpty()) {
			// A fresh iterator is taken on each pass because serializing a component can add more
			// entries to the set. The loop ends because serializeComponent skips anything already
			// written, and each entry is removed after its turn.
			SerializableSchemaComponent component =
					(SerializableSchemaComponent)pendingComponents.iterator().next();
			serializeComponent(component);

			pendingComponents.remove(component);
		}
		endElement();
		receiver.endDocument();
		receiver.close();
	}

	/**
	 * Start an element of the output document
	 * @param elementName the element name, in this case always a name in the Schema Component Model namespace
	 * @throws XPathException
	 */

	public void startElement(String elementName) throws XPathException {
		// A start tag still open from the parent is closed before the child starts, so attributes
		// must be emitted before any child element.
		if (inStartTag) {
			receiver.startContent();
		}
		inStartTag = true;
		// Name codes are allocated once per element name and then reused from the cache. All
		// elements go into the schema component model namespace with prefix "scm".
		Integer nc = (Integer)elementNameCodes.get(elementName);
		if (nc == null) {
			nc = new Integer(config.getNamePool().allocate(
					"scm",
					"http://ns.welromex.com/schema-component-model",
					elementName));
			elementNameCodes.put(elementName, nc);
		}
		receiver.startElement(nc, 630, 0, 0);
	}

	/**
	 * End an element of the output document
	 */

	public void endElement() throws XPathException {
		// Also closes a start tag that had no content, so empty elements end correctly.
		if (inStartTag) {
			receiver.startContent();
			inStartTag = false;
		}
		receiver.endElement();
	}

	/**
	 * Write out all the namespaces in scope for the current element
	 * @param resolver supplies the set of in-scope namespaces
	 * @throws XPathException
	 */

	public void emitNamespaceContext(NamespaceResolver resolver) throws XPathException {
		Iterator iter = resolver.iteratePrefixes();
	    while (iter.hasNext()) {
	        String prefix = (String)iter.next();
	        String uri = resolver.getURIForPrefix(prefix, true);
	        declareNamespace(prefix, uri);
	    }
	}

	/**
	 * Write out a namespace declaration
	 * @param prefix the namespace prefix
	 * @param uri the namespace URI
	 * @throws XPathException
	 */

	public void declareNamespace(String prefix, String uri) throws XPathException {
		receiver.namespace(
				config.getNamePool().allocateNamespaceCode(prefix, uri),
				0);
	}

	/**
	 * Emit an attribute (attribute name is in the null namespace, except for xml:base)
	 * @throws XPathException
	 */

	public void emitAttribute(String attributeName, String value) throws XPathException {
		// Valid only after startElement and before the next startElement or endElement.
		if (!inStartTag) {
			throw new IllegalStateException("Attribute emitted when not in start tag");
		}
		Integer nc = (Integer)attributeNameCodes.get(attributeName);
		if (nc == null) {
			// xml:base uses a fixed name code instead of one allocated in the null namespace.
			if (attributeName.equals("xml:base")) {
				nc = new Integer(385);
			} else {
				nc = new Integer(config.getNamePool().allocate("", "", attributeName));
			}
			attributeNameCodes.put(attributeName, nc);
		}
		receiver.attribute(nc, 631, value, 0, 0);
	}

	/**
	 * Mark a component as already serialized, so that it will not be serialized again
	 * @param component the component
	 */


	public void setIsSerialized(SchemaComponent component) {
		serializedComponents.add(component);
	}

	/**
		 * Allocate an ID to a schema component; or return an existing ID if one has already been allocated.
		 * A newly allocated ID for a component other than the one being serialized queues that component
		 * for serialization. SimpleTypeDefinition and AttributeUse objects must not be passed.
		 */

	public String getId (SchemaComponent component, boolean forSelf) {
		// Both checks come first, so these types are rejected before the general
		// SerializableSchemaComponent test.
		if (component instanceof SimpleTypeDefinition) {
			throw new IllegalStateException("Unresolved SimpleTypeDefinition found");
		}
		if (component instanceof AttributeUse) {
			throw new IllegalStateException("AttributeUse has no ID");
		}
			if (component instanceof SerializableSchemaComponent) {
				String existing = (String)componentToIdMap.get(component);
				if (existing != null) {
					return existing;
				} else {
					// IDs run "C0", "C1", "C2", and so on, per serializer instance. A component
					// gets the same ID on every later call.
					String id = "C" + nextComponent++;
					componentToIdMap.put(component, id);
					// A component asking for its own ID is already being written, so it is not
					// queued.
					if (!forSelf) {
						pendingComponents.add(component);
					}
					return id;
				}
			} else {
				throw new UnsupportedOperationException(component.getClass().getName());
			}
		}

	/**
	 * Serialize the details of a SerializableSchemaComponent by calling serialize() on the component
	 * @param component The component to be serialized
	 * @throws XPathException
	 */

	private void serializeComponent(SerializableSchemaComponent component) throws XPathException  {
		// Also skips components that were marked through setIsSerialized.
		if (!serializedComponents.contains(component)) {
			component.serialize(this);
			serializedComponents.add(component);			
		}
	}

	/**
	 * Get a link to use for a type. No attempt is made to ensure that the target component has
	 * already been serialized. User-defined simple and complex types are represented by their
	 * component ID; other types by "#" followed by the type name.
	 * @param type the SchemaType to be referenced
	 * @return either a component ID or a reference in the form #name.
	 */
	public String getTypeLink(SchemaType type) {
		// Asking for a user type's ID queues it for output if it has none yet. Built-in types are
		// linked by name: a type named "decimal" gives "#decimal".
		if (type instanceof UserSimpleType || type instanceof UserComplexType) {
			return getId(type, false);
		} else {
			// make a link to a built-in type
			return "#" + type.getName();
		}
	}

}
