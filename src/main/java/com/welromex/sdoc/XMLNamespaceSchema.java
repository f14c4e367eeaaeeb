/*
 * Builds and returns a PreparedSchema whose target namespace is the XML namespace, holding four
 * attribute declarations. The xmlLang attribute gets an anonymous union of a type referenced by
 * fingerprint and a named atomic type restricted to length 0. The xmlSpace attribute gets an
 * atomic type limited by enumeration to "default" and "preserve". xmlBase and xmlId use the
 * built-in anyURI and ID types directly.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.EnumerationFacet;
import com.welromex.schema.LengthFacet;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserUnionType;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.type.BuiltInAtomicType;

/**
* Builds the schema for the XML namespace
*/

public class XMLNamespaceSchema {

    /**
     * Set up a PreparedSchema for the XML namespace
     * @return a PreparedSchema representing the types and element/attribute
     * declarations for the XML namespace
     * @param config the configuration
     */

    public static PreparedSchema buildSchema(SchemaAwareConfiguration config) {

        PreparedSchema schema = new PreparedSchema(config);



        schema.setTargetNamespace("http://www.w3.org/XML/1998/namespace");

        List members = new ArrayList(2);
        // Union members are held only as TypeReference objects, which carry a fingerprint and are
        // resolved to their types later.
        members.add(new TypeReference(555, config, null));
        UserAtomicType zls = new UserAtomicType(config);
        zls.setBaseTypeReference(new TypeReference(513, config, null));
        // The name code must be set before the zls fingerprint is read, because the union member
        // reference is built from that fingerprint.
        zls.setNameCode(config.getNamePool().allocate("saxon", "http://saxon.sf.net/", "zero-length-string"));
        // The zls type is registered with the schema so that the member reference, which holds
        // only its fingerprint, has a named type to resolve to.
        schema.addType(zls);
        List facetList = new ArrayList(1);
        LengthFacet lengthFacet = new LengthFacet();
        // A length facet of 0 limits zls to the zero-length string, so the union also accepts an
        // empty value.
        lengthFacet.setIntegerValue(0);
        facetList.add(lengthFacet);
        zls.setFacetList(facetList);
        members.add(new TypeReference(zls.getFingerprint(), config, null));
        UserUnionType u = new UserUnionType(config);
        u.setMemberTypeReferences(members);
        AttributeDecl xmlLang = new AttributeDecl(schema.getConfiguration(), true);
        xmlLang.setNameCode(387);
        xmlLang.setSimpleType(u);
        schema.addAttributeDecl(xmlLang);

        UserAtomicType sp = new UserAtomicType(config);
        sp.setBaseTypeReference(new TypeReference(559, config, null));
        facetList = new ArrayList(1);
        EnumerationFacet defaultFacet = new EnumerationFacet();
        defaultFacet.setValue("default");
        EnumerationFacet preserveFacet = new EnumerationFacet();
        preserveFacet.setValue("preserve");
        facetList.add(defaultFacet);
        facetList.add(preserveFacet);
        sp.setFacetList(facetList);
        // Runs after setFacetList, so both enumeration facets are present when they are merged. No
        // compiler is passed here.
        sp.mergeEnumerationFacets(null);

        AttributeDecl xmlSpace = new AttributeDecl(schema.getConfiguration(), true);
        xmlSpace.setNameCode(386);
        xmlSpace.setSimpleType(sp);
        schema.addAttributeDecl(xmlSpace);

        AttributeDecl xmlBase = new AttributeDecl(schema.getConfiguration(), true);
        xmlBase.setNameCode(385);
        xmlBase.setSimpleType(BuiltInAtomicType.ANY_URI);
        schema.addAttributeDecl(xmlBase);

        AttributeDecl xmlId = new AttributeDecl(schema.getConfiguration(), true);
        xmlId.setNameCode(388);
        xmlId.setSimpleType(BuiltInAtomicType.ID);
        schema.addAttributeDecl(xmlId);

        return schema;

    }

}
