package com.welromex.validate;

import com.welromex.extra.WatchManager;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityField;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.Selection;
import com.welromex.schema.Unique;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SaxonLocator;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * This is an abstract class that represents the data structures and algorithms needed to
 * evaluate a uniqueness constraint; the uniqueness constraint is specified as a selector
 * and a list of fields.
 */
public abstract class SelectorWatch implements Watch {

    PipelineConfiguration pipe;
    IdentityConstraint identityConstraint;
    ConstraintChecker constraintChecker;
    private NamespaceResolver namespaceResolver;
    Selection selection;
    int originDepth;
    int numberOfColumns;
    Value[] currentRow;
    /**
     * Holds outer rows that are suspended while a nested match of the same selector collects its
     * own row. It is created on the first nesting only, and rows are resumed in last-in, first-out
     * order.
     */
    Stack activationStack = null;

    /**
     * The constraint keeps track of all the rows that have been seen in the form of
     * a structure that allows detection of duplicates; it maps a hash key to a list
     * of active value-list entries
     */
    HashMap table;

    /**
     * Create a SelectorWatch for an identity constraint
     */

    public SelectorWatch(ConstraintChecker checker, IdentityConstraint constraint) {
        // Keyed by the hash string built in checkRow. Each value is a list of ValueEntry, because
        // distinct rows can produce the same string.
        table = new HashMap(100);
        identityConstraint = constraint;
        constraintChecker = checker;
        selection = constraint.getSelector().getSelection();
        // Fixes the length of every row array. Fields are assigned to columns in the order
        // iterateFields returns them.
        numberOfColumns = constraint.getFields().size();
    }

    /**
     * Get the IdentityConstraint that this SelectorWatch represents
     */

    public IdentityConstraint getIdentityConstraint() {
        return identityConstraint;
    }

    /**
     * Get the Selection for this SelectorWatch
     */

    public Selection getSelection() {
        return selection;
    }

    /**
     * Store the pipelineConfiguration
     */

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
     * Set the namespace resolver.
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    /**
     * Set the depth of start node
     */

    public void setOriginDepth(int depth) {
        originDepth = depth;
    }

    /**
     * Get the depth of the start node
     */

    public int getOriginDepth() {
        return originDepth;
    }

    /**
     * Start of a new row - allocate a slot in the table for the new row.
     */

    public Receiver activate(int locationId) throws ValidationException {

        // The currentRow value is suspended when processing the selectors of nested constraints

        if (currentRow != null) {
            if (activationStack == null) {
                activationStack = new Stack();
            }
            // Keep the unfinished outer row so deactivate can restore it once this inner row has
            // been checked.
            activationStack.push(currentRow);
        }

        // A fresh array is needed for every row, because checkRow may store this exact array in
        // the table.
        currentRow = new Value[numberOfColumns];

        Iterator fields = identityConstraint.iterateFields();
        int column = 0;
        // Each row gets its own WatchManager over a Sink. The field watches only capture values,
        // and the events themselves are discarded.
        WatchManager fieldHandler = new WatchManager();
        fieldHandler.setUnderlyingReceiver(new Sink());
        fieldHandler.setPipelineConfiguration(constraintChecker.getPipelineConfiguration());
        while (fields.hasNext()) {
            IdentityField field = (IdentityField)fields.next();
            Selection fieldSelection = field.getSelection();
            // The n-th field writes into column n-1 of this row. For example, the third field
            // fills currentRow[2].
            FieldWatch fieldWatch = new FieldWatch(this, fieldSelection, currentRow, column++);
            fieldWatch.setNamespaceResolver(namespaceResolver);
            fieldHandler.addWatch(fieldWatch);
        }
        return fieldHandler;
    }

    /**
     * End of a new row
     */

    public void deactivate(int locationId) throws ValidationException {

        // The row is checked before the outer row is popped back into currentRow. After that, the
        // outer row resumes collecting field values.
        checkRow(currentRow, false, locationId);

        if (activationStack==null || activationStack.isEmpty()) {
            currentRow = null;
        } else {
            currentRow = (Value[])activationStack.pop();
        }
    }

    /**
     * Close the row
     */

    public void close() throws ValidationException {
    }

    /**
     * A FieldWatch triggers a callback when setting the value of a field in a row
     * @param currentRow the row whose value is now known
     * @param column the column number containing the value
     * @param value the field value
     * @param nillableElement true if the field selects an element that has been validated with xsi:nil
     * @param locationId location in the query or stylesheet, for diagnostics
     */

    public void addFieldValue(Value[] currentRow, int column, Value value, boolean nillableElement, long locationId)
    throws ValidationException {
        // A filled slot means the field already matched a node for this row. If the listener
        // recovers, the later value still overwrites the earlier one below.
        if (currentRow[column] != null) {
            ValidationException ve = new ValidationException(
                    "Identity constraint " + Err.wrap(identityConstraint.getName()) +
                    ": the " + identifyField(column) + " selects more than one node");
            int hostLanguage = constraintChecker.getPipelineConfiguration().getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLanguage==Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            ve.setConstraintReference(1, "cvc-identity-constraint", "3");
            reportValidationError(ve, locationId);
        }

        // Only xs:key rejects nillable field elements; unique and keyref constraints accept them.
        if (nillableElement && identityConstraint instanceof Key) {
             ValidationException ve = new ValidationException(
                     "The element declaration of a field in an xs:key constraint must not be nillable");
            int hostLanguage = constraintChecker.getPipelineConfiguration().getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLanguage==Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            ve.setConstraintReference(1, "cvc-identity-constraint", "4.2.3");
            reportValidationError(ve, locationId);
        }

        currentRow[column] = value;
    }

