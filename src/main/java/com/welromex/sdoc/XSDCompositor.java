/*
 * Turns an xs:all, xs:choice or xs:sequence element into a ModelGroup wrapped in a
 * ModelGroupParticle that carries its occurrence bounds. prepareAttributes chooses the kind of
 * group from the element's own fingerprint and checks minOccurs and maxOccurs. validate checks
 * which children may appear. postValidate adds the particle of each child to the group in document
 * order. Nested compositors are linked through getModelGroupParticle, so a parent's postValidate
 * reads particles that its children built in their own prepareAttributes.
 */
package com.welromex.sdoc;

import com.welromex.schema.AllModelGroup;
import com.welromex.schema.ChoiceModelGroup;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SequenceModelGroup;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

public class XSDCompositor extends SchemaElement {

    /**
     * Both fields stay null when the element is not one of the three compositors, because
     * prepareAttributes returns early in that case.
     */
    private ModelGroup modelGroup = null;
    private ModelGroupParticle particle = null;

    public XSDCompositor() {
    }

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "maxOccurs", "minOccurs"};
        allowAttributes(atts, allowed);

        int fp = getFingerprint();
        switch(fp) {
           case 582:    // xs:all
                modelGroup = new AllModelGroup();
                break;
           case 589:    // xs:choice
                modelGroup = new ChoiceModelGroup();
                break;
           case 623:    // xs:sequence
                modelGroup = new SequenceModelGroup();
                break;
           default:
              // Returns before any occurrence checks, since there is no particle to hold the
              // values.
              error("Invalid compositor element name: " + Err.wrap(getLocalPart(), Err.ELEMENT));
              return;
        }
        modelGroup.setLocator(this);
        particle = new ModelGroupParticle(getSchema().getConfiguration(), this);
        particle.setTarget(modelGroup);

        // Occurrence attributes are restricted when this compositor sits directly inside an
        // xs:group element.
        NodeInfo parent = getParent();

        // 600 is xs:group
        String attValue = atts.getValue("", "maxOccurs");
        // These errors do not stop processing: the value is still parsed and stored on the
        // particle.
        if (attValue != null) {
            if (parent.getFingerprint() == 600) {
               if (modelGroup instanceof AllModelGroup)  {
                   error("Cannot specify 'maxOccurs' on an 'all' compositor within a group");
               }

               if (modelGroup instanceof ChoiceModelGroup) {
                   error("Cannot specify 'maxOccurs' on a 'choice' compositor within a group");
               }
            }
            particle.setMaxOccurs(processMaxOccurs(attValue));
        }

        attValue = atts.getValue("", "minOccurs");
        if (attValue != null) {
            if (parent.getFingerprint() == 600) {
               if (modelGroup instanceof AllModelGroup) {
                   error("Cannot specify 'minOccurs' on an 'all' compositor within a group");
               }

               if (modelGroup instanceof ChoiceModelGroup) {
                   error("Cannot specify 'minOccurs' on a 'choice' compositor within a group");
               }
            }

            particle.setMinOccurs(processMinOccurs(attValue));
        }

        // -1 means unbounded
        int maxOccurs = particle.getMaxOccurs();
        // For example, minOccurs 3 with maxOccurs 2 is an error, while with maxOccurs unbounded
        // the comparison is skipped; attributes left unset keep the particle's own values.
        if (maxOccurs != Particle.UNBOUNDED && particle.getMinOccurs() > maxOccurs) {
            error("maxOccurs must not be less than minOccurs");
        }

        // An all group must have maxOccurs 1 and minOccurs 0 or 1; an unbounded maxOccurs is
        // reported as the text unbounded rather than as its internal value.
        if (modelGroup instanceof AllModelGroup) {
            int max = particle.getMaxOccurs();
            if (max != 1) {
                 invalidAttributeValue("maxOccurs",
                    max == Particle.UNBOUNDED
                            ? "unbounded"
                            : max + "", "Must be 1");
                // Returning here also skips processId for an invalid all group.
                return;
            }
            if (particle.getMinOccurs() > 1) {
                invalidAttributeValue("minOccurs",
                        particle.getMinOccurs() + "", "Must be 0 or 1");
                return;
            }
        }

        processId();
    }

    public ModelGroup getModelGroup() {
        return modelGroup;
    }

    public ModelGroupParticle getModelGroupParticle() {
        return particle;
    }

    /**
     * Accepts annotation, any, element, nested choice or sequence, and group; inside all, the any,
     * choice, sequence and group children are rejected, and a nested all falls to the default case
     * and is always rejected.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundElement = false;
        boolean foundCompositor = false;
        boolean foundGroup = false;
        boolean foundAnnotation = false;

        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            switch(child.getFingerprint()) {
                case 583:   // xs:annotation
                    // The flags record whether any non-annotation child came earlier, which
                    // enforces that the annotation comes first and appears once.
                    if (foundElement || foundCompositor || foundGroup) {
                        mustBeFirstElement("annotation");
                    }
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                case 584:   // xs:any
                    if (modelGroup instanceof AllModelGroup) {
                        illegalElement(child);
                    }
                    break;
                case 589:   // xs:choice
                case 623:   // xs:sequence
                    if (modelGroup instanceof AllModelGroup) {
                        illegalElement(child);
                    }
                    foundCompositor = true;
                    break;
                case 595:   // xs:element
                    foundElement = true;
                    break;
                case 600:   // xs:group
                    if (modelGroup instanceof AllModelGroup) {
                        illegalElement(child);
                    }
                    foundGroup = true;
                    break;
                default:
                    illegalElement(child);
                    break;
            }
        }
    }

    /**
     * Builds the group's particle list in document order; annotation children match no case and
     * are skipped.
     */
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            switch (child.getFingerprint()){
                case 582:   // xs:all
                case 589:   // xs:choice
                case 623:   // xs:sequence
                    ModelGroupParticle p = ((XSDCompositor)child).getModelGroupParticle();
                    this.modelGroup.addParticle(p);
                    break;

                case 584:   // xs:any
                    ElementWildcard wildcard = ((XSDAny)child).getWildcard();
                    this.modelGroup.addParticle(wildcard);
                    break;

                case 595:   // xs:element
                    ElementParticle element = ((XSDElement)child).getElementParticle();
                    // Inside all, the element's bounds are checked here, where its particle is
                    // read; for example, maxOccurs 2 or unbounded is reported, but the element is
                    // still added to the group.
                    if (this.modelGroup instanceof AllModelGroup) {
                        if (element.getMinOccurs() > 1) {
                            error("Within <xs:all>, an <xs:element> must have @minOccurs equal to 0 or 1");
                        }
                        if (element.getMaxOccurs() == Particle.UNBOUNDED || element.getMaxOccurs() > 1) {
                            error("Within <xs:all>, an <xs:element> must have @maxOccurs equal to 0 or 1");
                        }
                    }
                    this.modelGroup.addParticle(element);
                    break;

                case 600:   // xs:group
                    ModelGroupParticle groupReference = ((XSDGroup)child).getGroupReference();
                    this.modelGroup.addParticle(groupReference);
                    break;

            }
        }
    }

}
