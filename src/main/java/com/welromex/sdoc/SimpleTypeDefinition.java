package com.welromex.sdoc;

import com.welromex.schema.Facet;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserListType;
import com.welromex.schema.UserSchemaComponent;
import com.welromex.schema.UserSimpleType;
import com.welromex.schema.UserUnionType;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Err;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
* Class to handle xs:simpleTypes; acts as a factory object which gets
* converted to a UserAtomicType, UserListType, or UserUnionType
*/

public class SimpleTypeDefinition extends UserSimpleType implements UserSchemaComponent
{
    /**
     * true if this definition describes the content of a complex type with simple content
     */
    private boolean isSimpleContent = false;

    /**
 	* Reference to the item type, in the case of a list type
 	*/

    private TypeReference itemTypeReference = null;

    /**
    member type references, in the case of a union type
    */
    private List members = null;

    /** the type that this simpleType definition expands to
     */
    private UserSimpleType simpleType = null;
    /**
     * Construct a simple type definition with a given configuration.
     */

    public SimpleTypeDefinition(SchemaAwareConfiguration config)
    {
        // The configuration must be set at construction, since fixup builds the compiled type
        // objects from getConfiguration().
        setConfiguration(config);
    }

    /**
     * Establish the reference to the item type (in the case of a list)
     * @param itemType the reference for the item type; note this holds the fingerprint of the
     * type, and may also hold a direct reference to the type, depending on the leaf object being
     * referenced.
     */

    public void setItemTypeReference(TypeReference itemType) {
        // The target is not resolved here; fixup resolves it and may retarget it at the compiled
        // type of another definition.
        itemTypeReference = itemType;
    }

    public void setIsSimpleContent(boolean simpleContent) {
        // When true, a complex base type is accepted only if it has simple content, and a plain
        // simple base is rejected under derivation method 1.
        isSimpleContent = simpleContent;
    }
    public void addMemberType(TypeReference memberType) {
        // The member list is created on first use, so null means no member types were added.
        // Duplicates are kept in the order added.
        if (members==null) {
            members = new ArrayList(5);
        }
        members.add(memberType);
    }

    public UserSimpleType getSimpleType() {
        // Returns null until makeSimpleTypeObject succeeds; an in-progress or failed definition
        // has no compiled type.
        return simpleType;
    }
    /**
     * Get the atomic type that lies at the root of the type hierarchy.
     * @return the lowest common supertype of the atomic types participating in the union, list, or restriction
     * @throws UnsupportedOperationException if the type has not yet been compiled
     */

    public AtomicType getCommonAtomicType() {
        // This definition never computes a common atomic type; callers must ask the compiled type
        // from getSimpleType().
        throw new UnsupportedOperationException("Type is not compiled");
    }


