/*
 * Sorts MctSelection rows by the position of each row's key in the activity's categoryOrder list,
 * so the adapter shows categories in that configured order.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.mct.ui.adapters.MctSelection;

import java.util.Comparator;

class AbstractSelectPartialContentActivity$MCTSelectionSortComparator implements Comparator {
    private AbstractSelectPartialContentActivity$MCTSelectionSortComparator(AbstractSelectPartialContentActivity activity) {
        this.activity = activity;
    }
    /**
     * The byte argument is ignored; this constructor only forwards the activity.
     */
    AbstractSelectPartialContentActivity$MCTSelectionSortComparator(AbstractSelectPartialContentActivity abstractSelectPartialContentActivity, byte marker) {
        this(abstractSelectPartialContentActivity);
    }
    final AbstractSelectPartialContentActivity activity;

    public int compare(Object obj, Object obj2) {
        MctSelection mctSelection = (MctSelection) obj;
        MctSelection mctSelection2 = (MctSelection) obj2;
        // A key missing from categoryOrder gets index -1 and so sorts ahead of every listed key.
        // Indices are small, so the subtraction cannot overflow.
        return activity.categoryOrder.indexOf(mctSelection.getKey()) - activity.categoryOrder.indexOf(mctSelection2.getKey());
    }
}
