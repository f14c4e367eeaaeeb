/*
 * Stores the components of a schema in seven maps, one per symbol space, keyed by name
 * fingerprint, together with a list of unnamed components. Components are added during parsing,
 * combined with copyTo or merge, and looked up by the static find, which falls back to the
 * configuration's super schema. validate runs fixup over every component, then substitution-group
 * fixup over element declarations, then component validation, then identity-constraint type
 * checking. Each phase runs only if no new errors have been reported so far, and the schema is
 * registered with the configuration only when none were. Simple type definitions are stored as
 * written and handed out as their compiled type once they have one.
 */
package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Err;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
 * The components of a schema (one schema document with its includes and imports, or all the schemas of
 * a configuration), held by symbol space and fingerprint.
 */

public class PreparedSchema {

    /**
     * Names of the symbol spaces 801..807; the maps below are indexed by symbol space - 801
     */
    private static final String[] KINDS = {"element", "attribute", "type", "group", "attribute group",
                                           "notation", "identity constraint"};
    /**
     * Index 0 holds elements, 1 attributes, 2 types, 3 groups, 4 attribute groups, 5 notations and
     * 6 identity constraints; every key is an Integer fingerprint.
     */
    private Map[] spaces = new Map[7];
    /**
     * Unnamed components are kept here so that fixup and validation reach them.
     */
    private List components = new ArrayList();
    /**
     * References already reported as undeclared, so that each reference is reported only once per
     * schema.
     */
    private Set reported = new HashSet();
    private SchemaAwareConfiguration config;
    private String targetNamespace;

    public PreparedSchema(SchemaAwareConfiguration config) {
        this.config = config;
        for (int i = 0; i < 7; i++) {
            // Insertion-ordered maps make iteration, and so the order of fixup and validation,
            // follow the order in which components were added.
            spaces[i] = new LinkedHashMap();
        }
    }

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    /**
     * The location and the version attribute of the schema document are not kept: nothing reads them
     */
    public void setSchemaLocation(String schemaLocation) {
    }

    public void setVersion(String version) {
    }

    private void put(int space, int fp, Object component) {
        // A second component with the same fingerprint replaces the first without any error; only
        // copyTo reports clashes. For example, space 803 goes to the map at index 2.
        spaces[space - 801].put(new Integer(fp), component);
    }

    private Object get(int space, int fp) {
        return spaces[space - 801].get(new Integer(fp));
    }

    public void addElementDecl(ElementDecl decl) {
        put(801, decl.getFingerprint(), decl);
    }

    public void addAttributeDecl(AttributeDecl decl) {
        put(802, decl.getFingerprint(), decl);
    }

    /**
     * Add a named type (replacing any type of the same name)
     */
    public void addType(SchemaType type) {
        put(803, type.getFingerprint(), type);
    }

    /**
     * Add an anonymous type: it is held under its generated name
     */
    public void addAnonymousType(SchemaType type) {
        addType(type);
    }

    public void addSimpleType(SimpleTypeDefinition type) {
        addType(type);
    }

    public void addGroup(ModelGroupDefinition group) {
        put(804, group.getFingerprint(), group);
    }

    public void addAttributeGroup(AttributeGroupDecl group) {
        put(805, group.getFingerprint(), group);
    }

    public void addNotation(Notation notation) {
        put(806, notation.getFingerprint(), notation);
    }

    public void addIdentityConstraint(IdentityConstraint constraint) {
        put(807, constraint.getFingerprint(), constraint);
    }

    /**
     * Add a component that has no name of its own but must be fixed up and validated with the schema
     */
    public void addComponent(UserSchemaComponent component) {
        components.add(component);
    }

    public ElementDecl getElementDecl(int fp) {
        return (ElementDecl)get(801, fp);
    }

    public AttributeDecl getAttributeDecl(int fp) {
        return (AttributeDecl)get(802, fp);
    }

    /**
     * Get a type by fingerprint; a simple type definition is returned as its compiled type once it has one
     */
    public SchemaType getSchemaType(int fp) {
        // Returns null when no type with that fingerprint is held here.
        return compiled(get(803, fp));
    }

    public SimpleType getSimpleType(int fp) {
        SchemaType t = getSchemaType(fp);
        // Returns null both for an unknown fingerprint and for a complex type.
        return t instanceof SimpleType ? (SimpleType)t : null;
    }

    public ModelGroupDefinition getGroup(int fp) {
        return (ModelGroupDefinition)get(804, fp);
    }

