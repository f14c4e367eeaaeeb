package com.welromex.extra;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Hands items from a producer running on one thread to a consumer on another. The two sides meet
 * only through a shared Conduit.
 */
public class SequenceExchanger  {

    /**
     * An iterator that reads items from the Conduit
     */

    public static class Consumer implements SequenceIterator {

        /**
         * Null before the first next() and again after the sequence ends.
         */
        private Item current = null;
        private int position = 0;
        private Conduit conduit;
        private Producer producer;

        public Consumer(Conduit conduit, Producer producer) {
            this.conduit = conduit;
            this.producer = producer;
        }

        public Item current() {
            return current;
        }

        /**
         * Get another instance of this iterator (over the same base sequence)
         */

        public SequenceIterator getAnother() throws XPathException {
            // A separate Conduit, so the new iterator never takes items meant for this one. The
            // copied producer writes only to conduit2.
            Conduit conduit2 = new Conduit();
            Producer producer2 = producer.getAnother(conduit2);
            Thread thread = new Thread(producer2);   // the copy must run too, or reading it never ends
            thread.setDaemon(true);
            thread.start();
            return new Consumer(conduit2, producer2);
        }

        public int getProperties() {
            return 0;
        }

        public Item next() throws XPathException {
            current = conduit.read();
            if (current == null) {
                // A null read from the conduit means the end of the sequence. Position then
                // becomes -1 rather than staying at the last count.
                position = -1;
            } else {
                position++;
            }
            return current;
        }

        public int position() {
            return position;
        }
    }

    /**
     * This class knows how to send data to the conduit
     */

    public static abstract class Producer implements Runnable {
        public abstract Producer getAnother(Conduit conduit2);
    }

    /**
     * Sequence Pushers write the results of evaluating an expression to a Conduit,
     * which can be later read by a Consumer.
     */

    public static class SequencePusher extends SequenceWriter {

        Conduit conduit;

        public SequencePusher(Conduit conduit) {
            this.conduit = conduit;
        }

        public Conduit getConduit() {
            return conduit;
        }

        public void write(Item item) throws XPathException {
            conduit.write(item);
        }

        public void close() throws XPathException {
            // Finish the conduit before closing the superclass, so a reader waiting in read() sees
            // the end of the sequence.
            conduit.finish();
            super.close();
        }
    }

    /**
     * An EvaluationThread is a Runnable that evaluates an expression in another thread,
     * writing the results to a Conduit
     */

    public static class EvaluationThread extends Producer {

        Expression expression;
        XPathContext context;
        Conduit conduit;
        PipelineConfiguration pipe;

        public EvaluationThread(Expression exp,
                                PipelineConfiguration pipe,
                                XPathContext context,
                                Conduit conduit) {
            this.expression = exp;
            this.pipe = pipe;
            this.context = context;
            this.conduit = conduit;
        }

        public void run() {
            // A fresh context, so that setting the receiver below does not change the caller's
            // context, which the calling thread may still be using.
            context = context.newContext();
            SequencePusher receiver = new SequencePusher(conduit);
            receiver.setPipelineConfiguration(pipe);
            context.setReceiver(receiver);
            try {
                expression.process(context);
                // Every path ends in close(), which finishes the conduit. Without it the
                // consumer's read() would never see the end.
                receiver.close();
            } catch (XPathException e) {
                // The error is signalled before close() finishes the conduit, so the consumer
                // receives it ahead of end-of-sequence.
                conduit.signalError(e);
                try {
                    receiver.close();
                } catch (XPathException e1) {
                    // no action
                }
            } catch (Throwable t) {
                // Any other throwable is wrapped, so the consumer always receives an
                // XPathException.
                conduit.signalError(new XPathException(t));
                try {
                    receiver.close();
                } catch (XPathException e1) {
                    // no action
                }
            }
        }

        public Producer getAnother(Conduit conduit2) {
            // Shares the expression, pipeline and context with this producer. Only the conduit
            // differs.
            return new EvaluationThread(expression, pipe, context, conduit2);
        }
    }


}