    /**
    * Resolve type references, and check for cycles of type derivation.
    * Once every type has been successfully fixed up, we can combine
    * the individual types into a schema.
    * @param compiler the schema compilation episode
     * @throws SchemaException if the type cannot be resolved for reasons such as
     * a schema import not in place
    */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException
    {
        // Any non-zero status returns at once. A definition that is still in progress returns true
        // to a recursive caller, so a cycle of references ends here instead of recursing forever;
        // lookForCycles reports such cycles afterwards.
        if (getFixupStatus()!=0) {
            // fixup has already been started or attempted
            return true;
        }
        // The in-progress status must be set before any recursive fixup, or a reference back to
        // this definition would start a second fixup of it.
        setFixupStatus(2);

        if (getBaseTypeReference()==null) {
            // We have an anonymous simpleType; default derivation is <restriction base="xs:anySimpleType"/>
            TypeReference ref = new TypeReference(573, null, this);
            // The reference is resolved at once, so the resolution block below skips it.
            ref.setTarget(AnySimpleType.getInstance());
            setBaseTypeReference(ref);
        }

        // resolve any named types or type aliases
        TypeReference baseRef = getBaseTypeReference();
        // A reference resolved earlier, including the default one above, is used as it stands.
        if (baseRef!=null && !baseRef.isResolved()) {
            SchemaType typeDef = (SchemaType)PreparedSchema.validateReference(baseRef, compiler);
		    if (typeDef==null) {
                setFixupStatus(4);
			    return false;
		    }
		    if (typeDef instanceof UserSchemaComponent) {

			    // dereference recursively

                boolean fixedOk = ((UserSchemaComponent)typeDef).fixup(compiler);
                if (!fixedOk) {
                    setFixupStatus(4);
                    return false;
                }
                if (typeDef instanceof SimpleTypeDefinition) {
                    // If the base definition was still in progress, its compiled type is null and
                    // the reference keeps pointing at the definition; the restriction branch of
                    // makeSimpleTypeObject unwraps that case.
                    SchemaType target = ((SimpleTypeDefinition)typeDef).getSimpleType();
                    if (target != null) {
                        baseRef.setTarget(target);
                    }
                } else if (typeDef.isComplexType()) {
                    if (isSimpleContent) {
                        if (!((ComplexType)typeDef).isSimpleContent()) {
                            compiler.error("A complex type with simple content " +
                                    Err.wrap(typeDef.getDescription()) +
                                    " cannot have a type with complex content as its base type",
                                    this);
                            setFixupStatus(4);
                            return false;
                        } else if (typeDef instanceof UserComplexType) {
                            // The base reference is replaced by the simple content type of the
                            // complex base, so the type built later restricts that simple type and
                            // not the complex type.
                            TypeReference ref = ((UserComplexType)typeDef).getSimpleContentTypeReference();
                            if (ref != null) {
                                PreparedSchema.validateReference(ref, compiler);
                                if (!ref.isResolved()) {
                                    setFixupStatus(4);
                                    return false;
                                }
                            }
                            setBaseTypeReference(ref);
                        }
                    } else {
                        compiler.error(
                                    "A simple type cannot have a complex type " +
                                    Err.wrap(typeDef.getDescription()) +
                                    " as its base type",
                                    this);
                            setFixupStatus(4);
                            return false;
                    }
                } else if (isSimpleContent && getDerivationMethod()==1) {
                    compiler.error("A complex type with simple content " +
                                    Err.wrap(typeDef.getDescription()) +
                                    " cannot be derived by restriction from a simple type",
                                    this);
                            setFixupStatus(4);
                            return false;
                }
		    }
        }

        if (itemTypeReference!=null) {
            // resolve any references to list item types
		    SchemaType type = (SchemaType)PreparedSchema.validateReference(itemTypeReference, compiler);
            if (type==null) {
                setFixupStatus(4);
                return false;
            }

            if (type instanceof UserSchemaComponent) {

                boolean itemFixed = ((UserSchemaComponent)type).fixup(compiler);
                if (!itemFixed) {
                    setFixupStatus(4);
                    return false;
                }
                if (type instanceof SimpleTypeDefinition) {
                    // Same retargeting as for the base type: the list item reference points at the
                    // compiled type once it exists.
                    SchemaType target = ((SimpleTypeDefinition)type).getSimpleType();
                    if (target != null) {
                        itemTypeReference.setTarget(target);
                    }

                } else if (type.isComplexType()) {
                    compiler.error("A list type cannot have a complex type " +
                                        Err.wrap(type.getDescription()) +
                                        " as its item type",
                                  this);
                            setFixupStatus(4);
                            return false;
                }
            }

        }

        if (members!=null) {
            // resolve any references for union types
            for (int i=0; i<members.size(); i++) {
                TypeReference memberRef = (TypeReference)members.get(i);
                SchemaType typeDef = (SchemaType)PreparedSchema.validateReference(memberRef, compiler);
                if (typeDef==null) {
                    setFixupStatus(4);
                    return false;
                }
                if (typeDef instanceof SimpleTypeDefinition) {
                    boolean memberFixed = ((SimpleTypeDefinition)typeDef).fixup(compiler);
                    if (!memberFixed) {
                        setFixupStatus(4);
                        return false;
                    }
                    SchemaType target = ((SimpleTypeDefinition)typeDef).getSimpleType();
                    if (target != null) {
                        memberRef.setTarget(target);
                    }
                } else if (typeDef.isComplexType()) {
                    compiler.error
                    ("A member of a union type cannot be a complex type " +
                                        typeDef.getDescription(),
                                  this);
                            setFixupStatus(4);
                            return false;
                }
            }
        }

        // Runs only after the base, item and member references have all been resolved, so the
        // whole derivation chain can be walked. Its return value is not used.
        lookForCycles(new Stack(), compiler);

        boolean result = makeSimpleTypeObject(compiler);
        if (result) {
	        setFixupStatus(3);
	        return true;
        } else {
            setFixupStatus(4);
            // Marking the definition invalid makes validateContent return a ValidationFailure
            // instead of throwing UnsupportedOperationException.
            setValidationStatus(4);
            return false;
        }
    }

