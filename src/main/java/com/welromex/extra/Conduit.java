package com.welromex.extra;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * The Conduit class is a bounded circular queue of items passed from a producer thread
 * to a consumer thread. As items are removed from the queue, space becomes available
 * for adding more items.
 *
 * The conduit contains a pointer to an exception object. If an error occurs (reported using
 * signalError), then the error is reflected by storing an exception in the exception field,
 * which is rethrown when the consumer reads from the queue.
 *
 * Note that if this exception field is set, then the read() method can never be used to consume
 * the end of a sequence normally: instead it always throws the exception.
 */
class Conduit {
    /**
     * The array is never resized, so at most 29 items are ever unread. For example, write() waits
     * while numberUnread > 28, so the 29th item is the last one stored before the producer blocks.
     */
    Item[] items = new Item[32];
    int numberUnread = 0;           // Number of unread elements
    int firstUnread = 0;            // Subscript of first unread element
    int nextToBeWritten = 0;        // Subscript of next element to be written
    boolean consumerIsWaiting = false;   // True if input is waiting
    boolean producerIsWaiting = false;   // True if output is waiting

    XPathException exception;

    /**
     * Read the next item from the queue. If there are no unread items, the method
     * waits until the producer thread has written some more items. If the producer is
     * waiting for space, it is notified once an item has been taken.
     *
     * @return the next item read, or null to indicate that there are no more items to be
     * read (the queue has been closed).
     */
    public synchronized Item read() throws XPathException {

        if (exception != null) {
            throw exception;
        }

        // The count is re-checked after every wake-up because notifyAll() wakes every waiter and
        // interrupts are swallowed. An error signalled meanwhile also ends the wait.
        while (numberUnread == 0 && exception == null) {
            try {
                consumerIsWaiting = true;
                wait();
            } catch (InterruptedException err) { /*ignore*/ }
        }

        // An error signalled while waiting is thrown at once; any item that has arrived is left
        // unread rather than returned.
        if (exception != null) {
            // if an exception occurred while we were waiting, then throw it here
            throw exception;
        }

        consumerIsWaiting = false;
        numberUnread--;
        // The producer is woken only when it has flagged that it is blocked on a full queue.
        if (producerIsWaiting) {
            notifyAll();
        }
        Item res = items[firstUnread];
        // Wraps from the last slot back to 0, for example 31 to 32 % 32 = 0.
        firstUnread = (firstUnread + 1) % items.length;
        return res;

    }

    /**
     * Write an item to the queue. If the queue is nearly full, the method waits until
     * the consumer thread has taken some items. If the consumer is waiting for input,
     * it is notified once the item has been added.
     *
     * @param value the Item to be added to the output list
     */
    public synchronized void write(Item value) {
        // The limit of items.length - 4 keeps the unread count at or below 29. As a result,
        // nextToBeWritten can never reach an unread slot and overwrite it.
        while (numberUnread > items.length - 4) {
            // wait until the consumer has made room in the queue
            try {
                producerIsWaiting = true;
                wait();
            } catch (InterruptedException err) { /*ignore*/ }
        }
        producerIsWaiting = false;
        items[nextToBeWritten] = value;
        nextToBeWritten = (nextToBeWritten + 1) % items.length;
        numberUnread++;
        if (consumerIsWaiting) {
            notifyAll();
        }
    }


    /**
     * Close the item queue. To signal this, we simply write a null item to the queue.
     */
    public synchronized void finish() {
        // The null end marker uses one slot like any other item, so finish() can block when the
        // queue is full. read() returns this null to signal the end.
        write(null);
    }

    /**
     * Store an exception.
     *
     * @param exception an exception that occurred during evaluation and which is to be
     *                  thrown to the consumer thread.
     */
    public synchronized void signalError(XPathException exception) {
        // Any unread items are not delivered once this is set. Every later read() throws instead.
        this.exception = exception;
        if (consumerIsWaiting) {
            notifyAll();
        }
    }
}
