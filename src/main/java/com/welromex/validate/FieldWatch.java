package com.welromex.validate;

import com.welromex.schema.Selection;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
* This class identifies an active instance of a field selection for which further matching work
* is needed.
*/

public class FieldWatch implements Watch {

    private Selection selection;
    /**
     * Stored only for callers; nothing in this class reads it.
     */
    private int originDepth;
    private PipelineConfiguration pipe;
    private NamespaceResolver namespaceResolver;
    private SelectorWatch parentWatch;
    /**
     * Shared with the parent SelectorWatch's current row; the selected value belongs in slot
     * "column".
     */
    private Value[] currentRow;
    private int column;

    /**
     * Constructor
     * @param parentWatch The SelectorWatch that this object is associated with
     * @param selection The selection that this object manages
     * @param currentRow The row of the parent SelectorWatch that is currently being populated
     * @param column The column number in the row where the selected value should be placed
     */

    public FieldWatch(SelectorWatch parentWatch, Selection selection, Value[] currentRow, int column) {
        this.parentWatch = parentWatch;
        this.selection = selection;
        this.currentRow = currentRow;
        this.column = column;
    }

    /**
    * Get the Selection associated with this Watch
    * @return The associated Selection
    */

    public Selection getSelection() {
        return selection;
    }

    /**
     * Both setters must be called before activate, because their values are handed on to every
     * FieldChecker it creates.
     */
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    /**
     * Get the depth of the element that started the watch
     */

    public int getOriginDepth() { return originDepth; }

    /**
     * Set the depth of the element that started the watch
     * @param depth the depth of the element that started the watch
     */

    public void setOriginDepth(int depth) { originDepth = depth; }

    /**
    * Notification when the element matched by the path is reached.
     * @return a FieldChecker to process the field selection
     * @throws ValidationException if creating the FieldChecker fails
    */

    public Receiver activate(int locationId) throws ValidationException {
        // Each activation builds a new FieldChecker that is given the same row and column as every
        // earlier one.
        FieldChecker fc = new FieldChecker(parentWatch, selection, currentRow, column);
        fc.setPipelineConfiguration(pipe);
        fc.setNamespaceResolver(namespaceResolver);
        return fc;
    }

    /**
    * Notification when a node in the path is deactivated
    */

    public void deactivate(int locationId) throws ValidationException {
            // no action
    }

    /**
    * Close any resources defined for this Watch
    */

    public void close() {}

}
