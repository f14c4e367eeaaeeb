package com.welromex.extra;

import com.welromex.validate.Watch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
* A class that handles the routing of events to watches.
* A WatchManager is a filter in the output pipeline that passes events down the pipeline
* as well as passing them to any watches that are active at the time.
*/

public class WatchManager extends ProxyReceiver implements NamespaceResolver {

    /**
     * Three parallel arrays indexed by element depth; they must always be grown together and share
     * elementStackTop as their fill level.
     */
    private int[] elementStack = new int[20];          // element name codes of the elements currently open
    private int[] receiverCountStack = new int[20];    // number of temporary receivers spawned at each level
    private int[] namespaceCountStack = new int[20];   // number of namespaces declared on each element

    protected int elementStackTop = 0;           // number of entries on the stack

    /**
     * Each entry packs a prefix code in the high 16 bits and a URI code in the low 16 bits;
     * declarations of inner elements sit above those of outer ones.
     */
    private int[] namespaceStack = new int[20];        // stack of namespace codes currently in scope
    private int namespaceStackTop = 0;                 // number of entries on the stack

    protected List watchList = new ArrayList(10);                 // list of watches encountered so far
    /**
     * One list per open element, pushed in startElement and popped in endElement, so its size
     * always equals elementStackTop.
     */
    protected Stack activeWatchStack = new Stack();               // for each open element, the list of watches activated by it
    /**
     * Receivers are held oldest first; receiverCountStack records how many were pushed at each
     * depth so endElement can pop exactly those.
     */
    private Stack activeReceiverStack = new Stack();              // set of receivers to be notified of the events

    private int lastLocationId = 0;

    public static final List EMPTY_WATCH_LIST = Collections.EMPTY_LIST;




    /**
    * Write the start tag of an element to the output
    * @param nameCode integer identifying the element name within the name pool
    * @param typeCode integer identifying the element's type annotation, as defined in the name pool
    * @param locationId integer identifying the location of the element construction instruction
    * within the stylesheet
    * @param properties additional information about the element
    * @throws net.sf.saxon.trans.XPathException
    */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        ValidationException ve = null;
        // When full, elementStackTop equals the array length, so doubling it grows the arrays,
        // e.g. 20 to 40.
        if (elementStackTop+1 > elementStack.length) {
            // extend all the stacks if necessary
            int[] newElementStack = new int[elementStackTop * 2];
            System.arraycopy(elementStack, 0, newElementStack, 0, elementStackTop);
            elementStack = newElementStack;

            int[] newReceiverCountStack = new int[elementStackTop * 2];
            System.arraycopy(receiverCountStack, 0, newReceiverCountStack, 0, elementStackTop);
            receiverCountStack = newReceiverCountStack;

            int[] newNamespaceCountStack = new int[elementStackTop * 2];
            System.arraycopy(namespaceCountStack, 0, newNamespaceCountStack, 0, elementStackTop);
            namespaceCountStack = newNamespaceCountStack;
        }
        elementStack[elementStackTop] = nameCode;
        receiverCountStack[elementStackTop] = 0;
        // The element is pushed before watches are tested, so matching sees it at the top and
        // notifyWatch counts receivers against this depth.
        namespaceCountStack[elementStackTop++] = 0;

        List activeWatchList = new ArrayList(0);
        // A watch that matches pushes its receiver before events are forwarded, so the new
        // receiver also gets this start tag.
        for (int i=0; i<watchList.size(); i++) {
            Watch watch = (Watch)watchList.get(i);
            boolean active = notifyWatch(watch, locationId);
            if (active) {
                activeWatchList.add(watch);
            }
        }

        activeWatchStack.push(activeWatchList);
        // This count includes receivers activated just above.
        int totalReceivers = activeReceiverStack.size();
        for (int i=0; i<totalReceivers; i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            try {
                out.startElement(nameCode, typeCode, locationId, properties);
            } catch (ValidationException err) {
                // don't stop: remaining receivers must still be notified
                ve = err;
            }
        }

