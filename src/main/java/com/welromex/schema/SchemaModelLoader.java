/*
 * Rebuilds a schema from a serialized schema component model: an XML document sent through a Saxon
 * event pipeline into this receiver, which returns a PreparedSchema. A stack holds one handler per
 * open element. The top handler picks the handler for each child by local name. Each handler's
 * processElement builds a component from that element's attributes and registers it in an id map.
 * References by id are queued as Fixup and PendingEdge records, because the target may appear
 * later in the document. After the whole document has been sent, load applies the fixups, converts
 * and merges simple type facets, wires the finite-state-machine edges and elaborates each user
 * component, in that order.
 */
package com.welromex.schema;

import com.welromex.fsa.DeterminizedState;
import com.welromex.fsa.Edge;
import com.welromex.fsa.FiniteStateMachine;
import com.welromex.sdoc.SelectionParser;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.instruct.SavedNamespaceContext;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AttributeCollectionImpl;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Serves as the last receiver in the pipeline built by load. Only element, attribute,
 * content-start, character and end-element events are overridden here; every other event keeps
 * Sink's handling.
 */
public class SchemaModelLoader extends Sink {

	/**
	 * The configuration is held with its schema-aware type. It supplies the name pool for every
	 * name code and fingerprint, and the built-in types looked up in makeTypeReference.
	 */
	SchemaAwareConfiguration config;
    /**
     * This is the result returned by load. Global declarations, attribute groups, model group
     * definitions, notations and named and anonymous types are added to it as their elements are
     * processed, before any reference between them is resolved.
     */
    PreparedSchema schema;

    /**
     * Fixups, pending edges and linkAnonymousType all look components up here after parsing.
     * Because this is a HashMap, a repeated id replaces the earlier entry. Elements without an id
     * share the null key.
     */
    HashMap components = new HashMap(100);   // map from id (string) to schema components

    /**
     * The fixups are applied in the order they were added, which is document order. This is what
     * keeps the members of a union in the order of its memberTypes tokens.
     */
    List fixups = new ArrayList();
    // a set of post-processing actions to be applied at the end, when all components are present

    Stack handlerStack = new Stack();
    /**
     * load sets this to the NamespaceReducer placed in front of this loader. It therefore answers
     * with the namespaces in scope at the element now being processed. Handlers that need
     * namespaces later attach a SavedNamespaceContext built from it at that moment.
     */
    NamespaceResolver namespaceResolver;
    /**
     * This holds the name code of the most recent start tag. startContent reads it to pass the
     * local name to the handler on top of the stack.
     */
    int elementNameCode;
    /**
     * This one attribute buffer is reused for every element. It is cleared in startElement and
     * filled by attribute, so its contents belong to the current element only until the next start
     * tag.
     */
    AttributeCollectionImpl attributes;
    /**
     * Each edge is recorded here by state numbers and term id. The edges are turned into real
     * transitions in load, once every term and every state exists.
     */
    List pendingEdges = new ArrayList();   // temporary data used to build transitions in the FSM

    /**
     * These codes select the case in Fixup.apply. They are only compared for equality, so the
     * values only need to be distinct.
     */
    private static final int FIXUP_ELEMENT_TYPE = 1;
    private static final int FIXUP_ELEMENT_SUBSTITUTION_GROUP = 2;
    private static final int FIXUP_ATTRIBUTE_TYPE = 11;
    private static final int FIXUP_COMPLEX_TYPE_BASE_TYPE = 21;
    private static final int FIXUP_COMPLEX_TYPE_SIMPLE_TYPE = 22;
    private static final int FIXUP_SIMPLE_TYPE_ITEM_TYPE = 31;
    private static final int FIXUP_SIMPLE_TYPE_MEMBER_TYPE = 32;
    private static final int FIXUP_SIMPLE_TYPE_BASE_TYPE = 33;
    private static final int FIXUP_ATTRIBUTE_USE_DECLARATION = 41;
    private static final int FIXUP_ELEMENT_PARTICLE_REF = 51;
    private static final int FIXUP_MODEL_GROUP_PARTICLE_REF = 61;
    private static final int FIXUP_KEYREF_KEY = 62;

    /**
     * The schema-aware check runs before the casts and before any state is built. An unsuitable
     * configuration therefore fails at once with IllegalArgumentException.
     */
    public SchemaModelLoader(Configuration config) {
        if (!config.isSchemaAware(52)) {
            throw new IllegalArgumentException("Configuration is not schema-aware");
        }
        this.config = (SchemaAwareConfiguration)config;
        schema = new PreparedSchema((SchemaAwareConfiguration)config);
        // The attribute buffer is tied to the configuration's name pool, the same pool that every
        // handler uses to allocate and resolve names.
        attributes = new AttributeCollectionImpl(config.getNamePool());
    }

    /**
     * The whole document is parsed first, and the post-processing passes follow in a fixed order.
     * Each pass depends on the one before it. SchemaExceptions from these passes are rethrown as
     * XPathException. The id map, fixup and edge lists are never cleared, so a second call on the
     * same loader adds to the same schema.
     */
    public PreparedSchema load(Source source) throws XPathException {
        // The source is wrapped so that a schema validation mode can be attached to it before it
        // is sent.
        AugmentedSource as = AugmentedSource.makeAugmentedSource(source);
        as.setSchemaValidationMode(4);
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // The reducer sits between the parser and this loader and tracks in-scope namespaces. It
        // is kept as namespaceResolver for the handlers that compile paths or read
        // namespace-sensitive facets.
        NamespaceReducer reducer = new NamespaceReducer();
        reducer.setPipelineConfiguration(pipe);
        reducer.setUnderlyingReceiver(this);
        namespaceResolver = reducer;
        // send drives every callback of this class before it returns. By then every component in
        // the document is in the id map, so references to components that appear after their
        // referrer can now be resolved.
        new Sender(pipe).send(as, reducer);
        try {
			// process the fix-up list
			Iterator iter = fixups.iterator();
			// Fixups must run before the facet and elaboration passes, because those passes work
			// on types whose base, item and member references are set here.
			while (iter.hasNext()) {
				Fixup fixup = (Fixup)iter.next();
				fixup.apply();
			}


			// convert the range facets of all simple types first: merging enumerations and typing
			// fixed values test values against the facets of base types
			iter = components.values().iterator();
			// components.values() has no defined order. That is why conversion runs as its own
			// full pass over every simple type before any merging starts.
			while (iter.hasNext()) {
				Object c = iter.next();
				if (c instanceof UserSimpleType) {
					((UserSimpleType)c).convertFacetValues();
				}
			}

			// merge any enumeration facets
			iter = components.values().iterator();
			// This pass runs only after every type's facet values have been converted, so a type's
			// merge can consult an already converted base type.
			while (iter.hasNext()) {
				Object c = iter.next();
				if (c instanceof UserSimpleType) {
					((UserSimpleType)c).mergeEnumerationFacets(null);
				}
			}

			// resolve references to term definitions in the finite state machine
            iter = pendingEdges.iterator();
            // Each record names its states by number, and the machine resolves those numbers with
            // getState. All states were created while parsing, so an edge may point to a state
            // that was declared after it.
            while (iter.hasNext()) {
                PendingEdge pe = (PendingEdge)iter.next();
                DeterminizedState start = (DeterminizedState)pe.machine.getState(pe.fromState);
                Term term = (Term)components.get(pe.termId);
                // An edge whose term id is not in the map stops the load with a SchemaException.
                // The catch block below turns it into an XPathException.
                if (term==null) {
                    throw new SchemaException("Unresolved reference to term " + pe.termId);
                }
                DeterminizedState end = (DeterminizedState)pe.machine.getState(pe.toState);
                Edge edge = new Edge();
                edge.setTargetState(end);
                edge.setTerm(term);
                // An element declaration term becomes a specific transition. Any other registered
                // term, for example one entered in the map by WildcardHandler, becomes a wildcard
                // transition.
                if (term instanceof ElementDecl) {
                    start.addSpecificTransition(edge);
                } else {
                    start.addWildcardTransition(edge);
                }
            }

			// elaborate all user-defined schema components
            iter = components.values().iterator();
            // Elaboration comes last, when every reference, facet and transition is in place.
            while (iter.hasNext()) {
                Object o = iter.next();
                if (o instanceof UserSchemaComponent) {
                    ((UserSchemaComponent)o).elaborate();
                }
            }

        } catch (SchemaException err) {
            throw new XPathException(err);
        }

        return schema;
    }