    /**
     * Create an appropriate implementation of UserSimpleType for this definition
     * @param compiler the schema compilation episode
     */

    private boolean makeSimpleTypeObject(SchemaCompiler compiler) throws SchemaException
    {
	    // The branch for derivation method 8 builds a UserListType from the item type reference.
	    // It relies on fixup having resolved itemTypeReference.
	    if (getDerivationMethod()==8) {

            // Bound and digit facets are rejected before the item type is examined, so a facet
            // error is reported first.
            boolean facetsOk = checkFacetsForListType(compiler);
            if (!facetsOk) {
                setFixupStatus(4);
                return false;
            }

            SimpleType itemType = (SimpleType)itemTypeReference.getTarget();
            if (!itemType.allowsDerivation(8)) {
                compiler.error
                    ("The item type of the list type " + getDescription() + " disallows derivation by list",
                        this);
                setFixupStatus(4);
                return false;
            }
            // An item type that is itself a list type is rejected, even when the item type allows
            // derivation by list.
            if (itemType instanceof ListType) {
                compiler.error
                    ("The item type of the list type " + getDescription() + " is itself a list type",
                        this);
                setFixupStatus(4);
                return false;
            }

		    // This simple type is a type constructed by derivation by list

		    UserListType list = new UserListType(getConfiguration());
		    // Each compiled type copies name, facets, final prohibitions and source location from
		    // this definition. convertFacetValues must follow setFacetList so that it converts the
		    // facets just copied.
		    list.setBaseTypeReference(getBaseTypeReference());
		    list.setItemTypeReference(itemTypeReference);
		    list.setDerivationMethod(getDerivationMethod());

		    list.setNameCode(getNameCode());
            list.setFacetList(getFacetList());
            list.convertFacetValues();
            list.setFinalProhibitions(finalProhibitions);

		    list.setSystemId(getSystemId());
		    list.setLineNumber(getLineNumber());
            list.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());

		    simpleType = list;
	    } else if (getDerivationMethod()==4) {
            // Both a null and an empty member list give the same error.
            if (members==null || members.isEmpty()) {
                compiler.error
                ("The union type " + getDescription() + " has no members",
                                  this);
                            setFixupStatus(4);
                            return false;
            }

            for (int i=0; i<members.size(); i++) {
                SimpleType member = (SimpleType)((TypeReference)members.get(i)).getTarget();
                // Members whose reference has no target are skipped by this check.
                if (member != null && !member.allowsDerivation(4)) {
                    compiler.error
                    ("The member type " + member.getDescription() +
                    " of the type " +
                    getDescription() + " disallows derivation by union",
                                  this);
                            setFixupStatus(4);
                            return false;
                }
            }

            boolean facetsOk = checkFacetsForUnionType(compiler);
            if (!facetsOk) {
                // The fixup status is not set here; fixup sets it to 4 when this method returns
                // false.
                return false;
            }

            // A union type
		    UserUnionType union = new UserUnionType(getConfiguration());
            union.setBaseTypeReference(getBaseTypeReference());
		    union.setMemberTypeReferences(members);
		    union.setDerivationMethod(getDerivationMethod());

		    union.setNameCode(getNameCode());
            union.setFacetList(getFacetList());
            union.convertFacetValues();
            union.setFinalProhibitions(finalProhibitions);

		    union.setSystemId(getSystemId());
		    union.setLineNumber(getLineNumber());
            union.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());

