package net.sf.saxon.type;

import javax.xml.transform.Source;

import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine interface net.sf.saxon.type.SchemaURIResolver: finds schema documents for a target
 * namespace and location hints.
 */
public interface SchemaURIResolver {

    Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException;
}
