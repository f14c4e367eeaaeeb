<?xml version="1.0" encoding="UTF-8"?>
<scm:schema xmlns:scm="http://ns.welromex.com/schema-component-model">
   <scm:complexType id="C0" base="#anyType" derivationMethod="restriction" abstract="false" variety="element-only">
      <scm:attributeUse required="true" ref="C1"/>
      <scm:modelGroupParticle minOccurs="1" maxOccurs="1">
         <scm:sequence>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C2"/>
            <scm:elementParticle minOccurs="1" maxOccurs="unbounded" ref="C3"/>
         </scm:sequence>
      </scm:modelGroupParticle>
      <scm:finiteStateMachine initialState="0">
         <scm:state nr="0" final="false">
            <scm:edge term="C2" to="1"/>
         </scm:state>
         <scm:state nr="1" final="false">
            <scm:edge term="C3" to="2"/>
         </scm:state>
         <scm:state nr="2" final="true">
            <scm:edge term="C3" to="3"/>
         </scm:state>
         <scm:state nr="3" final="true">
            <scm:edge term="C3" to="3"/>
         </scm:state>
      </scm:finiteStateMachine>
   </scm:complexType>
   <scm:complexType id="C4" name="Item" base="#anyType" derivationMethod="restriction" abstract="false" variety="element-only">
      <scm:attributeUse required="true" ref="C5"/>
      <scm:modelGroupParticle minOccurs="1" maxOccurs="1">
         <scm:sequence>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C6"/>
            <scm:elementParticle minOccurs="1" maxOccurs="1" ref="C7"/>
         </scm:sequence>
      </scm:modelGroupParticle>
      <scm:finiteStateMachine initialState="0">
         <scm:state nr="0" final="false">
            <scm:edge term="C6" to="1"/>
         </scm:state>
         <scm:state nr="1" final="false">
            <scm:edge term="C7" to="2"/>
         </scm:state>
         <scm:state nr="2" final="true"/>
      </scm:finiteStateMachine>
   </scm:complexType>
   <scm:simpleType id="C8" name="Quantity" base="#positiveInteger" variety="atomic" primitiveType="#integer">
      <scm:maxExclusive value="100"/>
   </scm:simpleType>
   <scm:simpleType id="C9" name="SKU" base="#string" variety="atomic" primitiveType="#string">
      <scm:pattern value="\d{3}-[A-Z]{2}"/>
   </scm:simpleType>
   <scm:simpleType id="C10" name="zero-length-string" targetNamespace="http://saxon.sf.net/" base="#string" variety="atomic" primitiveType="#string">
      <scm:length value="0"/>
   </scm:simpleType>
   <scm:element id="C11" name="purchaseOrder" type="C0" global="true" nillable="false" abstract="false"/>
   <scm:attribute id="C12" name="lang" targetNamespace="http://www.w3.org/XML/1998/namespace" type="C13" global="true"/>
   <scm:attribute id="C14" name="space" targetNamespace="http://www.w3.org/XML/1998/namespace" type="C15" global="true"/>
   <scm:attribute id="C16" name="base" targetNamespace="http://www.w3.org/XML/1998/namespace" type="#anyURI" global="true"/>
   <scm:attribute id="C17" name="id" targetNamespace="http://www.w3.org/XML/1998/namespace" type="#ID" global="true"/>
   <scm:simpleType id="C15" base="#NCName" variety="atomic" primitiveType="#string">
      <scm:enumeration value="default"/>
      <scm:enumeration value="preserve"/>
   </scm:simpleType>
   <scm:attribute id="C1" name="orderDate" type="#date" global="false" containingComplexType="C0"/>
   <scm:element id="C6" name="productName" type="#string" global="false" containingComplexType="C4" nillable="false" abstract="false"/>
   <scm:element id="C2" name="shipTo" type="#string" global="false" containingComplexType="C0" nillable="false" abstract="false"/>
   <scm:attribute id="C5" name="partNum" type="C9" global="false" containingComplexType="C4"/>
   <scm:simpleType id="C13" base="#anySimpleType" variety="union" memberTypes="#language C10"/>
   <scm:element id="C7" name="quantity" type="C8" global="false" containingComplexType="C4" nillable="false" abstract="false"/>
   <scm:element id="C3" name="item" type="C4" global="false" containingComplexType="C0" nillable="false" abstract="false"/>
</scm:schema>
