package net.sf.saxon.instruct;

import net.sf.saxon.om.StructuredQName;

/**
 * Stand-in for the engine class net.sf.saxon.instruct.Template: an XSLT template (only its name is kept; null if
 * it has none).
 */
public class Template {

    private StructuredQName templateName;

    public void setTemplateName(StructuredQName name) {
        templateName = name;
    }

    public StructuredQName getTemplateName() {
        return templateName;
    }
}
