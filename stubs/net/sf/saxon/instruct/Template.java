package net.sf.saxon.instruct;

import net.sf.saxon.om.StructuredQName;

/**
 * Stand-in for the engine class net.sf.saxon.instruct.Template: an XSLT template, known here by its name.
 */
public class Template {

    private final StructuredQName name;

    /** @param name the template's name; null for a template with a match pattern only */
    public Template(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getTemplateName() {
        return name;
    }
}