    public AttributeGroupDecl getAttributeGroup(int fp) {
        return (AttributeGroupDecl)get(805, fp);
    }

    public Notation getNotation(int fp) {
        return (Notation)get(806, fp);
    }

    public IdentityConstraint getIdentityConstraint(int fp) {
        return (IdentityConstraint)get(807, fp);
    }

    private static SchemaType compiled(Object type) {
        // A definition whose compiled type has not been built yet is returned as itself, so the
        // cast below needs it to be a SchemaType.
        if (type instanceof SimpleTypeDefinition && ((SimpleTypeDefinition)type).getSimpleType() != null) {
            return ((SimpleTypeDefinition)type).getSimpleType();
        }
        return (SchemaType)type;
    }

    public Iterator iterateTypes() {
        // Builds a snapshot list so that each simple type definition can be swapped for its
        // compiled type; components added later are not seen by the returned iterator.
        List list = new ArrayList();
        for (Iterator it = spaces[2].values().iterator(); it.hasNext();) {
            list.add(compiled(it.next()));
        }
        return list.iterator();
    }

    public Iterator iterateElementDeclarations() {
        // These iterators are live views of the maps, so adding a component of the same kind while
        // iterating makes them throw ConcurrentModificationException.
        return spaces[0].values().iterator();
    }

    public Iterator iterateAttributeDeclarations() {
        return spaces[1].values().iterator();
    }

    public Iterator iterateModelGroups() {
        return spaces[3].values().iterator();
    }

    public Iterator iterateAttributeGroups() {
        return spaces[4].values().iterator();
    }

    public Iterator iterateNotations() {
        return spaces[5].values().iterator();
    }

    /**
     * Find a component for a reference: in the schema being compiled, then in the configuration's schemas
     */
    static SchemaComponent find(SchemaCompiler compiler, int space, int fp) {
        PreparedSchema ps = compiler.getPreparedSchema();
        // The schema being compiled is searched first, so a local declaration hides a registered
        // one with the same name.
        Object c = ps == null ? null : ps.get(space, fp);
        if (c == null) {
            c = compiler.getConfiguration().getSuperSchema().get(space, fp);
        }
        if (space == 803) {
            // Only types get a further fallback, to the configuration's own type lookup, and a
            // stored type passes through compiled.
            return c == null ? compiler.getConfiguration().getSchemaType(fp) : compiled(c);
        }
        return (SchemaComponent)c;
    }

    /**
     * Describe the target of a reference, for example "type 'po:itemType'"
     */
    static String describe(ComponentReference ref) {
        // The name pool comes from the configuration held by the reference. Without a
        // configuration, the fingerprint is shown as "#" followed by its number.
        SchemaAwareConfiguration c = ref instanceof TypeReference ?
                ((TypeReference)ref).config : ((SchemaStructure)ref).getConfiguration();
        // A KeyRef is described by the name of the constraint it refers to, not by its own name.
        int fp = ref instanceof KeyRef ? ((KeyRef)ref).getReferFingerprint() : ref.getFingerprint();
        return KINDS[ref.getSymbolSpace() - 801] + " " +
                Err.wrap(c == null ? "#" + fp : c.getNamePool().getDisplayName(fp));
    }

    /**
     * Resolve a reference, reporting (once) a reference to a component that is not declared
     *
     * @return the target, or null if the reference cannot be resolved
     */
    public static SchemaComponent validateReference(ComponentReference ref, SchemaCompiler compiler)
            throws SchemaException {
        if (!ref.isResolved()) {
            ref.tryToResolve(compiler);
        }
        if (ref.isResolved()) {
            return ref.getTarget();
        }
        PreparedSchema ps = compiler.getPreparedSchema();
        // reported.add returns false for a reference already in the set, which suppresses a repeat
        // report. With no prepared schema, every failure is reported.
        if (ps == null || ps.reported.add(ref)) {
            compiler.error("The " + describe(ref) + " is referenced, but has not been declared",
                    ref instanceof TypeReference ? ((TypeReference)ref).locator : (SourceLocator)ref);
        }
        // Returning null lets the caller carry on once the error has been recorded.
        return null;
    }