    /**
     * Produce a readable identification of a field
     */

    private String identifyField(int column) {
        // Examples: any column of a one-field constraint is "field". Column 0 of three fields is
        // "first field", column 4 is "5th field", and column 20 is "field 21".
        if (numberOfColumns == 1) {
            return "field";
        } else if (column == 0) {
            return "first field";
        } else if (column == 1) {
            return "second field";
        } else if (column == 2) {
            return "third field";
        } else if (column < 20) {
            return (column+1) + "th field";
        } else {
            return "field " + (column+1);
        }
    }

    /**
     * Check a row when completed or when keyref values are available
     * @param currentRow the row of field values
     * @param isTarget true if this is the target side of a keyref relationship
     * @param locationId identifies the source location of the row for diagnostics
     */

    protected void checkRow(Value[] currentRow, boolean isTarget, int locationId) throws ValidationException {

        // first compute a hash value, ignoring any nulls

        StringBuffer hash = new StringBuffer(100);
        // The hash is the decimal hash codes of the columns, concatenated. Codes 17 and 5 give
        // "175", the same as 1 and 75, so equal keys only narrow the search and full equality is
        // tested below.
        for (int i=0; i<numberOfColumns; i++) {
            if (currentRow[i] == null) {
                // A target row with a missing field is never stored. For source rows, unique skips
                // the row, keyref skips it, and key reports it. If the listener recovers, the key
                // row continues with that column left out of the hash.
                if (isTarget) {
                    return;  // nothing to insert into table
                } else if (identityConstraint instanceof Unique) {
                    return;  // null values ignored when Unique is used
                } else if (identityConstraint instanceof Key) {
                    ValidationException ve = new ValidationException(
                            "The " + identifyField(i) + " in constraint " +
                            Err.wrap(identityConstraint.getName()) + " has no value");
                    int hostLanguage = constraintChecker.getPipelineConfiguration().getHostLanguage();
                    if (hostLanguage == Configuration.XSLT) {
                        ve.setErrorCode("XTTE1555");
                    } else if (hostLanguage==Configuration.XQUERY) {
                        ve.setErrorCode("XQDY0027");
                    }
                    ve.setConstraintReference(1, "cvc-identity-constraint", "4.2.1");
                    reportValidationError(ve, locationId);
                }   else {
                    return; // nulls are OK for key ref
                }

            } else {
                // Hashes the schema-comparable form, the same form the equality test below uses,
                // so rows that compare equal get the same key.
                hash.append(currentRow[i].getSchemaComparable().hashCode());
            }
        }

        // Find an entry in the list that matches the current value

        List existingValues = (List)table.get(hash.toString());

        if (existingValues != null) {

            boolean foundEqual = false;
            Iterator it = existingValues.iterator();
            while (it.hasNext()) {
                ValueEntry entry = (ValueEntry)it.next();
                Value[] values = entry.values;
                boolean equal = true;
                // Values of incomparable types throw ClassCastException and a null column throws
                // NullPointerException. Both are treated as not equal rather than ending the
                // check.
                for (int k=0; k<currentRow.length; k++) {
                    try {
                        if (!currentRow[k].getSchemaComparable().equals(values[k].getSchemaComparable())) {
                            equal = false;
                            break;
                        }
                    } catch (ClassCastException err) {
                        equal = false;
                        break;
                    } catch (NullPointerException err) {
                        equal = false;
                        break;                    }
                }
                if (equal) {
                    foundEqual = true;
                    if (isTarget) {
                        // Layout of flags: bit 0 records that a keyref source row has referenced
                        // this value, and bits 16 and up count target occurrences. For example,
                        // 0x20001 means referenced and seen twice as a target.
                        int count = entry.flags>>16;
                        count++;
                        // Stores the count back and keeps the low 16 bits. For example, 0x10001
                        // becomes 0x20001.
                        entry.flags = (count << 16) | (entry.flags&0xffff);
                        // Reported only when the value is both referenced and present more than
                        // once as a target. Whichever of the two arrives last triggers the report.
                        if (count > 1 && (entry.flags&1) != 0) {
                            ValidationException ve = new ValidationException(
                                    "More than one referenced value found for keyRef " +
                                    Err.wrap(identityConstraint.getName()) + "\n    " + displayRow(currentRow));
                            int hostLanguage = constraintChecker.getPipelineConfiguration().getHostLanguage();
                            if (hostLanguage == Configuration.XSLT) {
                                ve.setErrorCode("XTTE1555");
                            } else if (hostLanguage==Configuration.XQUERY) {
                                ve.setErrorCode("XQDY0027");
                            }
                            ve.setConstraintReference(1, "cvc-identity-constraint", "3");
                            reportValidationError(ve, locationId);
                        }
                    } else if (identityConstraint instanceof KeyRef) {
                        // Marking the value as referenced lets a later second target occurrence be
                        // reported at the count check above.
                        entry.flags |= 1;
                        int count = entry.flags >> 16;
                        if (count > 1) {
                            ValidationException ve = new ValidationException(
                                    "More than one referenced value found for keyRef " +
                                    Err.wrap(identityConstraint.getName()) + "\n    " + displayRow(currentRow));
                            int hostLanguage = constraintChecker.getPipelineConfiguration().getHostLanguage();
                            if (hostLanguage == Configuration.XSLT) {
                                ve.setErrorCode("XTTE1555");
                            } else if (hostLanguage==Configuration.XQUERY) {
                                ve.setErrorCode("XQDY0027");
                            }
                            ve.setConstraintReference(1, "cvc-identity-constraint", "3");
                            reportValidationError(ve, locationId);
                        }
                        // A source row that matches is never stored itself. The first matching
                        // entry settles it.
                        return;
                    } else {
                        // For unique and key constraints, an equal row is a duplicate. foundEqual
                        // then stops the duplicate from being added.
                        ValidationException ve = new ValidationException(
                                "Non-unique value found for constraint " + identityConstraint.getName() +
                                ": " + displayRow(currentRow));
                        int hostLanguage = constraintChecker.getPipelineConfiguration().getHostLanguage();
                        if (hostLanguage == Configuration.XSLT) {
                            ve.setErrorCode("XTTE1555");
                        } else if (hostLanguage==Configuration.XQUERY) {
                            ve.setErrorCode("XQDY0027");
                        }
                        ve.setConstraintReference(1, "cvc-identity-constraint", (identityConstraint instanceof Unique ? "4.1" : "4.2.2"));
                        reportValidationError(ve, locationId);
                    }
                }
            }

            // Distinct values that share a hash string are kept side by side in the same list.
            if (!foundEqual) {
                ValueEntry newEntry = new ValueEntry();
                newEntry.values = currentRow;
                newEntry.flags = (isTarget ? 65536 : 1);  // 1<<16 a target value with one occurrence, 1 bit a source value
                newEntry.locationId = locationId;
                existingValues.add(newEntry);
            }

        } else {
            existingValues = new ArrayList(10);
            ValueEntry entry = new ValueEntry();
            entry.values = currentRow;
            entry.flags = (isTarget ? 65536 : 1);  // 1<<16 means it's a target value, with one occurrence
            entry.locationId = locationId;
            existingValues.add(entry);
            table.put(hash.toString(), existingValues);
        }
    }

