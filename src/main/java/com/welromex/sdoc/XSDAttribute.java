/*
 * Turns an xs:attribute element into schema components. prepareAttributes reads its attributes and
 * creates an AttributeDecl whenever @name is present and an AttributeUse for local declarations
 * and references; it then applies form, default, fixed, type, use and, where needed, a namespace
 * resolver. validate links the declaration to the nearest XSDComplexType ancestor and checks the
 * children. postValidate runs once forward references are resolved and points the declaration's
 * type at an inline simpleType child. validate reads the typeSpecified and isReference flags that
 * prepareAttributes sets, so prepareAttributes must run first.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.UntypedAtomicValue;

/**
* Handler for XML Schema attribute elements in a schema document.
* Also used to represent an attribute declaration in a
* redefine element. In the case of a top-level declaration, creates an
* AttributeDecl object. In the case of a local declaration, 
* it creates an AttributeUse object.
 * 
* <br/>XML Schema Component: Attribute Declaration or Attribute Use
 */

public class XSDAttribute extends SchemaElement {

	private AttributeDecl attributeDecl = null;
    /**
     * Set for local named declarations and for references; stays null at top level.
     */
    private AttributeUse attributeUse = null;
	
	/**
	 * Track which children validate has already seen, so it can report duplicates and ordering
	 * errors.
	 */
	private boolean foundAnnotation = false;
    private boolean foundSimpleType = false;
    private boolean typeSpecified = false;
	private boolean isReference = false;
   
    /**
    * Constructor
    */
    public XSDAttribute () {
    }