    /**
     * The first element, whatever its name, gets a SchemaHandler. Every later element asks the
     * handler on top of the stack for a child handler by local name only; namespaces of SCM
     * elements are ignored. The handler is pushed here, but its processElement runs only in
     * startContent, after the attributes have arrived.
     */
    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        this.elementNameCode = nameCode;
        // The buffer still holds the previous element's attributes, so it must be emptied before
        // this element's attributes are added.
        attributes.clear();
        if (handlerStack.isEmpty()) {
            handlerStack.push(new SchemaHandler());
        } else {
            SCMNodeHandler next;
            try {
                next = ((SCMNodeHandler)handlerStack.peek()).handleChildElement(config.getNamePool().getLocalName(elementNameCode));
            } catch (SchemaException e) {
                throw new XPathException(e);
            }
            // A null from handleChildElement means the name is not expected under this parent. The
            // error names both the element and the parent handler's class.
            if (next==null) {
                throw new XPathException("No handler defined for element " +
                        config.getNamePool().getLocalName(elementNameCode) + " in " +
                        handlerStack.peek().getClass().getName());
            }
            handlerStack.push(next);
        }

    }

    /**
     * The receiver protocol delivers an element's attributes between startElement and
     * startContent. The handler therefore sees the complete attribute set, and always before any
     * child element of this element.
     */
    public void startContent() throws XPathException {
        try {
            ((SCMNodeHandler)handlerStack.peek()).processElement(config.getNamePool().getLocalName(elementNameCode), attributes);
        } catch (SchemaException e) {
            throw new XPathException(e);
        }
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // The value is stored as a String. The CharSequence passed in is not kept.
        attributes.addAttribute(nameCode, typeCode, value.toString(), locationId, properties);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Whitespace-only text, such as indentation, is accepted and dropped. Any other text fails
        // the load.
        if (!Whitespace.isWhite(chars)) {
            throw new XPathException("Character content not allowed in SCM document");
        }
    }

    public void endElement() throws XPathException {
        // This removes the handler pushed for this element. There is no end hook, so a handler
        // must finish its work in processElement or through the handlers it returns for its
        // children.
        handlerStack.pop();
    }

    /**
     * processElement is called once per element, with its attributes, before any child is seen.
     * handleChildElement is then called for each child and returns the handler to push, or null to
     * reject the name. Because of this order, fields set in processElement are ready when child
     * handlers are built from them.
     */
    private interface SCMNodeHandler {

        void processElement(String localName, AttributeCollection attributes) throws SchemaException;

        SCMNodeHandler handleChildElement(String localName) throws SchemaException;        

    }

    /**
     * Handles the document element. Its attributes are ignored, and its children are the top-level
     * component kinds.
     */
    private class SchemaHandler implements SCMNodeHandler {

        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            // do nothing; prevents startContent() from throwing an exception
        }

        /**
         * Any other top-level name returns null, which startElement reports as an error.
         */
        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("element")) {
                return new ElementHandler();
            } else if (localName.equals("attribute")) {
                return new AttributeHandler();
            } else if (localName.equals("complexType")) {
                return new ComplexTypeHandler();
            } else if (localName.equals("simpleType")) {
                return new SimpleTypeHandler();
            } else if (localName.equals("attributeGroup")) {
                return new AttributeGroupHandler();
            } else if (localName.equals("modelGroupDefinition")) {
                return new ModelGroupDefinitionHandler();
            } else if (localName.equals("notation")) {
                return new NotationHandler();
            } else {
                return null;
            }
        }
    }

    private class ElementHandler implements SCMNodeHandler {

        /**
         * This is set in processElement and passed to the child handlers. Those handlers are
         * created only after processElement has run.
         */
        private ElementDecl elementDecl;

        /**
         * key, unique and keyref share one handler, which tells them apart by local name in its
         * own processElement.
         */
        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("key")) {
                return new IdentityConstraintHandler(elementDecl);
            } else if (localName.equals("unique")) {
                return new IdentityConstraintHandler(elementDecl);
            } else if (localName.equals("keyref")) {
                return new IdentityConstraintHandler(elementDecl);
            } else if (localName.equals("substitutionGroupAffiliation")) {
                return new SubstitutionGroupAffiliationHandler(elementDecl);
            } else {
                return null;
            }
        }

        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = targetNamespace(attributes);
            // With no name attribute, the declaration gets a name code of -1.
            int nameCode = -1;
            if (name != null) {
                nameCode = config.getNamePool().allocate("", namespace, name);
            }
            boolean isGlobal = toBoolean(attributes.getValue("", "global"));
            boolean isNillable = toBoolean(attributes.getValue("", "nillable"));
            boolean isAbstract = toBoolean(attributes.getValue("", "abstract"));
            String type = attributes.getValue("", "type");
            String blockAtt = attributes.getValue("", "block");
            String finalAtt = attributes.getValue("", "final");
            String fixedValue = attributes.getValue("", "fixed");

            // 19 is the sum of restriction (1), extension (2) and substitution (16) in
            // parseFinalOrBlock. So "#all" yields 19, and union or list is rejected. For example,
            // final="extension restriction" gives 3.
            int finalSet = parseFinalOrBlock("final", finalAtt, 19);
            int blockSet = parseFinalOrBlock("block", blockAtt, 19);

            elementDecl = new ElementDecl(config, namespace, isGlobal, null);
            // The declaration is registered before its type is known, so that particles,
            // substitution groups, FSM edges and identity fixups can find it by id.
            components.put(id, elementDecl);
            elementDecl.setNameCode(nameCode);
            elementDecl.setAbstract(isAbstract);
            elementDecl.setNillable(isNillable);
            elementDecl.setBlock(blockSet);
            elementDecl.setFinalProhibitions(finalSet);
            if (fixedValue != null) {
               elementDecl.setFixedValue(new StringValue(fixedValue));
            }
            if (attributes.getValue("", "default") != null) {
               elementDecl.setDefaultValue(attributes.getValue("", "default"));
            }

            // A value starting with "#" names a built-in type by local name in the XML Schema
            // namespace; "#string", for instance, looks up the fingerprint of string. It is set at
            // once from the fingerprint alone, with no target. Any other value is a component id,
            // resolved by a fixup after parsing.
            if (type != null) {
                if (type.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", type.substring(1));
                    elementDecl.setTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(elementDecl, type, FIXUP_ELEMENT_TYPE));
                }
            }

            // Only global declarations go into the schema. Local ones are reached through the
            // element particles whose ref names their id.
            if (isGlobal) {
                schema.addElementDecl(elementDecl);
            }

        }
    }

    /**
     * A leaf under an element. Its ref is the id of the substitution group head, which is resolved
     * by a fixup because the head may appear later.
     */
    public class SubstitutionGroupAffiliationHandler implements SCMNodeHandler {

        private ElementDecl elementDecl;

        public SubstitutionGroupAffiliationHandler(ElementDecl decl) {
            this.elementDecl = decl;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            String head = attributes.getValue("", "ref");
            if (head != null) {
                fixups.add(new Fixup(elementDecl, head, FIXUP_ELEMENT_SUBSTITUTION_GROUP));
            }
        }

    }

    /**
     * Builds a key, unique or keyref on the enclosing element declaration. Its selector and field
     * children fill in the constraint built here.
     */
    public class IdentityConstraintHandler implements SCMNodeHandler {

        private ElementDecl elementDecl;
        private IdentityConstraint identityConstraint;

        public IdentityConstraintHandler(ElementDecl decl) {
            this.elementDecl = decl;
        }
        
        /**
         * Selector and field share a handler that tells them apart by local name. Both receive the
         * constraint that processElement has already created.
         */
        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("selector")) {
                return new SelectorHandler(identityConstraint);
            } else if (localName.equals("field")) {
                return new SelectorHandler(identityConstraint);
            } else {
                return null;
            }
        }

        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = targetNamespace(attributes);
            String key = attributes.getValue("", "key");
            // The name is allocated in the target namespace, the same way as declaration names.
            int nameCode = config.getNamePool().allocate("", namespace, name);
            IdentityConstraint ic;
            // Keys and unique constraints are registered by id, as a keyref may refer to either.
            if (localName.equals("unique")) {
                ic = new Unique();
                components.put(id, ic);
            } else if (localName.equals("key")) {
                ic = new Key();
                components.put(id, ic);
            } else if (localName.equals("keyref")) {
                // A keyref is not entered in the id map. Its key attribute is queued as a fixup so
                // that the referenced key or unique can appear anywhere in the document.
                ic = new KeyRef();
                fixups.add(new Fixup(ic, key, FIXUP_KEYREF_KEY));
            } else {
                // ElementHandler sends only key, unique and keyref here, so this branch is reached
                // only if that dispatch changes.
                throw new AssertionError("unknown IdentityConstraint " + localName);
            }
            ic.setConfiguration(config);
            ic.setNameCode(nameCode);
            identityConstraint = ic;
            // The constraint is attached to the enclosing declaration whatever its kind. A keyref
            // is attached before its target key is resolved.
            elementDecl.addIdentityConstraint(ic);
        }

    }

    /**
     * Compiles one selector or field path and stores it, with its text and namespace context, on
     * the identity constraint.
     */
    public class SelectorHandler implements SCMNodeHandler {

        private IdentityConstraint identityConstraint;

        public SelectorHandler(IdentityConstraint identityConstraint) {
            this.identityConstraint = identityConstraint;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        /**
         * The isField flag tells SelectionParser which of the two path forms to accept. The parse
         * uses the namespaces in scope at this element.
         */
        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            String xpath = attributes.getValue("", "xpath");
            boolean isField = localName.equals("field");
            IndependentContext env = new IndependentContext(config);
            env.setNamespaceResolver(namespaceResolver);
            Selection selector;
            try {
                // A parse error is rethrown as SchemaException; startContent then wraps it again
                // as XPathException.
                selector = new SelectionParser().parseSelector(xpath, env, isField);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }
            if (isField) {
                IdentityField idf = new IdentityField(xpath);
                idf.setSelection(selector);
                // A SavedNamespaceContext built from the resolver at this point travels with the
                // field, so the path's prefixes can still be resolved after loading.
                idf.setNamespaceContext(new SavedNamespaceContext(namespaceResolver, config.getNamePool()));
                // Fields are added in document order. A second selector element would replace the
                // first through setSelector.
                identityConstraint.addField(idf);
            } else {
                IdentitySelector ids = new IdentitySelector(xpath);
                ids.setSelection(selector);
                ids.setNamespaceContext(new SavedNamespaceContext(namespaceResolver, config.getNamePool()));
                identityConstraint.setSelector(ids);
            }
        }
    }

    /**
     * Builds an attribute declaration from a leaf element. The attribute is handled like an
     * element declaration but has no block, final or nillable settings.
     */
    private class AttributeHandler implements SCMNodeHandler {

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = targetNamespace(attributes);
            int nameCode = -1;
            if (name != null) {
                nameCode = config.getNamePool().allocate("", namespace, name);
            }
            boolean isGlobal = toBoolean(attributes.getValue("", "global"));
            String type = attributes.getValue("", "type");
            String fixedValue = attributes.getValue("", "fixed");
            String defaultValue = attributes.getValue("", "default");            

            // The declaration is registered by id before its type is resolved, so attribute uses
            // can point to it through their fixups.
            AttributeDecl attributeDecl = new AttributeDecl(config, isGlobal);
            components.put(id, attributeDecl);
            attributeDecl.setNameCode(nameCode);
            if (fixedValue != null) {
               attributeDecl.setFixedValue(new StringValue(fixedValue));
            }
            if (defaultValue != null) {
               attributeDecl.setDefaultValue(defaultValue);
            }

            // "#" prefixes a built-in type name, which is set at once from its fingerprint. Any
            // other value is an id, resolved later by a fixup that also links an anonymous type to
            // this declaration.
            if (type != null) {
                if (type.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", type.substring(1));
                    attributeDecl.setTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(attributeDecl, type, FIXUP_ATTRIBUTE_TYPE));
                }
            }

            // Only global attribute declarations go into the schema. Local ones are reached
            // through attribute uses.
            if (isGlobal) {
                schema.addAttributeDecl(attributeDecl);
            }

        }
    }

    /**
     * Builds a complex type. Attribute uses, wildcards, content particles, the content model's
     * state machine and assertions arrive as child elements.
     */
    private class ComplexTypeHandler implements SCMNodeHandler {

        /**
         * This is set in processElement and handed to every child handler created afterwards.
         */
        UserComplexType complexType;

        /**
         * The particle children go to ParticleHandler, which chooses the particle kind from the
         * local name it is given.
         */
        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("attributeUse")) {
                return new AttributeUseHandler(complexType);
            } else if (localName.equals("attributeWildcard")) {
                return new AttributeWildcardHandler(complexType);
            } else if (localName.equals("modelGroup")) {
                return new ParticleHandler(complexType);
            } else if (localName.equals("elementParticle")) {
                return new ParticleHandler(complexType);
            } else if (localName.equals("elementWildcard")) {
                return new ParticleHandler(complexType);
            } else if (localName.equals("modelGroupParticle")) {
                return new ParticleHandler(complexType);
            } else if (localName.equals("finiteStateMachine")) {
                return new FiniteStateMachineHandler(complexType);
            } else if (localName.equals("assertion")) {
                return new AssertionHandler(complexType);
            } else {
                return null;
            }
        }

        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = targetNamespace(attributes);
            int nameCode;
            // An anonymous type gets a synthetic name built from its id in a reserved namespace,
            // so distinct ids give distinct name codes. makeTypeReference later reads this name's
            // fingerprint from the type.
            if (name == null) {
                nameCode = config.getNamePool().allocate("anon", "http://ns.welromex.com/anonymous-type", id);
            } else {
                nameCode = config.getNamePool().allocate("", namespace, name);
            }
            String base = attributes.getValue("", "base");
            String variety = attributes.getValue("", "variety");
            boolean isAbstract = toBoolean(attributes.getValue("", "abstract"));
            String derivation = attributes.getValue("", "derivationMethod");
            String simpleType = attributes.getValue("", "simpleType");

            complexType = new UserComplexType(config, null);
            components.put(id, complexType);
            complexType.setNameCode(nameCode);

            if (base != null) {
                if (base.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", base.substring(1));
                    complexType.setBaseTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(complexType, base, FIXUP_COMPLEX_TYPE_BASE_TYPE));
                }
            }

            // "mixed" sets both mixed and complex content, "element-only" sets complex content
            // only, and "simple" sets simple content. Any other value, or none, leaves all three
            // false.
            complexType.setMixed("mixed".equals(variety));
            complexType.setSimpleContent("simple".equals(variety));
            complexType.setComplexContent("element-only".equals(variety) || "mixed".equals(variety));
            complexType.setAbstract(isAbstract);
            // 3 is restriction (1) plus extension (2), so "#all" on a complex type gives 3, and
            // substitution, list or union is rejected.
            complexType.setBlock(parseFinalOrBlock("block", attributes.getValue("", "block"), 3));
            complexType.setDerivationMethodName(derivation);

            // The simple content type follows the same "#" convention as the base type. A built-in
            // type is set now; a user type is resolved by a fixup.
            if (simpleType != null) {
                if (simpleType.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", simpleType.substring(1));
                    complexType.setSimpleContentTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(complexType, simpleType, FIXUP_COMPLEX_TYPE_SIMPLE_TYPE));
                }
            }
            // Named types are added as types, and anonymous ones are kept apart, matching the two
            // name forms allocated above.
            if (name==null) {
                schema.addAnonymousType(complexType);
            } else {
                schema.addType(complexType);
            }
        }
    }

    /**
     * Builds a simple type of one of three varieties. Its facet children are added to it in
     * document order.
     */
    private class SimpleTypeHandler implements SCMNodeHandler {

        private UserSimpleType simpleType;

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            // Every child whose local name Facet recognises becomes a facet. Anything else is
            // rejected.
            if (Facet.isFacetName(localName)) {
                return new FacetHandler(simpleType);
            } else {
                return null;
            }
        }

        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = targetNamespace(attributes);
            int nameCode;
            if (name == null) {
                nameCode = config.getNamePool().allocate("anon", "http://ns.welromex.com/anonymous-type", id);
            } else {
                nameCode = config.getNamePool().allocate("", namespace, name);
            }
            String base = attributes.getValue("", "base");
            String variety = attributes.getValue("", "variety");
            String itemType = attributes.getValue("", "itemType");
            String memberTypes = attributes.getValue("", "memberTypes");

            // The variety attribute decides the concrete class. If it is missing or has any other
            // value, the load stops, and the message shows the value, or null.
            if ("atomic".equals(variety)) {
                this.simpleType = new UserAtomicType(config);
            } else if ("list".equals(variety)) {
                this.simpleType = new UserListType(config);
            } else if ("union".equals(variety)) {
                this.simpleType = new UserUnionType(config);
            } else {
                throw new SchemaException("Unknown simple type variety: " + variety);
            }
            components.put(id, simpleType);
            simpleType.setNameCode(nameCode);

            if (base != null) {
                if (base.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", base.substring(1));
                    simpleType.setBaseTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(simpleType, base, FIXUP_SIMPLE_TYPE_BASE_TYPE));
                }
            }

            // An itemType presumes the list variety, because the reference is set through a
            // UserListType cast, both here and in the fixup.
            if (itemType != null) {
                if (itemType.startsWith("#")) {
                    int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", itemType.substring(1));
                    ((UserListType)simpleType).setItemTypeReference(new TypeReference(fp, config, null));
                } else {
                    fixups.add(new Fixup(simpleType, itemType, FIXUP_SIMPLE_TYPE_ITEM_TYPE));
                }
            }

            if (memberTypes != null) {
                // memberTypes is whitespace-separated, and each token follows the '#' convention
                // on its own, so one union can mix built-in and user-defined members. All are added
                // through fixups, which keep the document's member order. A member type needs the
                // union variety for the cast.
                StringTokenizer st = new StringTokenizer(memberTypes);
                while (st.hasMoreTokens()) {
                    fixups.add(new Fixup(simpleType, st.nextToken(), FIXUP_SIMPLE_TYPE_MEMBER_TYPE));
                }
            }

            // Named and anonymous types are registered separately, as in ComplexTypeHandler.
            if (name==null) {
                schema.addAnonymousType(simpleType);
            } else {
                schema.addType(simpleType);
            }

        }

    }

    /**
     * Builds an attribute group. Its attribute uses and wildcard children are added to the group
     * created in the constructor.
     */
    private class AttributeGroupHandler implements SCMNodeHandler {

        AttributeGroupDecl group;

        public AttributeGroupHandler() {
            group = new AttributeGroupDecl(config);
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("attributeUse")) {
                return new AttributeUseHandler(group);
            } else if (localName.equals("attributeWildcard")) {
                return new AttributeWildcardHandler(group);
            } else {
                return null;
            }
        }

        /**
         * Every attribute group is added to the schema and to the id map, whether or not it has a
         * name. Without a name it keeps a name code of -1.
         */
        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = targetNamespace(attributes);
            int nameCode = -1;
            if (name != null) {
                nameCode = config.getNamePool().allocate("", namespace, name);
            }
            components.put(id, group);
            group.setNameCode(nameCode);
            schema.addAttributeGroup(group);
        }

    }

    /**
     * Builds a notation from a leaf element, naming it as an anonymous type is named when it has
     * no name attribute.
     */
    private class NotationHandler implements SCMNodeHandler {
        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            Notation notation = new Notation(config, null);
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = targetNamespace(attributes);
            int nameCode;
            if (name == null) {
                nameCode = config.getNamePool().allocate("anon", "http://ns.welromex.com/anonymous-type", id);
            } else {
                nameCode = config.getNamePool().allocate("", namespace, name);
            }
            notation.setNameCode(nameCode);
            // The system and public identifiers are stored as given. Either may be null when its
            // attribute is absent.
            String systemId = attributes.getValue("", "systemId");
            notation.setNotationSystemId(systemId);
            String publicId = attributes.getValue("", "publicId");
            notation.setNotationPublicId(publicId);            
            components.put(id, notation);
            schema.addNotation(notation);
        }
    }

    /**
     * Reuses ModelGroupHandler's child dispatch, so particle children attach to group. Assigning
     * the definition to group compiles only because a ModelGroupDefinition is a ModelGroup. No
     * referrer is set, so nothing points to the definition here; particles find it later through
     * their ref ids.
     */
    private class ModelGroupDefinitionHandler extends ModelGroupHandler {

        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            String id = attributes.getValue("", "id");
            String name = attributes.getValue("", "name");
            String namespace = targetNamespace(attributes);
            int nameCode = config.getNamePool().allocate("", namespace, name);
            ModelGroupDefinition mgd = new ModelGroupDefinition(config, null);
            mgd.setNameCode(nameCode);
            components.put(id, mgd);
            schema.addGroup(mgd);
            group = mgd;
        }
    }

    /**
     * Adds one attribute use to a complex type or attribute group and queues the lookup of its
     * declaration.
     */
    private class AttributeUseHandler implements SCMNodeHandler {

        private SchemaComponent container;

        public AttributeUseHandler(SchemaComponent container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            boolean required = toBoolean(attributes.getValue("", "required"));
            String ref = attributes.getValue("", "ref");
            String fixedValue = attributes.getValue("", "fixed");
            String defaultValue = attributes.getValue("", "default");

            AttributeUse attributeUse = new AttributeUse(config);
            // Any container that is not a UserComplexType is cast to AttributeGroupDecl. Those are
            // the only two handlers that create this one.
            if (container instanceof UserComplexType) {
                ((UserComplexType)container).addAttributeUse(attributeUse);
            } else {
                ((AttributeGroupDecl)container).addAttributeUse(attributeUse);
            }
            // An absent required attribute reads as false, so such a use is optional.
            attributeUse.setUse(required ? AttributeUse.REQUIRED : AttributeUse.OPTIONAL);
            if (fixedValue != null) {
                attributeUse.setFixedValue(new StringValue(fixedValue));
            }
            if (defaultValue != null) {
                attributeUse.setDefaultValue(defaultValue);
            }
            // The declaration is always resolved after parsing. The fixup also copies the
            // declaration's name code onto the use.
            fixups.add(new Fixup(attributeUse, ref, FIXUP_ATTRIBUTE_USE_DECLARATION));

        }
        
    }

    /**
     * Turns one facet element into a Facet and adds it to the simple type being built.
     */
    private class FacetHandler implements SCMNodeHandler {

        private UserSimpleType simpleType;

        public FacetHandler(UserSimpleType simpleType) {
            this.simpleType = simpleType;
        }
        
        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        /**
         * The facet kind is the element's local name, and its value is passed as raw text. Only
         * facets flagged as namespace-sensitive get a namespace context for resolving prefixes in
         * the value; the others get null.
         */
        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            String value = attributes.getValue("", "value");
            boolean namespaceSensitive = toBoolean(attributes.getValue("", "namespaceSensitive"));
            NamespaceResolver resolver = null;
            if (namespaceSensitive) {
                resolver = new SavedNamespaceContext(namespaceResolver, config.getNamePool());
            }
            Facet facet = Facet.makeFacet(localName, value, config, resolver);
            simpleType.addFacet(facet);
        }
    }

    /**
     * Builds one particle and attaches it to a complex type or model group. Its child element
     * supplies an inline model group or a wildcard.
     */
    private class ParticleHandler implements SCMNodeHandler {

        private SchemaComponent container;
        /**
         * This is set in processElement and used by the child handlers. The casts in
         * handleChildElement expect a particle of the matching kind.
         */
        private Particle particle;

        public ParticleHandler(SchemaComponent container) {
            this.container = container;
        }

        /**
         * sequence, choice and all cast the particle to ModelGroupParticle, so they are expected
         * only under a modelGroupParticle. wildcard passes the particle to WildcardHandler, which
         * accepts it only as an ElementWildcard.
         */
        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("sequence")) {
                return new ModelGroupHandler((ModelGroupParticle)particle);
 
            } else if (localName.equals("choice")) {
                return new ModelGroupHandler((ModelGroupParticle)particle);

            } else if (localName.equals("all")) {
                return new ModelGroupHandler((ModelGroupParticle)particle);

            } else if (localName.equals("wildcard")) {
                return new WildcardHandler(particle);

            } else {
                return null;
            }
        }

        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            if (localName.equals("elementParticle")) {
                particle = new ElementParticle(config, null);
            } else if (localName.equals("elementWildcard")) {
                particle = new ElementWildcard();
            } else if (localName.equals("modelGroupParticle")) {
                particle = new ModelGroupParticle(config, null);
            } else {
                throw new SchemaException("Unknown kind of particle " + localName);
            }
            String minOccursAtt = attributes.getValue("", "minOccurs");
            // minOccurs defaults to 1. The value is trimmed before Integer.parseInt, which throws
            // NumberFormatException on non-numeric text; startContent does not wrap that
            // exception.
            int minOccurs = 1;
            if (minOccursAtt != null) {
                minOccurs = Integer.parseInt(minOccursAtt.trim());
            }
            particle.setMinOccurs(minOccurs);
            String maxOccursAtt = attributes.getValue("", "maxOccurs");
            // maxOccurs defaults to 1; -1 stands for unbounded.
            int maxOccurs = 1;
            // For example, " unbounded " trims to "unbounded" and becomes Particle.UNBOUNDED,
            // while "3" becomes 3.
            if (maxOccursAtt != null) {
                maxOccursAtt = maxOccursAtt.trim();
                if (maxOccursAtt.equals("unbounded")) {
                    maxOccurs = Particle.UNBOUNDED;
                } else {
                    maxOccurs = Integer.parseInt(maxOccursAtt);
                }
            }
            particle.setMaxOccurs(maxOccurs);
            // Every element particle queues a fixup on its ref, and that fixup also copies the
            // declaration's name code. A model group particle queues one only when ref is present;
            // otherwise its group comes inline, and the ModelGroupHandler for that child sets the
            // target.
            if (particle instanceof ElementParticle) {
                String ref = attributes.getValue("", "ref");
                fixups.add(new Fixup(particle, ref, FIXUP_ELEMENT_PARTICLE_REF));
            } else if (particle instanceof ModelGroupParticle) {
                String ref = attributes.getValue("", "ref");
                if (ref != null) {
                    fixups.add(new Fixup(particle, ref, FIXUP_MODEL_GROUP_PARTICLE_REF));
                }
            } else if (particle instanceof ElementWildcard) {
                // the wildcard itself is supplied by a child element
            } else {
                throw new IllegalStateException("Unknown particle " + particle.getClass().getName());
            }
            // In a model group, particles are added in document order. A complex type takes a
            // single content particle through setParticle, so a later one replaces an earlier one.
            if (container instanceof ModelGroup) {
                ((ModelGroup)container).addParticle(particle);
            } else if (container instanceof UserComplexType) {
                ((UserComplexType)container).setParticle(particle);
            } else {
                throw new IllegalArgumentException(container.getClass().getName());
            }
        }

    }

    /**
     * Builds a sequence, choice or all group. The group is linked to the particle that contains it
     * when there is one, and the group's own particles come from child elements.
     */
    private class ModelGroupHandler implements SCMNodeHandler {

        /**
         * This is the particle that owns an inline group. It is null for a named definition, which
         * is reached only by ref.
         */
        private ModelGroupParticle referrer;
        /**
         * This is protected so that ModelGroupDefinitionHandler can supply the group its children
         * attach to.
         */
        protected ModelGroup group;

        public ModelGroupHandler() {
            this.referrer = null;
        }

        public ModelGroupHandler(ModelGroupParticle referrer) {
            this.referrer = referrer;
        }

        /**
         * group has already been set in processElement when these are called, so each child
         * ParticleHandler adds its particle to this group.
         */
        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("elementParticle")) {
                return new ParticleHandler(group);

            } else if (localName.equals("elementWildcard")) {
                return new ParticleHandler(group);

            } else if (localName.equals("modelGroupParticle")) {
                return new ParticleHandler(group);

            } else {
                return null;
            }
        }

        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            if (localName.equals("sequence")) {
                group = new SequenceModelGroup();
            } else if (localName.equals("choice")) {
                group = new ChoiceModelGroup();
            } else if (localName.equals("all")) {
                group = new AllModelGroup();
            } else {
                throw new SchemaException("Unknown kind of model group " + localName);
            }
            // An inline group becomes the target of its particle at once; it needs no fixup, since
            // the two are nested in the document.
            if (referrer != null) {
                referrer.setTarget(group);
            }
        }

    }

    /**
     * Compiles one assertion's test expression and adds it to the complex type.
     */
    private class AssertionHandler implements SCMNodeHandler {

        private UserComplexType container;

        public AssertionHandler(UserComplexType container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        /**
         * The test is compiled now, with the namespaces in scope and the xml:base attribute, read
         * from the XML namespace, as its base URI. A compile error stops the load as a
         * SchemaException. The assertion keeps both the compiled expression and its source text.
         */
        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            String xpathText = attributes.getValue("", "test");
            String xmlBase = attributes.getValue("http://www.w3.org/XML/1998/namespace", "base");
            XPathEvaluator evaluator = new XPathEvaluator(config);
            IndependentContext env = new IndependentContext(config);
            evaluator.setStaticContext(env);
            env.setNamespaceResolver(namespaceResolver);
            env.setBaseURI(xmlBase);
            XPathExpression condition;
            try {
                condition = evaluator.createExpression(xpathText);
            } catch (XPathException err) {
                throw new SchemaException(err);
            }
            Assertion assertion = new Assertion(config, condition, xpathText);
            assertion.setBaseURI(xmlBase);
            // A namespace context built from the resolver at this element is attached, so prefixes
            // in the test can be resolved after loading.
            assertion.setNamespaceContext(new SavedNamespaceContext(namespaceResolver, config.getNamePool()));
            container.addAssertion(assertion);
        }
    }

    /**
     * Creates the attribute wildcard on its container. The wildcard's namespace constraint comes
     * from a wildcard child element.
     */
    private class AttributeWildcardHandler implements SCMNodeHandler {

        private SchemaComponent container;
        private AttributeWildcard awc;

        public AttributeWildcardHandler(SchemaComponent container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("wildcard")) {
                return new WildcardHandler(awc);
            } else {
                return null;
            }
        }

        /**
         * awc is created and attached here, before any child is seen. The WildcardHandler returned
         * for the child therefore receives it, not null.
         */
        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            awc = new AttributeWildcard();
            if (container instanceof AttributeGroupDecl) {
                ((AttributeGroupDecl)container).setAnyAttribute(awc);
            } else if (container instanceof UserComplexType) {
                ((UserComplexType)container).setAnyAttribute(awc);
            } else {
                throw new IllegalArgumentException(container.getClass().getName());
            }
        }

    }

    /**
     * Reads a wildcard's namespace constraint and processContents setting and sets the result on
     * an attribute or element wildcard.
     */
    private class WildcardHandler implements SCMNodeHandler {

        private SchemaComponent container;

        public WildcardHandler(SchemaComponent container) {
            this.container = container;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            Wildcard wildcard = new Wildcard();
            String id = attributes.getValue("", "id");
            // The wildcard is entered in the id map only when it has an id, which makes it
            // findable like other components.
            if (id != null) {
                components.put(id, wildcard);
            }
            String processContents = attributes.getValue("", "processContents");
            // processContents is passed on as the raw string, or null when absent.
            wildcard.setProcessContents(processContents);
            String constraint = attributes.getValue("", "constraint");
            // "any" records no namespaces, "not" disallows one namespace, and "anyOf" lists the
            // allowed namespaces separated by whitespace. "##absent" stands for no namespace and
            // is stored as "", matching targetNamespace. For example, "##absent a b" allows "",
            // "a" and "b".
            if (constraint.equals("any")) {
                // no namespace constraint to record
            } else if (constraint.equals("not")) {
                String namespaces = attributes.getValue("", "namespaces");
                // Under "not", the whole attribute value is compared as one token and not split,
                // so a single namespace is disallowed.
                if (namespaces.equals("##absent")) {
                    wildcard.setDisallowedNamespace("");
                } else {
                    wildcard.setDisallowedNamespace(namespaces);
                }
            } else if (constraint.equals("anyOf")) {
                String namespaces = attributes.getValue("", "namespaces");
                StringTokenizer st = new StringTokenizer(namespaces);
                while (st.hasMoreTokens()) {
                    String ns = st.nextToken();
                    if (ns.equals("##absent")) {
                        wildcard.addAllowedNamespace("");
                    } else {
                        wildcard.addAllowedNamespace(ns);
                    }
                }
            } else {
                throw new SchemaException("Unknown wildcard constraint " + constraint);
            }
            // An attribute wildcard comes from AttributeWildcardHandler and an element wildcard
            // from ParticleHandler. Any other container is an error.
            if (container instanceof AttributeWildcard) {
                ((AttributeWildcard)container).setWildcard(wildcard);
            } else if (container instanceof ElementWildcard) {
                ((ElementWildcard)container).setWildcard(wildcard);
            } else {
                throw new IllegalArgumentException(container.getClass().getName());
            }
        }
    }

    /**
     * The machine is created with the handler and attached to the complex type at once. Its states
     * and edges then fill it in as child elements arrive.
     */
    private class FiniteStateMachineHandler implements SCMNodeHandler {

        private FiniteStateMachine fsm = new FiniteStateMachine(true);

        public FiniteStateMachineHandler(UserComplexType complexType) {
            complexType.setFiniteStateMachine(fsm);
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("state")) {
                return new FiniteStateMachineStateHandler(this);
            } else {
                return null;
            }
        }

        public void processElement(String localName, AttributeCollection attributes) throws SchemaException { }

        /**
         * State and edge handlers reach the shared machine through this method, so all of them
         * work on the one instance attached to the type.
         */
        public FiniteStateMachine getFiniteStateMachine() {
            return fsm;
        }


    }

    /**
     * Creates or reuses one state of the machine. The edge children of that state are read after
     * it has been set up here.
     */
    private class FiniteStateMachineStateHandler implements SCMNodeHandler {

        private FiniteStateMachineHandler fsmHandler;
        private DeterminizedState state;

        public FiniteStateMachineStateHandler(FiniteStateMachineHandler fsmHandler) {
            this.fsmHandler = fsmHandler;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            if (localName.equals("edge")) {
                return new FiniteStateMachineEdgeHandler(fsmHandler, state);
            } else {
                return null;
            }
        }

        /**
         * "0" reuses the machine's initial state, and any other value creates a new state. Apart
         * from that test, nr is not read. A state's number is whatever the machine assigns, and
         * edges resolve their "to" numbers against those numbers through getState.
         */
        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            String stateNumber = attributes.getValue("", "nr");
            FiniteStateMachine fsm = fsmHandler.getFiniteStateMachine();
            if (stateNumber.equals("0")) {
                state = (DeterminizedState)fsm.getInitialState();
            } else {
                state = new DeterminizedState(fsm);
            }
            String isFinal = attributes.getValue("", "final");
            // A state is final only when the attribute is present and reads as "true" or "1" under
            // toBoolean.
            state.setFinalState(isFinal != null && toBoolean(isFinal));

        }
    }

    /**
     * Records one outgoing edge of a state as a PendingEdge. load later turns the record into a
     * transition.
     */
    private class FiniteStateMachineEdgeHandler implements SCMNodeHandler {

        private FiniteStateMachineHandler fsmHandler;
        private DeterminizedState state;

        public FiniteStateMachineEdgeHandler(FiniteStateMachineHandler fsmHandler, DeterminizedState state) {
            this.fsmHandler = fsmHandler;
            this.state = state;
        }

        public SCMNodeHandler handleChildElement(String localName) throws SchemaException {
            return null;
        }

        /**
         * The edge is deferred because its term may be declared later and its target state may not
         * have been created yet. A missing or non-numeric "to" throws NumberFormatException.
         */
        public void processElement(String localName, AttributeCollection attributes) throws SchemaException {
            String term = attributes.getValue("", "term");
            int targetState = Integer.parseInt(attributes.getValue("", "to"));
            PendingEdge pe = new PendingEdge();
            pe.machine = fsmHandler.getFiniteStateMachine();
            // The source is given by the number the machine assigned to the enclosing state, not
            // by that state's nr attribute.
            pe.fromState = state.getStateNumber();
            pe.toState = targetState;
            pe.termId = term;
            pendingEdges.add(pe);
        }
    }

	/**
	 * Auxiliary class used temporarily to hold the components of an edge that hasn't been
	 * fully resolved
	 */

	private static class PendingEdge {
        public FiniteStateMachine machine;
        /**
         * fromState comes from the state's assigned number, and toState is the raw "to" value.
         * Both are looked up in the same machine when load runs.
         */
        public int fromState;
        public int toState;
        public String termId;
    }

	/**
	 * The targetNamespace attribute: the serializer omits it for no namespace, which is "" here
	 */

	private static String targetNamespace(AttributeCollection attributes) {
        String ns = attributes.getValue("", "targetNamespace");
        return ns == null ? "" : ns;
    }

	/**
	 * Evaluate a boolean value as represented by the strings "true", "false", "1", and "0"
	 * @param s the string value
	 * @return the boolean value "s" represents
	 */

	private static boolean toBoolean(String s) {
        // Surrounding whitespace is ignored, but the comparison is case-sensitive. " true " and
        // "1" give true, while "TRUE", "yes" and null give false.
        if (s==null) return false;
        s = s.trim();
        return s.equals("1") || s.equals("true");
    }

	/**
	 * Parse the valid value of the block or final attribute
	 * @param attrName the name of the attribute (block or final)
	 * @param attrValue the attribute value (string) to be parsed
	 * @param allowed the valid values for this attribute
	 * @return the derivation value as an integer with bits representing the derivation methods enabled
	 * @throws SchemaException if a token is unknown or not allowed
	 */

	public int parseFinalOrBlock(String attrName, String attrValue, int allowed) throws SchemaException {
        // A null value gives 0, meaning nothing is blocked or final. "#all" gives the whole
        // allowed mask. An empty or all-whitespace value yields no tokens and also gives 0. "#all"
        // mixed with other tokens is rejected as an invalid token.
        if (attrValue == null) return 0;
        if (Whitespace.trim(attrValue).equals("#all")) {
            return allowed;
        }
        int result = 0;
        StringTokenizer tokenizer = new StringTokenizer(attrValue, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            int v;
            if (token.equals("union")) {
                v = 4;
            } else if (token.equals("list")) {
                v = 8;
            } else if (token.equals("restriction")) {
                v = 1;
            } else if (token.equals("extension")) {
                v = 2;
            } else if (token.equals("substitution")) {
                v = 16;
            } else {
                throw new SchemaException("Invalid " + Err.wrap(attrName, Err.ATTRIBUTE) + " value " + Err.wrap(token, Err.VALUE));
            }
            // A token whose bit falls outside the mask is rejected. With 19, "list" (8) fails
            // because 8 & ~19 is 8. Repeated tokens are harmless, since bits are combined with OR:
            // "restriction substitution" gives 17.
            if ((v & ~allowed) != 0) {
                throw new SchemaException("The " + Err.wrap(attrName, Err.ATTRIBUTE) + " value " + Err.wrap(token, Err.VALUE) +
                        " is not allowed here");
            }
            result |= v;
        }
        return result;
    }

    /**
     * Holds one deferred link: the component to update, the id or "#" name of its target, and the
     * property code that selects how apply sets it.
     */
    private class Fixup {
        private Object source;
        private String targetId;
        private int property;

        public Fixup(Object source, String targetId, int property) {
            this.source = source;
            this.targetId = targetId;
            this.property = property;
        }

        /**
         * Each case casts source to the class its handler created and looks targetId up in the id
         * map, or through makeTypeReference for types. Codes with no case are ignored by the
         * default branch.
         */
        public void apply() throws SchemaException {
            switch (property) {
            	case FIXUP_ATTRIBUTE_TYPE: {
                    ((AttributeDecl)source).setTypeReference(makeTypeReference(targetId));
                    // Only user-type ids reach this case, because "#" types are set directly in
                    // AttributeHandler. The id map lookup in linkAnonymousType therefore gets a
                    // registered type.
                    linkAnonymousType(targetId, ((AttributeDecl)source).getFingerprint(), false);
                    break;
                }
                // The target must be an attribute declaration. Its name code is copied so that the
                // use carries the declaration's name.
                case FIXUP_ATTRIBUTE_USE_DECLARATION: {
                    SchemaComponent target = (SchemaComponent)components.get(targetId);
                    ((AttributeUse)source).setTarget(target);
                    ((AttributeUse)source).setNameCode(((AttributeDecl)target).getNameCode());
                    break;
                }
                case FIXUP_COMPLEX_TYPE_BASE_TYPE: {
                    ((UserComplexType)source).setBaseTypeReference(makeTypeReference(targetId));
                    break;
                }
                case FIXUP_COMPLEX_TYPE_SIMPLE_TYPE: {
                    ((UserComplexType)source).setSimpleContentTypeReference(makeTypeReference(targetId));
                    break;
                }
                // The target must be an element declaration, and its name code becomes the
                // particle's name code.
                case FIXUP_ELEMENT_PARTICLE_REF: {
                    SchemaComponent target = (SchemaComponent)components.get(targetId);
                    ((ElementParticle)source).setTarget(target);
                    ((ElementParticle)source).setNameCode(((ElementDecl)target).getNameCode());
                    break;
                }
                case FIXUP_ELEMENT_SUBSTITUTION_GROUP: {
                    // The head's fingerprint is stored, and the reference is resolved to the head.
                    ElementDecl head = (ElementDecl)components.get(targetId);
                    ((ElementDecl)source).setSubstitutionGroupHead(head.getFingerprint());
                    ((SimpleComponentReference)((ElementDecl)source).getSubstitutionGroupOwnerReference()).setTarget(head);
                    break;
                }
                case FIXUP_ELEMENT_TYPE: {
                    ((ElementDecl)source).setTypeReference(makeTypeReference(targetId));
                    linkAnonymousType(targetId, ((ElementDecl)source).getFingerprint(), true);
                    break;
                }
                case FIXUP_KEYREF_KEY: {
                    // The target is a Key or a Unique.
                    IdentityConstraint target = (IdentityConstraint)components.get(targetId);
                    ((KeyRef)source).setTargetKey(target);
                    ((KeyRef)source).setReferFingerprint(target.getFingerprint());
                    break;
                }
                // The target must be a model group definition, whose name code is copied onto the
                // particle.
                case FIXUP_MODEL_GROUP_PARTICLE_REF: {
                    SchemaComponent target = (SchemaComponent)components.get(targetId);
                    ((ModelGroupParticle)source).setTarget(target);
                    ((ModelGroupParticle)source).setNameCode(((ModelGroupDefinition)target).getNameCode());
                    break;
                }
                case FIXUP_SIMPLE_TYPE_BASE_TYPE: {
                    ((UserSimpleType)source).setBaseTypeReference(makeTypeReference(targetId));
                    break;
                }
                case FIXUP_SIMPLE_TYPE_ITEM_TYPE: {
                    ((UserListType)source).setItemTypeReference(makeTypeReference(targetId));
                    break;
                }
                case FIXUP_SIMPLE_TYPE_MEMBER_TYPE: {
                    ((UserUnionType)source).addMemberTypeReference(makeTypeReference(targetId));
                    break;
                }
                // Every code defined above has its own case, so this branch is reached only by an
                // unknown code.
                default: {
                    break;
                }
            }
        }
    }

    /**
     * An anonymous type is named in messages after the declaration that holds it (not in the model).
     */
    private void linkAnonymousType(String typeId, int declarationFingerprint, boolean isElement) {
        // Called only from the element and attribute type fixups, with isElement true and false
        // respectively. Named types are left unchanged.
        SchemaTypeImpl type = (SchemaTypeImpl)components.get(typeId);
        if (type.isAnonymousType()) {
            type.setContainingDeclaration(declarationFingerprint, isElement);
        }
    }

    /**
     * Unlike the direct "#" references set in the handlers, both branches here set the reference's
     * target. "#decimal" yields the fingerprint of decimal in the XML Schema namespace, along with
     * the configuration's built-in type. Any other value is looked up in the id map, and for an
     * anonymous type the fingerprint is that of the synthetic name allocated by its handler.
     */
    private TypeReference makeTypeReference(String targetId) {
        if (targetId.startsWith("#")) {
            int fp = config.getNamePool().getFingerprint("http://www.w3.org/2001/XMLSchema", targetId.substring(1));
            SchemaType builtInType = config.getSchemaType(fp);
            TypeReference ref = new TypeReference(fp, config, null);
            ref.setTarget(builtInType);
            return ref;
        } else {
            SchemaType userType = (SchemaType)components.get(targetId);
            int fp = userType.getFingerprint();
            TypeReference ref = new TypeReference(fp, config, null);
            ref.setTarget(userType);
            return ref;
        }
    }

    /**
     * The first argument is the schema model document, and the second is an instance document. The
     * loaded schema is added to the configuration before the instance is built, so buildDocument
     * runs with it under the validation mode set just before.
     */
    public static void main(String[] args) throws Exception {
        StreamSource ss = new StreamSource(new File(args[0]));
        SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        SchemaModelLoader loader = new SchemaModelLoader(config);
        PreparedSchema ps = loader.load(ss);
        config.addSchema(ps);
        config.setSchemaValidationMode(1);
        config.buildDocument(new StreamSource(args[1]));

    }

}