    /**
     * Display a row of values for use in error messages
     */

    protected String displayRow(Value[] row) {
        // A single column is shown bare, for example 7. Several columns are shown in parentheses,
        // for example (7, ()) when the second is null.
        if (numberOfColumns == 1) {
            return displayValue(row[0]);
        } else {
            StringBuffer sb = new StringBuffer(100);
            sb.append('(');
            for (int i=0; i<numberOfColumns; i++) {
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(displayValue(row[i]));
            }
            sb.append(')');
            return sb.toString();
        }
    }

    /**
     * Display one field value for use in an error message
     */

    private String displayValue(Value val) {
        if (val==null) {
            return "()";
        } else {
            return val.toString();
        }
    }

    /**
     * This inner class represents a collection of evaluated field values; it
     * is used to detect duplicate occurrences
     */

    static class ValueEntry  {
        Value[] values;
        int flags; // used for bit settings and counts of target items
        int locationId; // where the row was completed, for diagnostics
    }

    /**
     * Report a validation error detected at compile time or during streamed validation. At this
     * stage the error is a fatal error. The ErrorListener can decide whether to recover or not.
     * Note that if the error listener returns without throwing an exception, this function returns
     * normally.
     *
     * @throws ValidationException if the ErrorListener decides not to recover from a static error
     * @param err a description of the validation error
     * @param locationId indicates the location of the instruction causing this error to be reported
     */

    protected void reportValidationError(ValidationException err, long locationId) throws ValidationException {

        // Marked invalid before the listener is called, so the state is recorded even when the
        // listener throws.
        constraintChecker.setInvalid(true);
        SaxonLocator locator = ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider());
        err.setSourceLocator(locator);
        ErrorListener listener = pipe.getErrorListener();
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            listener.fatalError(err);
            // If fatalError returns normally, this method returns too, and validation carries on.
            err.setHasBeenReported();
        } catch (TransformerException e) {
            err.setHasBeenReported();
            // A ValidationException from the listener, or one wrapped inside its exception, is
            // rethrown as is. Anything else is wrapped.
            if (e instanceof ValidationException) {
                throw (ValidationException)e;
            }
            if (e.getException() instanceof ValidationException) {
                throw (ValidationException)e.getException();
            }
            throw new ValidationException(e);
        }
    }


}