    public void prepareAttributes() throws SchemaException {

    	AttributeCollection atts = getAttributeList();
        // A top-level declaration may not carry form, ref or use.
        if (isTopLevel()) {	       
		    String[] allowed = new String[]{"default", "fixed", "id", "name", "type"};
		    allowAttributes(atts, allowed);
		    requireAttribute(atts, "name");
		    
        } else {
            String[] allowed = new String[]{"default", "fixed", "form", "id", "name", "ref", "type", "use"};
		    allowAttributes(atts, allowed);
        }
        
		isReference = (atts.getValue("", "ref") != null);
		
		// establish the form of the attribute name, either qualified or unqualified
		
		String form = atts.getValue("", "form");
		if (form != null) {
			if (isReference) {
				// The conflict is reported, but processing continues with the given form.
				mutuallyExclusiveAttributes("form", "ref");
			}
			if (!(form.equals("qualified") || form.equals("unqualified"))) {
				invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
				// After an invalid value, qualified is used so that the name can still be resolved
				// below.
				form = "qualified";
			}
		} else if (isTopLevel()) {
			form = "qualified";
		} else {
			// A local declaration without @form uses the schema document's attributeFormDefault,
			// or unqualified when that is absent.
			form = getXSDSchema().getAttributeFormDefault();
			if (form == null) {
				form = "unqualified";
			}
		}

        // Process the name attribute (qualified for a top-level attribute declaration, otherwise
        // depending on the value of the form attribute or of attributeFormDefault)

        String attValue = atts.getValue("", "name");
        if (attValue != null) {
        	// An AttributeDecl is created even for a local declaration; the isTopLevel flag tells
        	// the two kinds apart.
        	attributeDecl = new AttributeDecl((SchemaAwareConfiguration)getConfiguration(), isTopLevel());
            attributeDecl.setLocator(this);
            if (attValue.equals("xmlns")) {
                error("The attribute name 'xmlns' is reserved");
            }        	
            // When both name and ref are present, the error is reported and the declaration gets
            // no name code here.
            if (atts.getValue("", "ref") != null) {
                mutuallyExclusiveAttributes("name", "ref");
            } else {
                int nc;
                try {
                	if (form.equals("qualified")) {
                        if (getXSDSchema().getTargetNamespace().equals("http://www.w3.org/2001/XMLSchema-instance")) {
                            error("Attributes cannot be declared in the 'xsi:' namespace");
                        }
                		nc = getNameCode(attValue, REQUIRE_TARGET_NS);
                	} else {
                		nc = getNameCode(attValue, REQUIRE_NULL_NS);
                	}
                } catch (SchemaException err) {
                    error(err.getMessage());
                    // A fallback name code lets the declaration carry on after the error.
                    nc = 574;
                }
                attributeDecl.setNameCode(nc);
            }
            // A local declaration is wrapped in a use that shares its name code and targets the
            // declaration.
            if (!isTopLevel()) {
                attributeUse = new AttributeUse((SchemaAwareConfiguration)getConfiguration());
                attributeUse.setNameCode(attributeDecl.getNameCode());
                attributeUse.setTarget(attributeDecl);                	
                attributeUse.setLocator(this);
            }
        }

        attValue = atts.getValue("", "ref");
        if (attValue != null) {
            // This replaces any use created from @name above.
            attributeUse = new AttributeUse((SchemaAwareConfiguration)getConfiguration());
            attributeUse.setLocator(this);
            // The value stays -1 when the ref name cannot be resolved.
            int nc = -1;
            try {
                nc = getNameCode(attValue, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
            attributeUse.setNameCode(nc);
        }

        attValue = atts.getValue("", "default");
        if (attValue != null) {
            // @default goes on the use when there is one, so a local declaration keeps it on the
            // use; a top-level declaration keeps it on the declaration.
            if (attributeUse != null) {
                attributeUse.setDefaultValue(attValue);
            }else if (attributeDecl != null) {
                attributeDecl.setDefaultValue(attValue);                	
            }
        }

        processId();

        attValue = atts.getValue("", "fixed");
        if (attValue != null) {
            // The conflict is reported, but fixed is still applied below.
            if (atts.getValue("", "default") != null) {
                mutuallyExclusiveAttributes("fixed", "default");
            }
            // Unlike default, fixed prefers the declaration: a local named declaration stores it
            // on the declaration, and a reference stores it on the use.
            if (attributeDecl != null) {
                attributeDecl.setFixedValue(new UntypedAtomicValue(attValue));
            } else if (attributeUse != null) {
                attributeUse.setFixedValue(new UntypedAtomicValue(attValue));
            }

        }

        attValue = atts.getValue("", "type");
        int typeFingerprint = -1;
        // Without @type the declaration defaults to anySimpleType; an inline simpleType child
        // replaces this later in postValidate.
        if (attValue == null) {
            // no @type attribute implies xs:anySimpleType
            if (attributeDecl != null) {
                attributeDecl.setSimpleType(AnySimpleType.getInstance());
            }
        } else {
        	typeSpecified = true;
            if (isReference) {
                mutuallyExclusiveAttributes("type", "ref");
                // Returning early here, or after an unresolved type name, skips the use and
                // namespace-resolver steps.
                return;
            }
            try {
            	typeFingerprint = getFingerprint(attValue, USE_DEFAULT_NS);
            } catch (SchemaException err) {
            	error (err.getMessage());
            	return;
            }
            // some built-in types get a warning, one is rejected as an attribute type
            if (typeFingerprint == 634 ||
            		typeFingerprint == 633) {
            	warning("Type " + attValue + " is recognized by Saxon but is not interoperable");
            } else if (typeFingerprint == 632) {
            	error("Type " + attValue + " cannot be used as an attribute type");
            }
            if (attributeDecl != null) {
                attributeDecl.setTypeReference(
                        new TypeReference(typeFingerprint, getSchema().getConfiguration(), this));
            }
        }

        attValue = atts.getValue("", "use");
        if (attValue != null) {
            boolean hasDefault = ((atts.getValue("", "default")) != null);
            // With @default present, any use other than optional is reported and then treated as
            // optional.
            if (hasDefault && !attValue.equals("optional")) {
                error("When @default is present, the @use attribute must have the value \"optional\"");
                attValue = "optional";
            }
            short useFlag;
            if (attValue.equals("required")) {
                useFlag = AttributeUse.REQUIRED;
            } else if (attValue.equals("optional")) {
                useFlag = AttributeUse.OPTIONAL;
            } else if (attValue.equals("prohibited")) {
                useFlag = AttributeUse.PROHIBITED;
            } else {
                invalidAttributeValue("use", attValue, "Must be required|optional|prohibited");
                useFlag = AttributeUse.OPTIONAL;
            }
            // The flag is stored only when a use exists; a top-level declaration may not carry
            // @use anyway.
            if (attributeUse != null) {
                attributeUse.setUse(useFlag);
            }
        }

        // create a NamespaceResolver for use in resolving values of the @fixed or @default
        // attributes
        if (atts.getValue("", "fixed") != null || atts.getValue("", "default") != null) {
            boolean needResolver = true;
            // The resolver is skipped only when @type names a type with a fingerprint below 1024
            // that BuiltInType maps to a simple type that is not namespace-sensitive. For example,
            // xs:QName is namespace-sensitive, so it keeps the resolver; inline or user-defined
            // types always get one.
            if (typeSpecified && typeFingerprint < 1024) {
                SchemaType type = BuiltInType.getSchemaType(typeFingerprint);
                if (type instanceof SimpleType) {
                    if (!((SimpleType)type).isNamespaceSensitive()) {
                        needResolver = false;
                    }
                }
            }
            if (needResolver) {
                if (attributeDecl != null) {
                    attributeDecl.setNamespaceResolver(new InscopeNamespaceResolver(this));
                }
                if (attributeUse != null) {
                    attributeUse.setNamespaceResolver(new InscopeNamespaceResolver(this));
                }
            }
        }

    }

    /**
    * Get the constructed AttributeDecl object
    * @return The AttributeDecl or null if this element represents an attribute reference
    */

    public AttributeDecl getAttributeDeclaration () {
		return attributeDecl;
    }
    
    /**
     * Get the constructed AttributeUse object
     * @return The AttributeUse or null if this element is a top-level attribute declaration
     */
     
     public AttributeUse getAttributeUse() {
         return attributeUse;
     }
     

    /**
    * Additional validation
    */

    public void validate(SchemaCompiler compiler) throws SchemaException {

        if (attributeDecl != null) {
            // Walks up the ancestors and stops at the first XSDComplexType; if there is none, no
            // containing type is set.
            AxisIterator ancIter = iterateAxis(Axis.ANCESTOR);
            NodeInfo anc;
            while (true) {
                anc = (NodeInfo)ancIter.next();
                if (anc == null) {
                    break;
                } else if (anc instanceof XSDComplexType) {
                    attributeDecl.setContainingComplexType(((XSDComplexType)anc).getComplexType());
                    break;
                }
            }
        }
   
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                return;
            }
            // Children are classified by fingerprint. The first branch enforces at most one
            // annotation, placed before any simpleType. The second allows one simpleType, and only
            // when neither @type nor @ref is given. Anything else is illegal.
            int fp = child.getFingerprint();
            if (fp == 583) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (foundSimpleType) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if (fp == 625) {
                if (typeSpecified) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "type");
                }
                if (isReference) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                }
                if (foundSimpleType) {
                    duplicateElement("simpleType");
                }
                foundSimpleType = true;
            } else {
                illegalElement(child);
            }
        }
    }

    /**
     * Second-phase validation. At this stage, any forward references in the schema
     * document have been resolved, so it's safe to perform a validation that depends on these.
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // This runs after forward references are resolved, so the inline type's definition and
        // fingerprint are available. It only affects declarations; references ignore any
        // simpleType child.
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                return;
            }
            int fp = child.getFingerprint();
            if (fp == 625) {
                if (attributeDecl != null) {
                    SimpleTypeDefinition simpleTypeDef = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(simpleTypeDef.getFingerprint(),
                            getSchema().getConfiguration(),
                            this);
                    attributeDecl.setTypeReference(ref);
                    // Records the declaration's fingerprint on the inline type definition as its
                    // containing declaration.
                    simpleTypeDef.setContainingDeclaration(attributeDecl.getFingerprint(), false);
                }
            }
        }
    }

}