    /**
     * Copy the components of this schema into another. A component whose name is already taken in the
     * target by a different declaration is reported to the compiler, if there is one; the target keeps
     * its own.
     */
    public void copyTo(PreparedSchema target, SchemaCompiler compiler) throws SchemaException {
        for (int i = 0; i < 7; i++) {
            for (Iterator it = spaces[i].entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry)it.next();
                // The target keeps whatever it already holds; a clash never overwrites it.
                Object old = target.spaces[i].get(e.getKey());
                if (old == null) {
                    target.spaces[i].put(e.getKey(), e.getValue());
                } else if (old != e.getValue() && compiler != null && !sameSource(old, e.getValue())) {
                    compiler.error("Duplicate " + KINDS[i] + " " + Err.wrap(getNamePool().getDisplayName(
                            ((Integer)e.getKey()).intValue())), (SourceLocator)e.getValue());
                }
            }
        }
        for (Iterator it = components.iterator(); it.hasNext();) {
            Object c = it.next();
            // Unnamed components are deduplicated with contains, so one object reached through
            // several schemas is added only once.
            if (!target.components.contains(c)) {
                target.components.add(c);
            }
        }
    }

    /**
     * Two declarations of a component read from the same place are the same declaration
     */
    private static boolean sameSource(Object a, Object b) {
        SchemaStructure x = (SchemaStructure)a;
        SchemaStructure y = (SchemaStructure)b;
        // Without a system id two declarations never count as the same, so the duplicate is
        // reported.
        return x.getSystemId() != null && x.getSystemId().equals(y.getSystemId()) &&
                x.getLineNumber() == y.getLineNumber();
    }

    /**
     * Make a schema holding the components of two schemas
     */
    public static PreparedSchema merge(PreparedSchema a, PreparedSchema b) throws SchemaException {
        // The merged schema takes its configuration and target namespace from a.
        PreparedSchema m = new PreparedSchema(a.config);
        m.setTargetNamespace(a.getTargetNamespace());
        // No compiler is passed, so clashes are silent, and a's component wins over b's component
        // of the same name.
        a.copyTo(m, null);
        b.copyTo(m, null);
        return m;
    }

    /**
     * Compile the schema: fix up the references of all components, build the substitution groups,
     * validate every component (compiling the content models of complex types), type-check the identity
     * constraints, and on success register the schema with the configuration.
     *
     * @return true if the schema is valid; errors have been reported to the compiler otherwise
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {
        // Errors are counted from this baseline, so errors the compiler reported earlier do not
        // make this schema fail.
        int errors = compiler.getErrorCount();
        List all = new ArrayList();
        for (int i = 0; i < 7; i++) {
            all.addAll(spaces[i].values());
        }
        all.addAll(components);
        run(all, 0, compiler);
        if (compiler.getErrorCount() == errors) {
            // Only element declarations take part in substitution-group fixup, and only after a
            // fixup phase with no new errors.
            run(spaces[0].values(), 1, compiler);
        }
        if (compiler.getErrorCount() == errors) {
            run(all, 2, compiler);
        }
        if (compiler.getErrorCount() == errors) {
            // Identity constraints are type-checked last, after every component has validated
            // without a new error.
            compiler.typeCheckIdentityConstraints();
        }
        if (compiler.getErrorCount() > errors) {
            return false;
        }
        // The schema is registered only when no phase added an error.
        config.addSchema(this);
        return true;
    }

    /**
     * Run one phase (0 fixup, 1 substitution groups, 2 validate) over some components, reporting
     * exceptions as errors
     */
    private static void run(Collection list, int phase, SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        // Iterating over a copy lets a phase add components to a map or to the list without
        // breaking the loop; anything added is not visited in that phase.
        for (Iterator it = new ArrayList(list).iterator(); it.hasNext();) {
            Object c = it.next();
            // Entries that are not UserSchemaComponent instances are skipped in every phase.
            if (!(c instanceof UserSchemaComponent)) {
                continue;
            }
            try {
                // Phase 1 casts to ElementDecl, so it must be given element declarations only.
                if (phase == 0) {
                    ((UserSchemaComponent)c).fixup(compiler);
                } else if (phase == 1) {
                    ((ElementDecl)c).fixupSubstitutionGroup(compiler);
                } else {
                    ((UserSchemaComponent)c).validate(compiler);
                }
            } catch (SchemaException e) {
                // The exception's own locator is preferred. The component itself is the fallback
                // location, and the cast assumes it is a SourceLocator.
                SourceLocator loc = e.getLocator();
                compiler.error(e.getMessage(), loc == null ? (SourceLocator)c : loc);
            } catch (UnresolvedReferenceException e) {
                // An unresolved reference is reported at the component, and the loop goes on to
                // the next component.
                compiler.error(e.getMessage(), (SourceLocator)c);
            }
        }
    }
}
