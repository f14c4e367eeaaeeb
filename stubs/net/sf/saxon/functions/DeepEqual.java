package net.sf.saxon.functions;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;

/**
 * Stand-in for the engine class net.sf.saxon.functions.DeepEqual: deep equality of two sequences.
 */
public class DeepEqual extends SystemFunction {

    public static boolean deepEquals(SequenceIterator op1, SequenceIterator op2, GenericAtomicComparer comparer,
                                     Configuration config, int flags) throws XPathException {
        throw new UnsupportedOperationException();
    }
}
