/*
 * Iterates over a list of facets, optionally restricted to those whose name equals a mask, after
 * first draining a chained iterator of inherited facets. next() delegates to the inherited
 * iterator while it still has items, then moves through this list. setMask passes the same name
 * down the chain so every level filters on it.
 */
package com.welromex.schema;

import java.util.Iterator;
import java.util.List;

public class FacetListIterator implements Iterator
{
    private int currentIdx = 0;
    private List facets = null;

    /**
     * Used to report inherited facets
     */
    private FacetListIterator inherited = null;
    /**
     * Null means no filtering; otherwise only facets whose getName() equals this string are
     * returned.
     */
    private String mask = null;

    FacetListIterator(List facets, FacetListIterator inheritedFacets) {
        this.facets = facets;
        inherited = inheritedFacets;
    }

    public void setMask(String name) {
        mask = name;
        if (inherited != null) {
            inherited.setMask(name);
        }
    }

    public boolean hasNext() {
        if (inherited != null && inherited.hasNext()) {
            return true;
        }
        if (facets == null) {
            return false;
        }
        if (mask == null) {
            return (currentIdx < facets.size());
        }

        // Advances currentIdx past non-matching facets and stops on the next match, so repeated
        // hasNext calls are harmless and next() returns that facet.
        for (; currentIdx < facets.size(); ) {
            Facet facet = (Facet)facets.get(currentIdx);
            if (mask.equals(facet.getName())) {
                return true;
            } else currentIdx++;
        }
        return false;
    }

    public Object next() {
        if (inherited != null && inherited.hasNext()) {
            return inherited.next();
        }
        if (facets == null) {
            return null;
        }
        if (mask == null) {
            if (currentIdx < facets.size()) {
                return facets.get(currentIdx++);
            }
        } else {
            for (; currentIdx < facets.size(); ) {
                Facet facet = (Facet)facets.get(currentIdx);
                if (mask.equals(facet.getName())) {
                    currentIdx++;
                    return facet;
                } else currentIdx++;
            }
        }
        // Returns null rather than throwing when no facet remains.
        return null;
    }

    public void remove() {
        throw new UnsupportedOperationException("remove is not supported for FacetListIterator");
    }
}
