package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Err;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SubstitutionGroupTest;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

public class ElementDecl extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent, SchemaDeclaration,
                Term {

    /**
     * The target namespace of this element
     */

    private String targetNamespace;

    /**
     * <p> Is it an abstract element?
     */

    private boolean isAbstract = false;

    /**
     * <p> Name Code of this element declaration.
     */

    private int nameCode = -1;

    /**
     * <p>A ComponentReference to the element declaration at the
     * head of this substitution group
     */

    private SimpleComponentReference substitutionGroupOwner = null;

    /**
     * <p>A set of ElementDecl objects representing the members of
     * this substitution group.
     */

    private Set substitutionGroupMembers = new HashSet(10);

    /**
     * The NameSpace resolver used for preparing fixed or default elements with
     * QNames.
     */

    private NamespaceResolver namespaceResolver;

    /**
     * <p> All xs:<em>element</em> declarations also have a (possibly anonymous) type.
     */

    private TypeReference typeReference = null;

    /**
     * The blocked derivation methods and substitution, as a bit mask
     */

    private int block = 0;

    /**
     * <p> Give a way to know if the Element is nillable or not
     */

    private boolean nillable = false;

    /**
     * <p> The default value the element has.
     */

    private String defaultValue = null;

    /**
     * <p> The fixed value the element has.
     */

    private Value fixed = null;

    /**
     * <p> Is this a global element
     */

    private boolean global;

    private int finalProhibitions = 0;

    /**
     * <p> Relationship with containing complex type
     */

    private UserComplexType containingComplexType = null;

    private HashSet complexTypesUsingThisElement = new HashSet(20);

    /**
     * <p> A list of identity constraints
     */

    private List constraints = null;

    public ElementDecl(SchemaAwareConfiguration config, String targetNamespace,
            boolean global, SourceLocator locator) {
        setLocator(locator);
        this.targetNamespace = targetNamespace;
        this.global = global;
        setConfiguration(config);
        // The list is created here, so getIdentityConstraints never sees a null list.
        constraints = new ArrayList(3);
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    public void addIdentityConstraint(IdentityConstraint constraint) {
        // A null constraint is ignored rather than stored.
        if (constraint == null) {
            return;
        }
        constraints.add(constraint);
    }

    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    public int getBlock() {
        return block;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public int getSubstitutionGroupExclusions() {
        return finalProhibitions;
    }

    /**
     * True only when none of the given derivation bits is in the final prohibitions. For example,
     * prohibitions 2 with derivation 1 gives true.
     */
    public boolean allowsDerivation(int derivation) {
        return (finalProhibitions & derivation) == 0;
    }

    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    public Value getFixedValue() {
        return fixed;
    }

    /**
     * Return the list of identity constraints, as an iterator
     */

    public Iterator getIdentityConstraints() {
        return constraints.iterator();
    }

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    public String getName() {
        // Returns null until setNameCode is called. getDisplayName makes no such check.
        if (nameCode == -1)
            return null;
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public String getNamespaceURI() {
        return targetNamespace;
    }

    /**
     * Returns -1 when no type reference is set. addSubstitutionGroupMember uses that to skip its
     * derivation checks.
     */
    public int getTypeFingerprint() {
        if (typeReference != null) {
            return typeReference.getFingerprint();
        } else {
            return -1;
        }
    }

    public SchemaType getType() throws UnresolvedReferenceException {
        // An element with no type reference is typed as xs:anyType.
        if (typeReference == null) {
            return AnyType.getInstance();
        }
        // The unwrapped simple type replaces the definition as the reference target, so later
        // calls return it directly.
        SchemaType schemaType = (SchemaType)typeReference.getTarget();
        if (schemaType instanceof SimpleTypeDefinition) {
            schemaType = ((SimpleTypeDefinition)schemaType).getSimpleType();
            typeReference.setTarget(schemaType);
        }
        return schemaType;
    }

    public int getSubstitutionGroupHead() {
        if (substitutionGroupOwner == null) {
            return -1;
        } else {
            return substitutionGroupOwner.getFingerprint();
        }
    }

    /**
     * <p> Return the reference to the head of this element's substitution group,
     * or null if there is none.
     */

    public ComponentReference getSubstitutionGroupOwnerReference() {
        return substitutionGroupOwner;
    }

    public ElementDecl getSubstitutionGroupOwner()
            throws UnresolvedReferenceException {
        if (substitutionGroupOwner != null) {
            return (ElementDecl)substitutionGroupOwner.getTarget();
        } else {
            return null;
        }
    }

    public Set getSubstitutionGroupMembers() {
        return substitutionGroupMembers;
    }

    /**
     * Add another member to the substitution group of this element. If the membership
     * is not allowed, a warning is issued and the member is not added. When a member
     * other than the element itself is added, the complex types that use this element
     * are recompiled.
     *
     * @param member   the member element (of the substitution group owner) that
     *                 we are adding to the group.
     * @param compiler the schema compiler, used to report warnings and to recompile
     *                 the affected complex types.
     * @return true if the member is (or already was) in the group; false if the addition
     *         was invalid or blocked.
     * @throws SchemaException         if the namespace of this element is sealed
     * @throws ValidationException     if recompiling an affected complex type fails
     */

    public synchronized boolean addSubstitutionGroupMember(ElementDecl member,
            SchemaCompiler compiler) throws SchemaException, ValidationException {
        // A member already in the set returns true at once, with no checks and no recompilation.
        // So a repeated call from fixupSubstitutionGroup does nothing.
        if (!substitutionGroupMembers.contains(member)) {
            SchemaAwareConfiguration config = getConfiguration();
            // Check for substitution preventions

            if (member != this) {
                // Only other elements are checked; adding this element to its own group is always
                // allowed. The check walks both the substitution chain and the type derivation
                // chain.
                String reason = member.isValidlySubstitutable(this, getBlock());
                if (reason != null) {
                    String memberName =
                            compiler.getNamePool().getDisplayName(member.getNameCode());
                    String msg = "Element " + Err.wrap(memberName, Err.ELEMENT) +
                            " cannot participate in substitution group of element " +
                            Err.wrap(getName(), Err.ELEMENT) + ": " + reason;
                    // The parent's head is looked up only to add a hint to the warning. If it
                    // cannot be resolved, the warning goes out without the hint.
                    try {
                        ElementDecl grandFather = getSubstitutionGroupOwner();
                        if (grandFather != null) {
                            if (member.isValidlySubstitutable(grandFather,
                                    grandFather.getBlock()) == null) {
                                msg += ". However, element " +
                                        Err.wrap(memberName, Err.ELEMENT) + " can substitute for element " +
                                        Err.wrap(compiler.getNamePool().getDisplayName(
                                        grandFather.getNameCode()), Err.ELEMENT);
                            }
                        }
                    } catch (UnresolvedReferenceException err) {
                        // no hint about the grandparent can be given
                    }
                    compiler.warning(msg, this);
                    return false;
                }
            }

            // Check for prevention of substitution (bit 0x10)

            if ((block & 0x10) != 0) {
                compiler.warning("Substitution of element " + getName() +
                        " is blocked, so the substitution group membership of element " +
                        member.getName() + " has no effect", this);
                return false;
            }

            // Check for substitutions with excluded type derivation by restriction

            if ((block & 1) != 0) {
                // A member with no declared type reference skips the derivation check here.
                if (member.getTypeFingerprint() != -1) {
                    try {
                        member.getType().checkTypeDerivationIsOK(getType(), block);
                    } catch (SchemaException err) {
                        compiler.warning("Element " + getName() +
                                " blocks substitution using types derived by restriction, so element " +
                                member.getName() + " has not been added to this substitution group", this);
                        return false;
                    }
                }
            }

            // Check for substitutions with excluded type derivation by extension

            if ((block & 2) != 0) {
                if (member.getTypeFingerprint() != -1) {
                    try {
                        member.getType().checkTypeDerivationIsOK(getType(), block);
                    } catch (SchemaException err) {
                        compiler.warning("Element " + getName() +
                                " blocks substitution using types derived by extension, so element " +
                                member.getName() + " has not been added to this substitution group", this);
                        return false;
                    }
                }
            }
            // If we're trying to add an element to a substitution group in a sealed namespace,
            //   then we raise an exception
            if (member != this && config.isSealedNamespace(getTargetNamespace())) {
                String msg = "It is not possible to add to the substitution group of " +
                        "element " + getName() + " in namespace '" + getTargetNamespace() +
                        "', because the schema for that namespace has already been used " +
                        "for validating instance documents," +
                        " or for compiling queries or stylesheets";
                SchemaException err = new SchemaException(msg);
                err.setLocator(member);
                throw err;
            }
            substitutionGroupMembers.add(member);
            // The member is added before the recompilation, so each recompiled type sees the new
            // member. Adding this element itself never triggers recompilation.
            if (member != this) {
                // Complex types that use this element must be recompiled to take
                // account of the new substitution group member
                Iterator affected = complexTypesUsingThisElement.iterator();
                while (affected.hasNext()) {
                    UserComplexType type = (UserComplexType)affected.next();
                    type.recompile(compiler);
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Register a complex type that uses this element, so that it can be recompiled
     * when the substitution group of this element changes.
     * @param type the complex type that uses this element
     */

    public synchronized void registerComplexTypeUsingThisElement(UserComplexType type) {
        // This shares the lock with addSubstitutionGroupMember, so a registration cannot
        // interleave with the loop over complexTypesUsingThisElement.
        complexTypesUsingThisElement.add(type);
    }

    /**
     * <p> Is it an abstract element?
     */

    public boolean isAbstract() {
        return isAbstract;
    }

    /**
     * <p> Can an element be made null?
     */

    public boolean isNillable() {
        return nillable;
    }

    /**
     * <p> Is this a global element?
     */

    public boolean isGlobal() {
        return global;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public void setFinalProhibitions(int finalValue) {
        finalProhibitions = finalValue;

    }

    public void setFixedValue(Value value) {
        fixed = value;
    }

    /**
     * Once loaded from a component model, which holds the fixed value as a string: type it
     */
    public void elaborate() throws SchemaException {
        fixed = UserSimpleType.typedFixedValue(fixed, getType(), getConfiguration());
    }

    /**
     * <p> Set nillable to true or false
     */

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    /**
     * <p> Set the nameCode of the element
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
        // Naming the declaration also makes it a member of its own substitution group. So the
        // group is never empty once a name is set, and a size of 1 means it holds only this
        // element.
        substitutionGroupMembers.add(this);
    }

    public int getFingerprint() {
        // The fingerprint is the low 20 bits of the name code. For example, name code 0x00300123
        // gives fingerprint 0x00123. While the name code is still -1, this returns 0xfffff, not
        // -1.
        return nameCode & NamePool.FP_MASK;
    }

    public int getNameCode() {
        return nameCode;
    }

    /**
     * Only the head's name code is stored here. The reference is resolved later, during fixup and
     * validation.
     */
    public void setSubstitutionGroupHead(int nameCode) {
        substitutionGroupOwner = new SimpleComponentReference(801,
                nameCode, getConfiguration());
        substitutionGroupOwner.setLocator(this); // for diagnostics
    }

    public Iterator iterateSubstitutionGroup() {
        return substitutionGroupMembers.iterator();
    }

    /**
     * <p> Set the reference to the type of this element.
     */

    public void setTypeReference(TypeReference type) {
        typeReference = type;
    }

    /**
     * Build links between a component and other schema components referred to by this
     * component.
     *
     * @param compiler the schema compiler
     * @return true if successful, false if not
     * @throws SchemaException
     * @throws UnresolvedReferenceException
     */

    public boolean fixup(SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        boolean result = true;
        // Status 2 is set before references are followed, so a re-entrant call through a reference
        // cycle skips this block. Such a call still sets the status from result, which is true.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);

            if (substitutionGroupOwner != null) {
                ElementDecl decl = (ElementDecl)PreparedSchema.validateReference(
                        substitutionGroupOwner, compiler);
                if (decl == null) {
                    setFixupStatus(4);
                    return false;
                }
                // The result from the head is overwritten by nothing here, and the type's result
                // is ANDed into it below.
                result = decl.fixup(compiler);
            }

            if (typeReference != null) {
                SchemaType type = (SchemaType)PreparedSchema.validateReference(typeReference, compiler);
                if (type == null) {
                    setFixupStatus(4);
                    return false;
                }
                if (type instanceof UserSchemaComponent) {
                    result &= ((UserSchemaComponent)type).fixup(compiler);
                }
            }
        }
        setFixupStatus(result ? 3 : 4);
        return result;
    }

    public NodeTest makeSchemaNodeTest() {
        Set subsGroup = getSubstitutionGroupMembers();
        int fingerprint = getFingerprint();
        NodeTest nameTest;
        // A group holding only this element needs a plain name test. Otherwise every member's
        // fingerprint, this element's included, goes into the test.
        if (subsGroup.size() == 1) {
            nameTest = new NameTest(Type.ELEMENT, fingerprint,
                    getConfiguration().getNamePool());
        } else {
            IntHashSet subsCodes = new IntHashSet(10);
            Iterator iter = subsGroup.iterator();
            while (iter.hasNext()) {
                ElementDecl decl = (ElementDecl)iter.next();
                subsCodes.add(decl.getFingerprint());
            }
            nameTest = new SubstitutionGroupTest(fingerprint, subsCodes);
        }
        return nameTest;
    }

    /**
     * <p> This method validates the element
     *
     * @param compiler the schema compiler, used to report errors
     */

    public boolean validate(SchemaCompiler compiler)
            throws SchemaException {

        // Statuses 2 and 3 return true and status 4 returns false, without validating again. Setting
        // 2 on entry stops recursion through cyclic type references.
        switch (getValidationStatus()) {
            case 2:
                return true;
            case 3:
                return true;
            case 4:
                return false;
        }
        setValidationStatus(2);

        boolean result = true;
        boolean checkSubstitutionGroup = true;
        if (typeReference != null) {
            typeReference.tryToResolve(compiler);
        } else if (substitutionGroupOwner != null) {

            // without a declared type, the element takes the type of its substitution group head

            ElementDecl head = (ElementDecl)PreparedSchema.validateReference(
                    substitutionGroupOwner, compiler);

            SchemaType headType = head.getType();
            typeReference = new TypeReference(headType.getFingerprint(),
                    getConfiguration(), this);
            typeReference.setTarget(headType);

            // Such an element has its head's own type, so the derivation check against the head
            // further down is skipped.
            checkSubstitutionGroup = false;
        }

        if (typeReference != null) {
            PreparedSchema.validateReference(typeReference, compiler);
            // A type reference that still does not resolve fails validation here, before any
            // type-based checks run.
            if (!typeReference.isResolved()) {
                setValidationStatus(4);
                return false;
            }
        }

        // if no type, assume anyType
        SchemaType type = getType();

        if (type != null) {

            if (type.isComplexType()) {
                if (type instanceof UserComplexType) {
                    result = ((UserComplexType)type).validate(compiler);
                }
            } else if (type.isSimpleType()) {
                // We only need to do constraint checking on user defined
                // simple types

                SimpleType simpleType = (SimpleType)type;
                if (simpleType instanceof UserSimpleType) {
                    result = ((UserSimpleType)simpleType).validate(compiler);
                }

                // The fixed or default check on the built-in base type runs only when the user
                // simple type itself validated.
                if (result) {

                    // Ensure that ID can't take fixed or default values
                    if ((getFixedValue() != null || getDefaultValue() != null) &&
                            simpleType.getBuiltInBaseType().getFingerprint() ==
                            560) {
                        String msg = "An element of type xs:ID must have no " +
                                "fixed or default value";
                        compiler.error(msg, this);
                        result = false;
                    }
                }
            }

            // validateSimpleValue replaces the stored fixed value with its typed form and the
            // default with its whitespace-normalized form. So after validation they no longer hold
            // the lexical text.
            if (getFixedValue() != null) {
                try {
                    result &= validateSimpleValue(type, "fixed", compiler);
                } catch (ValidationException err) {
                    throw new SchemaException(err);
                }
            }

            if (getDefaultValue() != null) {
                try {
                    result &= validateSimpleValue(type, "default", compiler);
                } catch (ValidationException err) {
                    throw new SchemaException(err);
                }
            }

            if (substitutionGroupOwner != null && checkSubstitutionGroup) {
                ElementDecl head = (ElementDecl)PreparedSchema.validateReference(
                        substitutionGroupOwner, compiler);

                SchemaType headType = head.getType();
                try {
                    // The head's final prohibitions, not its block, decide whether this element's
                    // type may derive from the head's type.
                    compiler.getConfiguration().checkTypeDerivationIsOK(
                            type, headType, head.finalProhibitions);
                } catch (SchemaException err) {
                    compiler.error("Invalid substitution group membership. " + err.getMessage(), this);
                    result = false;
                }

            }

            // Identity constraints are checked later by the compiler against the resolved element
            // type. This is queued even when earlier checks failed.
            for (int i = 0; i < constraints.size(); i++) {
                compiler.addPendingTypeCheck((IdentityConstraint)constraints.get(i), type);
            }
        }
        setValidationStatus(result ? 3 : 4);
        return result;
    }

    /**
     * Check whether this element may substitute for another element.
     *
     * @param other the element that this element is required to substitute for
     * @param block the blocked derivation methods and substitution of the other element
     * @return null if allowed, otherwise the reason why not
     */

    private String isValidlySubstitutable(ElementDecl other, int block) {
        if (this == other) {
            return null;
        }
        if ((block & 0x10) != 0) {
            return "substitution has been blocked";
        }
        boolean found = false;
        ElementDecl d = this;
        while (d != null) {
            if (d == other) {
                found = true;
                break;
            }
            d = d.getSubstitutionGroupOwner();
        }
        if (!found) {
            return "element declaration is not a member of the substitution group";
        }
        // Collects the derivation methods used on the path from this element's type up to the
        // other element's type. It also collects the blocks of each base type on that path, on top
        // of the block passed in. For example, with extension then restriction on the path,
        // actualDerivations is 3, and any restriction or extension bit in the blocks rejects the
        // substitution.
        int actualDerivations = 0;
        int prohibitedDerivations = block;
        SchemaType t = getType();
        // The walk stops at anyType if the other type is never met. The bits gathered so far are
        // then still tested.
        while (t != null && t != AnyType.getInstance()) {
            if (t.isSameType(other.getType())) {
                break;
            }
            actualDerivations |= t.getDerivationMethod();
            t = t.getBaseType();
            prohibitedDerivations |= t.getBlock();
        }
        if ((actualDerivations & prohibitedDerivations) != 0) {
            return "required type derivation method (extension or restriction) has been blocked";
        }
        return null;
    }

    /**
     * <p> This method validates fixed and default values
     *
     * @param type the type of the element
     * @param property either "fixed" or "default"
     * @param compiler the schema compiler, used to report errors
     */

    private boolean validateSimpleValue(SchemaType type, String property,
            SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        SimpleType simpleType;
        if (type.isSimpleType()) {
            simpleType = (SimpleType)type;
        } else if (((ComplexType)type).isSimpleContent()) {
            simpleType = ((ComplexType)type).getSimpleContentType();
        } else if (((ComplexType)type).isMixedContent()) {
            if (!((ComplexType)type).isEmptiable()) {
                compiler.error("An element with mixed content may have a " +
                        property + " value only if its type is emptiable", this);
                return false;
            }
            simpleType = BuiltInAtomicType.STRING;
        } else {
            compiler.error("An element with a " + property + " value must " +
                    "have simple or mixed content", this);
            return false;
        }

        String val;
        if (property.equals("fixed")) {
            try {
                val = getFixedValue().getStringValue();
            } catch (XPathException e) {
                throw new IllegalStateException(); // can't happen
            }
        } else {
            val = getDefaultValue();
        }
        try {

            // A simple type definition is validated and unwrapped before use. If it fails, no
            // further error is reported here.
            if (simpleType instanceof SimpleTypeDefinition) {
                // validate the definition and replace it by the simple type it defines
                boolean result = ((SimpleTypeDefinition)simpleType).validate(compiler);
                if (!result) {
                    return false;
                }
                simpleType = ((SimpleTypeDefinition)simpleType).getSimpleType();
            }

            TypeHierarchy th = getConfiguration().getTypeHierarchy();
            String nval = Whitespace.applyWhitespaceNormalization(
                    simpleType.getWhitespaceAction(th), val).toString();

            if (property.equals("fixed")) {

                // The fixed value is checked in its raw lexical form, but its typed value is built
                // from the whitespace-normalized form.
                ValidationFailure err = simpleType.validateContent(
                                            val, namespaceResolver, compiler.getConfiguration().getNameChecker());
                if (err != null) {
                    compiler.error("The fixed value " + Err.wrap(val, Err.VALUE) +
                            " does not not conform to the element's content type: " +
                            err.getMessage(), this);
                    return false;
                }

                SequenceIterator iter = simpleType.getTypedValue(
                        nval, namespaceResolver, compiler.getConfiguration().getNameChecker());
                try {
                    // An atomic type stores a single AtomicValue. Any other simple type stores the
                    // whole sequence of typed items.
                    if (simpleType.isAtomicType()) {
                        setFixedValue((AtomicValue)iter.next());
                    } else {
                        setFixedValue(SequenceExtent.makeSequenceExtent(iter));
                    }
                } catch (XPathException e) {
                    throw new IllegalStateException("Internal error while evaluating fixed value");
                }

            } else {

                ValidationFailure err = simpleType.validateContent(
                                        val, namespaceResolver, compiler.getConfiguration().getNameChecker());
                if (err != null) {
                    compiler.error("The " + Err.wrap(property, Err.ATTRIBUTE) +
                            " value " + Err.wrap(val, Err.VALUE) + " does not not conform to " +
                            "the element's content type: " +
                            err.getMessage(), this);
                    return false;
                }

                // The default is stored after whitespace normalization. For example, " 12 "
                // becomes "12" for a type whose whitespace action collapses it.
                setDefaultValue(nval);
            }
            return true;
        } catch (ValidationException err) {
            compiler.error("The " + Err.wrap(property, Err.ATTRIBUTE) +
                    " value " + Err.wrap(val, Err.VALUE) + " does not not conform to " +
                    "the element's content type", this);
            return false;
        }
    }

    /**
     * <p> This method adds this element to the substitution group of its head
     * and of every element further up the chain of substitution group heads
     *
     * @param compiler the schema compiler
     */

    protected void fixupSubstitutionGroup(SchemaCompiler compiler)
            throws SchemaException, ValidationException {
        if (substitutionGroupOwner != null) {
            ElementDecl head = (ElementDecl)PreparedSchema.validateReference(
                    substitutionGroupOwner, compiler);

            if (head == null) {
                String err = "Element " + Err.wrap(
                        compiler.getNamePool().getDisplayName(
                                substitutionGroupOwner.getFingerprint()), Err.ELEMENT) +
                        " is referenced as head of the substitution group for " +
                        Err.wrap(getDisplayName()) + ", but is not declared in the schema";
                throw new SchemaException(err);
            }
            // The walk goes up the whole chain of heads and adds this element to every one of
            // them, so each head's member set also holds indirect members. Reaching a head with
            // this element's own fingerprint means the chain loops back to it.
            while (head != null) {
                if (head.getFingerprint() == getFingerprint()) {
                    throw new SchemaException("Circularity in substitution group involving element "
                            + Err.wrap(getDisplayName(), Err.ELEMENT));
                }
                // The boolean result is ignored. A refused membership has already been reported as
                // a warning, and the walk still goes on to higher heads.
                head.addSubstitutionGroupMember(this, compiler);
                ComponentReference sref = head.getSubstitutionGroupOwnerReference();
                if (sref == null) {
                    head = null;
                } else {
                    head = (ElementDecl)PreparedSchema.validateReference(sref, compiler);
                }
            }

        }
    }

    /**
     * Check whether two element declarations are the same declaration, which is true if they
     * are the same object, or if they have the same name and the same location
     *
     * @param other the other element declaration
     * @return true if both element declarations represent the same declaration
     */

    public boolean isSameDeclaration(ElementDecl other) {
        // Declarations are also the same when the name and the source position match.
        return this == other ||
                (getFingerprint() == other.getFingerprint() &&
                         getLineNumber() == other.getLineNumber() &&
                 getColumnNumber() == other.getColumnNumber() &&
                        getSystemId().equals(other.getSystemId()));
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("element");
        serializer.emitAttribute("id", id);
        if (getName() != null) {
            serializer.emitAttribute("name", getName());
            // The namespace of the name (empty for an unqualified local element) is written only
            // when it is non-empty.
            String uri = getConfiguration().getNamePool().getURI(getNameCode());
            if (uri.length() > 0) {
                serializer.emitAttribute("targetNamespace", uri);
            }
        }
        serializer.emitAttribute("type", serializer.getTypeLink(getType()));
        serializer.emitAttribute("global", isGlobal() ? "true" : "false");

        if (!isGlobal() && getContainingComplexType() != null) {
            serializer.emitAttribute("containingComplexType", serializer.getId(
                    getContainingComplexType(), false));
        }
        // When both are set, only the fixed value is written.
        if (getFixedValue() != null) {
            serializer.emitAttribute("fixed", getFixedValue().getStringValue());
        } else if (getDefaultValue() != null) {
            serializer.emitAttribute("default", getDefaultValue());
        }

        serializer.emitAttribute("nillable", isNillable() ? "true" : "false");

        if (finalProhibitions != 0) {
            String ex = "";
            if ((finalProhibitions & 2) != 0) {
                ex = "extension";
            }
            if ((finalProhibitions & 1) != 0) {
                ex += (ex.length() == 0 ? "" : " ") + "restriction";
            }
            serializer.emitAttribute("final", ex);
        }

        // The tokens appear in a fixed order. For example, block 0x13 is written as "extension
        // restriction substitution".
        if (block != 0) {
            String dis = "";
            if ((block & 2) != 0) {
                dis = "extension";
            }
            if ((block & 1) != 0) {
                dis += (dis.length() == 0 ? "" : " ") + "restriction";
            }
            if ((block & 0x10) != 0) {
                dis += (dis.length() == 0 ? "" : " ") + "substitution";
            }
            serializer.emitAttribute("block", dis);
        }

        serializer.emitAttribute("abstract", isAbstract ? "true" : "false");

        if (substitutionGroupOwner != null) {
            serializer.startElement("substitutionGroupAffiliation");
            serializer.emitAttribute("ref", serializer.getId(
                    getSubstitutionGroupOwner(), false));
            serializer.endElement();
        }

        Iterator idConstraints = getIdentityConstraints();
        while (idConstraints.hasNext()) {
            IdentityConstraint c = (IdentityConstraint)idConstraints.next();
            c.serialize(serializer);
        }
        serializer.endElement();
    }
}