		    simpleType = union;
	    } else {
            // A type derived by restriction
            SchemaType base = getBaseType();
            // The derivation check uses the base as resolved, before the definition is unwrapped
            // to its compiled type below.
            if (base!=null && !base.allowsDerivation(1)) {
                compiler.error
                    ("The base type of the type " + getDescription() + " disallows derivation by restriction",
                                  this);
                            setFixupStatus(4);
                            return false;
            }
            // A base definition that has already been compiled is replaced by its compiled type,
            // so the list and union tests below see the real variety.
            if (base instanceof SimpleTypeDefinition && ((SimpleTypeDefinition)base).simpleType != null) {
                base = ((SimpleTypeDefinition)base).simpleType;
            }
            if (base != null && base.getFingerprint() == 573 &&
                    !compiler.getNamePool().getURI(getFingerprint()).equals("http://www.w3.org/2001/XMLSchema")) {
                        // Restricting xs:anySimpleType directly is only permitted for types in the
                        // XML Schema namespace itself
                compiler.error
                    ("A simple type cannot be derived by restricting xs:anySimpleType",
                                  this);
                            setFixupStatus(4);
                            return false;
            }


            // checking the facets may raise either a SchemaException or a ValidationException
            if (base instanceof SimpleType) {
                try {
                    checkFacetsForRestrictedType((SimpleType) base);

                } catch (SchemaException err) {
                    compiler.error(err.getMessage(), this);
                    setFixupStatus(4);
                    return false;
                } catch (ValidationException err) {
                    compiler.error(err.getMessage(), this);
                    setFixupStatus(4);
                    return false;
                }

                // A restriction of a list type stays a list type, with the same item type as its
                // base.
                if (base instanceof ListType) {

                    boolean facetsOk = checkFacetsForListType(compiler);
                    if (!facetsOk) {
                        setFixupStatus(4);
                        return false;
                    }

                    UserListType list = new UserListType(getConfiguration());
                    list.setBaseTypeReference(getBaseTypeReference());

                    if (base instanceof UserListType) {
                        // A user list base shares its item type reference. Any other list type
                        // gets a new reference built from its item type's fingerprint.
                        list.setItemTypeReference(((UserListType)base).getItemTypeReference());
                    } else {
                        list.setItemTypeReference(new TypeReference(((ListType)base).getItemType().getFingerprint(),
                                compiler.getConfiguration(), this));
                    }
                    list.setDerivationMethod(getDerivationMethod());

                    list.setNameCode(getNameCode());
                    list.setFacetList(getFacetList());
                    list.convertFacetValues();
                    list.setFinalProhibitions(finalProhibitions);

                    list.setSystemId(getSystemId());
                    list.setLineNumber(getLineNumber());
                    list.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());

                    simpleType = list;
                } else if (base instanceof UserUnionType) {

                    boolean facetsOk = checkFacetsForUnionType(compiler);
                    if (!facetsOk) {
                        setFixupStatus(4);
                        return false;
                    }

                    UserUnionType union = new UserUnionType(getConfiguration());

                    union.setBaseTypeReference(getBaseTypeReference());
                    // A restriction of a user union shares the member references of its base, so
                    // no members need resolving here.
                    union.setMemberTypeReferences(((UserUnionType)base).getMemberTypeReferences());
                    union.setDerivationMethod(getDerivationMethod());

                    union.setNameCode(getNameCode());
                    union.setFacetList(getFacetList());
                    union.convertFacetValues();
                    union.setFinalProhibitions(finalProhibitions);

                    union.setSystemId(getSystemId());
                    union.setLineNumber(getLineNumber());
                    union.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());

                    simpleType = union;
                } 

            }
            // Reached for an ordinary restriction, and also when the base is null or not a simple
            // type.
            if (simpleType == null) {
                UserAtomicType atomic = new UserAtomicType(getConfiguration());
                atomic.setBaseTypeReference(getBaseTypeReference());
                atomic.setDerivationMethod(getDerivationMethod());

                atomic.setNameCode(getNameCode());
                atomic.setFacetList(getFacetList());
                atomic.convertFacetValues();
                atomic.setFinalProhibitions(finalProhibitions);

                atomic.setSystemId(getSystemId());
                atomic.setLineNumber(getLineNumber());
                atomic.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());

                simpleType = atomic;
            }


        }
        // Enumeration facets are merged only after the compiled type exists. A failure there shows
        // up as validation status 4 on the compiled type and fails the fixup.
        simpleType.mergeEnumerationFacets(compiler);
        if (simpleType.getValidationStatus() == 4) {
            setFixupStatus(4);
                    return false;
        }

        setFixupStatus(3);
        // An anonymous type has no name under which the schema can find it, so it is registered
        // with the super schema instead.
        if (getName()==null) {
            getConfiguration().getSuperSchema().addAnonymousType(simpleType);
        }
        return true;

    }

    /**
     * Check that the facets present are valid for a list type
     * @param compiler the schema compilation episode
     * @throws SchemaException if a problem is found in the facets
     */

    private boolean checkFacetsForListType(SchemaCompiler compiler) throws SchemaException {
        List facets = getFacetList();
        for (int i=0; i<facets.size(); i++) {
            Facet f = (Facet)facets.get(i);
            String name = f.getName();
            // Only the first disallowed facet is reported. Bound and digit facets are rejected,
            // and any other facet is left to the compiled list type.
            if (name.equals("maxExclusive") || name.equals("maxInclusive") ||
                    name.equals("minExclusive") || name.equals("minInclusive") ||
                    name.equals("totalDigits") || name.equals("fractionDigits")) {
                compiler.error("The " + name + " facet is not allowed on the list type " + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Check that the facets present are valid for a union type
     * @param compiler the schema compilation episode
     * @throws SchemaException if a problem is found in the facets
     */

    private boolean checkFacetsForUnionType(SchemaCompiler compiler) throws SchemaException {
        List facets = getFacetList();
        for (int i=0; i<facets.size(); i++) {
            Facet f = (Facet)facets.get(i);
            String name = f.getName();
            // Only pattern and enumeration are accepted on a union; the first other facet is
            // reported.
            if (!(name.equals("pattern") || name.equals("enumeration"))) {
                compiler.error("The " + name + " facet is not allowed on the union type " + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Check that all the facets present for a restricted type are valid
     * @throws SchemaException if any of the facets are invalid
     * @throws net.sf.saxon.type.ValidationException if the facet can only be evaluated at run-time
     */

    private void checkFacetsForRestrictedType(SimpleType base) throws SchemaException, ValidationException {
        List facets = getFacetList();
        for (int i=0; i<facets.size(); i++) {
            Facet f = (Facet)facets.get(i);
            // Each facet checks itself against the base type; the first exception stops the loop
            // and leaves later facets unchecked.
            f.checkFacetRestriction(this, base);
        }
    }


    /**
     * Validate the simple type definition.
     * When this method succeeds, the type is ready for use in all
     * respects.
     * @param compiler the schema compilation episode
     * @throws SchemaException if validation fails
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException
    {
        // A definition whose fixup did not produce a compiled type always fails validation.
        if (simpleType!=null) {
            return simpleType.validate(compiler);
        } else {
            return false;
        }
    }

    
    /**
     * Not available for a simple type definition, which is used only at schema compile time.
     * @param value          the string value (before whitespace normalization)
     * @param resolver a NamespaceResolver to resolve any QNames
     * @param checker handles built-in types
     * @return never returns normally
     * @throws ValidationException  if the value is not valid against this SimpleType
     * @throws UnsupportedOperationException always
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker checker) throws ValidationException
    {
        throw new UnsupportedOperationException("Can't use a SimpleTypeDefinition at run-time");
    }


    /**
     * Check whether this type is a built-in type or a user-defined type
     *
     * @return true if this is a built-in type
     */

    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Determine whether the type is namespace-sensitive, that is,
     * whether it allows QNames as one of the permitted values
     *
     * @throws UnsupportedOperationException always
     */

    public boolean isNamespaceSensitive() {
        throw new UnsupportedOperationException("Can't use a SimpleTypeDefinition at run-time");
    }


    /**
     * Validate a string against this type.
     * @param value the string to be validated
     * @param nsResolver a NamespaceResolver to resolve any QNames, for use if the type is namespaceSensitive
     * @param checker handles built-in type checking for the supported primitive types
     * @return the result of validating against the compiled type, or a ValidationFailure
     * if the simple type definition is invalid
     * @throws UnsupportedOperationException if the type has not been compiled
     */

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker checker) {
        // The compiled type takes precedence; only without one does the invalid status give a
        // failure, and otherwise the call throws.
        if (simpleType!=null) {
            return simpleType.validateContent(value, nsResolver, checker);
        } if (getValidationStatus()==4) {
            return new ValidationFailure("Cannot validate value, because simple type definition is invalid");
        } else {
            throw new UnsupportedOperationException("Can't use a SimpleTypeDefinition at run-time");
        }
    }




    /**
     * Not supported: a simple type definition must be resolved before serialization
     * @param serializer the schema model serializer
     */

    public void serialize(SchemaModelSerializer serializer) {
        // Only compiled types are serialized; a definition left unresolved is an error at this
        // point.
        throw new UnsupportedOperationException("SimpleTypeDefinition should have been resolved by now");
    }

    protected void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        throw new UnsupportedOperationException("SimpleTypeDefinition should have been resolved by now");
    }
}
