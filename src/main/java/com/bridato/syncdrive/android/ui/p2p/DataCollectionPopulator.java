package com.bridato.syncdrive.android.ui.p2p;

import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.p2p.containers.datacollector.Content;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.util.Log;

import java.util.ArrayList;

/**
 * Writes the rows of the target's category list into the data collection's per-category contents:
 * what the source offers, then what the user chose to transfer.
 */
public class DataCollectionPopulator {

    private final DataCollection dataCollection;
    private final ArrayList<MctSelection> selections;
    private final Log log;

    public DataCollectionPopulator(DataCollection dataCollection, ArrayList<MctSelection> selections, Log log) {
        this.dataCollection = dataCollection;
        this.selections = selections;
        this.log = log;
    }

    /** Records each row's items and bytes as available. */
    public void populateSelection() {
        for (MctSelection selection : selections) {
            Content content = contentFor(selection.getKey());
            content.put("available_items", (long) selection.getCount());
            content.put("available_bytes", selection.getSize());
        }
    }

    /** Records the ticked rows' items and bytes as selected (0 for the others). */
    public void populateTransfer() {
        for (MctSelection selection : selections) {
            Content content = contentFor(selection.getKey());
            boolean selected = selection.isSelectable() && selection.isChecked();
            content.put("selected_items", selected ? (long) selection.getCount() : 0L);
            content.put("selected_bytes", selected ? selection.getSize() : 0L);
        }
        log.debug("DataCollectionPopulator", "populateTransfer: %d categories", selections.size());
    }

    private synchronized Content contentFor(String name) {
        for (Content content : dataCollection.getContents().getContentList()) {
            if (name.equals(content.get("name"))) {
                return content;
            }
        }
        Content content = new Content();
        content.put("name", name);
        dataCollection.getContents().getContentList().add(content);
        return content;
    }
}
