package net.sf.saxon.expr;

import java.util.ArrayList;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.UnfailingIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.expr.XPathContext: the dynamic context of an evaluation: focus
 * (context item, position, last), local variable slots, output receiver, and the caller chain that error
 * listeners walk.
 */
public class XPathContext {

    private final Controller controller;
    private final XPathContext caller;
    private final ArrayList<ValueRepresentation> slots;
    private SequenceIterator currentIterator;
    private SequenceReceiver receiver;
    private Object origin;
    private int constructType = -1;

    /** A context for a call from an application (construct type 2000), with an empty stack frame */
    public XPathContext(Controller controller) {
        this.controller = controller;
        this.caller = null;
        this.slots = new ArrayList<ValueRepresentation>();
        this.constructType = 2000;
    }

    private XPathContext(XPathContext caller) {
        this.controller = caller.controller;
        this.caller = caller;
        this.slots = caller.slots;
        this.currentIterator = caller.currentIterator;
        this.receiver = caller.receiver;
    }

    /** A new context whose caller is this one, sharing its focus, stack frame and receiver until changed */
    public XPathContext newContext() {
        // Each call returns another instance of this one concrete class. In Saxon, XPathContext is
        // an interface, and new contexts are XPathContextMajor or XPathContextMinor objects.
        return new XPathContext(this);
    }

    public XPathContext getCaller() {
        return caller;
    }

    public Controller getController() {
        return controller;
    }

    public Configuration getConfiguration() {
        return controller.getConfiguration();
    }

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    public void setCurrentIterator(SequenceIterator iter) {
        currentIterator = iter;
    }

    public void setContextItem(Item item) {
        UnfailingIterator iter = SingletonIterator.makeIterator(item);
        iter.next();
        currentIterator = iter;
    }

    /** @return the context item, or null if there is none */
    public Item getContextItem() {
        return currentIterator == null ? null : currentIterator.current();
    }

    public int getContextPosition() throws XPathException {
        checkFocus();
        return currentIterator.position();
    }

    /** @return the context size, counted on a copy of the current iterator if it cannot say */
    public int getLast() throws XPathException {
        checkFocus();
        if (currentIterator instanceof LastPositionFinder) {
            return ((LastPositionFinder)currentIterator).getLastPosition();
        }
        SequenceIterator copy = currentIterator.getAnother();
        int n = 0;
        while (copy.next() != null) {
            n++;
        }
        return n;
    }

    private void checkFocus() throws XPathException {
        if (currentIterator == null) {
            throw new XPathException("The context item is undefined", "XPDY0002", this);
        }
    }

    public void setLocalVariable(int slot, ValueRepresentation value) {
        // Here a slot past the end of the frame is added on demand, padded with nulls. In Saxon
        // the stack frame is an array sized when the frame is created.
        while (slots.size() <= slot) {
            slots.add(null);
        }
        slots.set(slot, value);
    }

    public ValueRepresentation evaluateLocalVariable(int slot) {
        return slot < slots.size() ? slots.get(slot) : null;
    }

    public SequenceReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(SequenceReceiver receiver) {
        this.receiver = receiver;
    }

    /** @return the construct (an InstructionInfoProvider or instruction) that created this context */
    public Object getOrigin() {
        return origin;
    }

    public void setOrigin(Object origin) {
        this.origin = origin;
    }

    /** @return the kind of construct that created this context, -1 if unknown */
    public int getOriginatingConstructType() {
        return constructType;
    }

    public void setOriginatingConstructType(int type) {
        constructType = type;
    }
}
