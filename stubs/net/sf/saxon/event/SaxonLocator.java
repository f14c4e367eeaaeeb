package net.sf.saxon.event;

import javax.xml.transform.SourceLocator;

import org.xml.sax.Locator;

/**
 * Stand-in for the engine interface net.sf.saxon.event.SaxonLocator: a location that is both a SAX Locator and a
 * JAXP SourceLocator.
 */
public interface SaxonLocator extends Locator, SourceLocator {
}
