package net.sf.saxon.query;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import net.sf.saxon.Configuration;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.query.StaticQueryContext: compiles a query. The stand-in accepts a
 * query that is only a body written in the XPath subset the expression parser knows; a prolog is refused.
 */
public class StaticQueryContext {

    private final XPathEvaluator evaluator;

    public StaticQueryContext(Configuration config) {
        evaluator = new XPathEvaluator(config);
    }

    public void setBaseURI(String baseURI) {
        evaluator.getStaticContext().setBaseURI(baseURI);
    }

    public XQueryExpression compileQuery(Reader source) throws XPathException, IOException {
        StringWriter sw = new StringWriter();
        char[] buffer = new char[4096];
        for (int n = source.read(buffer); n >= 0; n = source.read(buffer)) {
            sw.write(buffer, 0, n);
        }
        return compileQuery(sw.toString());
    }

    public XQueryExpression compileQuery(String query) throws XPathException {
        String body = query.replaceAll("\\(:(?s:.*?):\\)", " ").trim();
        // A prolog is refused with XPST0003 in this stub, unlike Saxon, which compiles a query's
        // version declaration, declarations and imports.
        if (body.matches("(?s)(xquery\\s+version|declare\\s|import\\s|module\\s).*")) {
            throw new XPathException("A query prolog (version, declarations, imports) is not supported: the query must"
                    + " be a single expression", "XPST0003", null);
        }
        return new XQueryExpression(evaluator.createExpression(query).getInternalExpression());
    }
}
