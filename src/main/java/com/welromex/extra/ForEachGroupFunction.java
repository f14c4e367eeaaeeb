/*
 * Groups items by key and runs a function item over each group. One pass over the input fills an
 * insertion-ordered map from comparison keys to lists of items. A second pass over the map hands
 * each list, as one sequence, to the action function and collects what it returns.
 */
package com.welromex.extra;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.ComparisonKey;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * The function for-each-group(sequence, key-function, action-function): the items are grouped by the atomized
 * values of the key function (an item with several keys joins several groups), and the action function is applied
 * to each group in order of first appearance; the results are concatenated.
 */
public class ForEachGroupFunction extends SystemFunction {

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        FirstClassFunction key = FirstClassFunction.getFunction(argument[1], 1, context);
        FirstClassFunction action = FirstClassFunction.getFunction(argument[2], 1, context);
        // Keys are compared under the codepoint collation, so two strings are equal only when
        // their characters are identical.
        AtomicComparer comparer = new GenericAtomicComparer(CodepointCollator.getInstance(), context);
        // LinkedHashMap keeps the groups in the order in which their keys first appear.
        Map groups = new LinkedHashMap();
        SequenceIterator iter = argument[0].iterate(context);
        for (Item item = iter.next(); item != null; item = iter.next()) {
            // The key function's result is atomized. An item whose key result is empty joins no
            // group and so never reaches the action function.
            SequenceIterator keys = Atomizer.atomize(Value.asIterator(key.invoke(new ValueRepresentation[]{item}, context)));
            for (Item k = keys.next(); k != null; k = keys.next()) {
                // The map key is the comparison key rather than the atomic value, so values that
                // the comparer treats as equal share one group.
                ComparisonKey ck = comparer.getComparisonKey((AtomicValue)k);
                List group = (List)groups.get(ck);
                if (group == null) {
                    groups.put(ck, group = new ArrayList());
                }
                // an item whose keys repeat one value joins that group once
                if (group.isEmpty() || group.get(group.size() - 1) != item) {
                    group.add(item);
                }
            }
        }
        List result = new ArrayList();
        for (Iterator it = groups.values().iterator(); it.hasNext();) {
            // Each group is passed as a single sequence argument, and groups are taken in order of
            // first appearance.
            action.appendResult(new SequenceExtent((List)it.next()), result, context);
        }
        return new ListIterator(result);
    }
}
