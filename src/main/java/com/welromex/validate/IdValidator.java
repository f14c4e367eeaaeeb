/*
 * Checks xs:ID, xs:IDREF and xs:IDREFS values on attributes and on simple element content while
 * passing every event unchanged to the next receiver. Attribute values are checked as they arrive,
 * and element text is buffered until endElement. Type codes are reduced by classifyType to one of
 * three codes, or a catch-all, by walking base types, with results cached. Seen IDs and pending
 * references are kept across the whole stream, and close reports any reference that never met its
 * ID. A ConstraintChecker must be set before any error can be reported.
 */
package com.welromex.validate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.SaxonLocator;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.number.AbstractNumberer;
import net.sf.saxon.number.Numberer_en;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * This class checks the values of ID and IDREF attributes and
 * elements. It does not implement a full content model or attribute type checking; it only
 * handles values whose types are xs:ID, xs:IDREF and xs:IDREFS.
 */

public class IdValidator extends ProxyReceiver  {

    /**
     * Receives the invalid flag on every reported error, so it must be set before the first error
     * or reportValidationError fails.
     */
    private ConstraintChecker constraintChecker;
    /**
     * Every trimmed ID value seen so far, used to detect duplicates and to resolve references.
     */
    private HashSet idValues = new HashSet(100);
    /**
     * References that have no matching ID yet; an ID seen later removes its entry, so forward
     * references resolve.
     */
    private HashSet unresolvedRefs = new HashSet(100);
    /**
     * Type code of the current element when its content must be checked, otherwise -1; characters
     * tests it with "> 0".
     */
    private int currentElementType = -1;
    private FastStringBuffer buffer = new FastStringBuffer(100);
    /**
     * Maps a type fingerprint to its classified code; -1 is the default that marks a missing
     * entry.
     */
    private IntToIntHashMap typeCache = new IntToIntHashMap(20);
    /**
     * Location of the most recent text node, used to report an error on buffered element content
     * at endElement.
     */
    private long textLocationId = 0;

    public IdValidator() {
        typeCache.setDefaultValue(-1);
    }

    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        // Starting any element resets the buffer and the current type, so only the text of the
        // innermost open element is collected.
        int tc = classifyType(typeCode);
        if (tc == 560 ||
            tc == 561 ||
            tc == 562) {
            currentElementType = tc;
            buffer.setLength(0);
        } else {
            currentElementType = -1;
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Handle a text node
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (currentElementType > 0) {
            buffer.append(chars);
        }
        nextReceiver.characters(chars, locationId, properties);
        textLocationId = locationId;
    }

    /**
     * End of element
     */

    public void endElement() throws XPathException {
        if (currentElementType > 0) {
            // The buffered text is checked against the element's classified code; checkValue
            // classifies it again, which leaves the three codes unchanged.
            checkValue(currentElementType, buffer, textLocationId);
        }
        currentElementType = -1;
        nextReceiver.endElement();
    }

    /**
     * Handle an attribute
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
    throws XPathException {
        checkValue(typeCode, value, locationId);
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /**
     * Determine the canonical type class of a type
     */

    private int classifyType(int fingerprint) {
                switch (fingerprint) {
                    case 560:
                    case 561:
                    case 562:
                        return fingerprint;
                }

                // Fingerprints below 1023 that are not one of the three codes map to 630, so
                // built-in types end the recursion.
                if (fingerprint < 1023) {
                    return 630;
                }

                int value = typeCache.get(fingerprint);

                if (value == -1) {
                    // For a user type, the code is that of its base type, found recursively: a
                    // type 2000 derived from 561 caches 2000 -> 561, so later lookups skip the
                    // schema.
                    SchemaType st = getConfiguration().getSchemaType(fingerprint);
                    // A fingerprint with no schema type falls back to 630 and is cached like any
                    // other result.
                    int fp = (st==null ? 630 :
                            classifyType(st.getBaseType().getFingerprint()));
                    typeCache.put(fingerprint, fp);
                    return fp;
                }
                return value;
    }

    /**
     * Check the value of an attribute or element
     */

