package net.sf.saxon.instruct;

import net.sf.saxon.om.StructuredQName;

/**
 * Stand-in for the engine class net.sf.saxon.instruct.Template: an XSLT template. Nothing in the project names a
 * template, so the stand-in keeps no name.
 */
public class Template {

    /** @return null: the template has no name */
    public StructuredQName getTemplateName() {
        return null;
    }
}
