/*
 * Sorts MctSelection rows by where each key sits in the owning activity's sortOrder list, which it
 * reads at each compare; the byte-argument constructor just delegates to the private one.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.mct.ui.adapters.MctSelection;

import java.util.Comparator;

class AbstractSelectContentActivity$MCTSelectionSortComparator
  implements Comparator {
    final AbstractSelectContentActivity activity;

    private AbstractSelectContentActivity$MCTSelectionSortComparator(AbstractSelectContentActivity activity) {
        this.activity = activity;
    }

    AbstractSelectContentActivity$MCTSelectionSortComparator(AbstractSelectContentActivity activity, byte dummy) {
        this(activity);
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        MctSelection item1 = (MctSelection) obj1;
        MctSelection item2 = (MctSelection) obj2;
        // indexOf gives -1 for keys not in sortOrder, so those rows come first; keys at positions
        // 0 and 3 give -3, which puts the first one ahead.
        return activity.sortOrder.indexOf(item1.getKey())
                - activity.sortOrder.indexOf(item2.getKey());
    }
}
