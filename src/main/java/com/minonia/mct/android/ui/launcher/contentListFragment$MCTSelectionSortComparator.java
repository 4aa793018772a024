/*
 * Orders MctSelection objects by the position of their keys in the owning fragment's itemKeys
 * list, so a sort follows that list's order.
 */
package com.minonia.mct.android.ui.launcher;

import com.minonia.mct.ui.adapters.MctSelection;

import java.util.Comparator;

class contentListFragment$MCTSelectionSortComparator implements Comparator {

    contentListFragment fragment;

    @Override
    public int compare(Object lhs, Object rhs) {
        MctSelection l = (MctSelection)lhs;
        MctSelection r = (MctSelection)rhs;
        return fragment.itemKeys.indexOf(l.getKey()) - fragment.itemKeys.indexOf(r.getKey());
    }
}