        // need to re-declare all the currently-active namespaces on any watch that was just activated
        int newReceivers = receiverCountStack[elementStackTop-1];
        // Newly activated receivers are at the top of the stack; they missed the namespace
        // declarations of ancestors, which are replayed here. This element's own namespaces arrive
        // later through namespace().
        for (int i=totalReceivers - newReceivers; i<totalReceivers; i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            for (int n=0; n<namespaceStackTop; n++) {
                out.namespace(namespaceStack[n], 0);
            }
        }

        // The main pipeline gets the event even if a watch receiver failed validation.
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);

        // Only the last ValidationException is kept, and lastLocationId is not updated when it is
        // thrown.
        if (ve != null) {
            // report a validation error from one of the watch receivers once the event
            // has been passed to all of them and down the pipeline
            throw ve;
        }
        lastLocationId = locationId;
    }

    private boolean notifyWatch(Watch watch, int locationId) throws XPathException {
        // The element path is tested from the watch's origin depth upward.
        if (watch.getSelection().matchesElement(elementStack, elementStackTop, watch.getOriginDepth())) {
            Receiver out = watch.activate(locationId);
            if (out != null) {
                out.open();
                activeReceiverStack.push(out);
                // Counted against the current element so that its end tag pops and closes this
                // receiver.
                receiverCountStack[elementStackTop-1]++;
            }
            // A match counts as active even when activate returned null, so the watch is still
            // deactivated at the end tag.
            return true;
        } else {
            return false;
        }
    }


    /**
    * Write an attribute
    * @param nameCode integer identifying the attribute name within the name pool
    * @param typeCode integer identifying the attributes's type annotation, as defined in the name pool
    * @param locationId integer identifying the location of the element construction instruction
    * within the stylesheet
    * @param properties additional information about the attribute.
    */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
        // Attributes go to every active receiver, oldest first, and then down the pipeline.
        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.attribute(nameCode, typeCode, value, locationId, properties);
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        lastLocationId = locationId;
    }

    /**
    * Notify a namespace
    * @param namespaceCode The namespace code to be written
    * @param properties
     */

    public void namespace(int namespaceCode, int properties) throws XPathException {
        // Requires an open element; the declaration is counted against the innermost one so it
        // goes out of scope at its end tag.
        namespaceCountStack[elementStackTop-1]++;
        // Doubles the namespace stack when full, e.g. 20 to 40 entries.
        if (namespaceStackTop >= namespaceStack.length) {
            int[] newNamespaceStack = new int[namespaceStackTop*2];
            System.arraycopy(namespaceStack, 0, newNamespaceStack, 0, namespaceStackTop);
            namespaceStack = newNamespaceStack;
        }
        namespaceStack[namespaceStackTop++] = namespaceCode;

        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.namespace(namespaceCode, properties);
        }
        nextReceiver.namespace(namespaceCode, properties);
    }


    /**
    * Write characters
    * @param chars The characters to be written
    * @param locationId Identifier of the location in the stylesheet or query where the instruction
    * being traced is located
    * @param properties
    */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.characters(chars, locationId, properties);
        }
        nextReceiver.characters(chars, locationId, properties);
        lastLocationId = locationId;
    }

    /**
    * Write the end tag
    */

    public void endElement() throws XPathException {
        // Receivers activated by this element still get its end tag before they are closed below.
        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.endElement();
        }
        elementStackTop--;
        // Discards the namespace declarations made on the element being closed.
        namespaceStackTop -= namespaceCountStack[elementStackTop];
        // Pop any receivers that have come into play at this level
        int drop = receiverCountStack[elementStackTop];
        // Reset so the next element opened at this depth starts with no receivers.
        receiverCountStack[elementStackTop] = 0;
        for (int i=0; i<drop; i++) {
            // Popping is last-in-first-out, so these are exactly the receivers pushed by this
            // element.
            Receiver out = (Receiver)activeReceiverStack.pop();
            out.close();
        }

        // deactivate any watches that were activated by this element
        List activeWatchList = (List)activeWatchStack.pop();
        for (int i=0; i<activeWatchList.size(); i++) {
            Watch w = (Watch)activeWatchList.get(i);
            // The location passed is that of the last start tag, attribute or text seen.
            w.deactivate(lastLocationId);
        }

        // close any watches that originated on the current element
        for (int i=0; i<watchList.size(); i++) {
            Watch w = (Watch)watchList.get(i);
            // After the decrement, elementStackTop is the depth a watch would record if it were
            // registered while this element's parent was innermost.
            if (w.getOriginDepth() == elementStackTop) {
                w.close();
                // Decrementing i keeps the loop on the entry that shifted into the removed slot.
                watchList.remove(i--);
            }

        }
        // Downstream receives the end tag only after watch receivers are closed and watches
        // deactivated or closed.
        nextReceiver.endElement();
    }

    /**
    * Produce a comment
    */

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.comment(chars, locationId, properties);
        }
        nextReceiver.comment(chars, locationId, properties);
    }


    /**
    * Output a processing instruction
    */

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {
        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.processingInstruction(target, data, locationId, properties);
        }
        nextReceiver.processingInstruction(target, data, locationId, properties);
    }


    public void startContent() throws XPathException {
        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.startContent();
        }
        nextReceiver.startContent();
    }

    /**
     * Register a watch
     * @param watch the watch to be registered
     */

    public void addWatch(Watch watch) {
        watchList.add(watch);
        // The watch resolves prefixes against this manager's in-scope namespaces.
        watch.setPipelineConfiguration(getPipelineConfiguration());
        watch.setNamespaceResolver(this);
        // The depth at registration decides where matching starts and which end tag closes the
        // watch.
        watch.setOriginDepth(elementStackTop);
    }

    /**
     * Get the namespace URI corresponding to a given prefix. Return null
     * if the prefix is not in scope.
     *
     * @param prefix     the namespace prefix
     * @param useDefault true if the default namespace is to be used when the
     *                   prefix is ""
     * @return the uri for the namespace, or null if the prefix is not in scope.
     *         Return "" if the prefix maps to the null namespace.
     */

    /*@Nullable*/
    public String getURIForPrefix(String prefix, boolean useDefault) {

        NamePool pool = getNamePool();
        // When the default namespace is not wanted, the empty prefix always maps to the null
        // namespace.
        if (!useDefault && prefix.length() == 0) {
            return "";
        }
        int prefixCode = pool.getCodeForPrefix(prefix);
        // A prefix unknown to the name pool cannot have been declared.
        if (prefixCode == -1) {
            return null;
        }

        // The search runs from innermost to outermost, so inner declarations shadow outer ones.
        for (int i = namespaceStackTop-1; i >= 0; i--) {
            if ((namespaceStack[i] >> 16) == prefixCode) {
                int uriCode = namespaceStack[i] & 0xffff;
                // URI code 0 marks an undeclaration. The default prefix, code 0, then maps to "",
                // and any other prefix is out of scope.
                if (uriCode == 0) {
                    return (prefixCode == 0 ? "" : null);
                }
                return pool.getURIFromURICode((short)uriCode);
            }
        }
        // With no declaration in scope, only the default prefix resolves, to the null namespace.
        if (prefixCode == 0) {
            return "";
        } else {
            return null;
        }
    }

    /**
     * Get an iterator over all the prefixes declared in this namespace context.
     */

    /*@NotNull*/
    public Iterator iteratePrefixes() {
        NamePool pool = getNamePool();
        Set declaredPrefixes =  new HashSet(5);
        IntHashSet undeclaredPrefixes = new IntHashSet(5);
        // The walk runs innermost first, so an undeclaration hides every outer declaration of the
        // same prefix.
        for (int i = namespaceStackTop-1; i >= 0; i--) {
            int prefixCode = namespaceStack[i] >> 16;
            int uriCode = namespaceStack[i] & 0xffff;
            if (uriCode == 0) {
                undeclaredPrefixes.add(prefixCode);
            }  else if (!undeclaredPrefixes.contains(prefixCode)) {
                declaredPrefixes.add(pool.getPrefixFromNamespaceCode(namespaceStack[i]));
            }
        }
        // Each prefix appears once; HashSet gives no particular order.
        return declaredPrefixes.iterator();
    }


}