    private void checkValue(int typeCode, CharSequence value, long locationId) throws XPathException {
        int code = classifyType(typeCode & NamePool.FP_MASK);
        if (code == 560) {
            // Values are trimmed first, so " a1 " and "a1" count as the same ID.
            String id = Whitespace.trimWhitespace(value).toString();
            if (idValues.contains(id)) {
                ValidationException ve = new ValidationException(
                    "ID value '" + id + "' is not unique");
                int hostLanguage = getPipelineConfiguration().getHostLanguage();
                if (hostLanguage == Configuration.XSLT) {
                    ve.setErrorCode("XTTE1555");
                } else if (hostLanguage == Configuration.XQUERY) {
                    ve.setErrorCode("XQDY0027");
                }
                ve.setConstraintReference(1, "cvc-id", "2");
                // A duplicate is reported to the listener and then thrown anyway, which stops the
                // stream even when the listener returns normally.
                reportValidationError(ve, locationId);
                throw ve;
            }
            idValues.add(id);
            unresolvedRefs.remove(id);

        } else if (code == 561) {
            String id = Whitespace.trimWhitespace(value).toString();
            if (!idValues.contains(id)) {
                unresolvedRefs.add(id);
            }

        } else if (code == 562) {
            String ids = value.toString();
            // Tokens split on space, tab, newline and carriage return, so each token is already
            // trimmed and empty values add nothing.
            StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
            while (tok.hasMoreTokens()) {
                String id = tok.nextToken();
                if (!idValues.contains(id)) {
                    unresolvedRefs.add(id);
                }
            }
        }
    }

    /**
     * Diagnose any unresolved IDREFs at the end of the document
     */

    public void close() throws XPathException {
        if (!unresolvedRefs.isEmpty()) {
            // With 12 unresolved values the message reads "There are twelve IDREF values with no
            // corresponding ID. First ten:" followed by ten indented lines; with one it reads
            // "There is one IDREF value ...:".
            int count = unresolvedRefs.size();
            String howMany;
            String value;
            if (count == 1) {
                howMany = " is one";
                value = "value";
            } else {
                AbstractNumberer num = new Numberer_en();
                howMany = " are " + num.toWords(count, AbstractNumberer.LOWER_CASE);
                value = "values";
            }
            StringBuffer err = new StringBuffer(
                "There" + howMany + " IDREF " + value + " with no corresponding ID");
            if (count > 10) {
                err.append(". First ten:");
            } else {
                err.append(':');
            }
            int i = 0;
            // HashSet order is unspecified, so the ten values listed are not the first ten in
            // document order.
            Iterator iter = unresolvedRefs.iterator();
            while (iter.hasNext()) {
                String id = (String)iter.next();
                err.append("\n    ");
                err.append(id);
                if (++i >= 10) {
                    break;
                }
            }
            ValidationException ve = new ValidationException(err.toString());
            // XSLT gets XTTE1555 and XQuery gets XQDY0027; any other host language gets no
            // error code.
            int hostLanguage = getPipelineConfiguration().getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLanguage == Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            ve.setConstraintReference(1, "cvc-id", "1");
            // Location 0 is passed because the error belongs to the whole document rather than to
            // one node.
            reportValidationError(ve, 0);
            throw ve;
        }
        // The next receiver is closed only when every reference resolved, since the branch above
        // always throws.
        nextReceiver.close();
    }

    /**
     * Report a validation error
     * @param err The validation exception object
     * @param locationId the location of the problem
     * @throws ValidationException if the error listener throws an exception
     */

    protected void reportValidationError(ValidationException err, long locationId)
    throws ValidationException {
        constraintChecker.setInvalid(true);
        PipelineConfiguration pipe = getPipelineConfiguration();
        SaxonLocator locator = ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider());
        err.setSourceLocator(locator);
        // The pipeline's listener is preferred; the configuration's listener is used only when the
        // pipeline has none.
        ErrorListener listener = pipe.getErrorListener();
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            listener.fatalError(err);
            // The error is marked as reported on both paths, so callers that rethrow it do not
            // report it twice.
            err.setHasBeenReported();
        } catch (TransformerException e) {
            err.setHasBeenReported();
            // A listener that rethrows a ValidationException, directly or wrapped, has that
            // exception propagated; any other TransformerException is wrapped in a new
            // ValidationException.
            if (e instanceof ValidationException) {
                throw (ValidationException)e;
            } else if (e.getException() instanceof ValidationException) {
                throw (ValidationException)e.getException();
            } else {
                throw new ValidationException(e);
            }
        }

    }

}
