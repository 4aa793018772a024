package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import android.content.Context;

import com.minonia.p2p.containers.ItemCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helpers of the transfer screens.
 */
@Singleton
public class MobileContentTransferUtils {

    private final Context context;

    @Inject
    public MobileContentTransferUtils(Context context) {
        this.context = context;
    }

    /** The categories the transfer takes: those with files in them. */
    public ArrayList<ItemCategory> getSelectedCategories(List<ItemCategory> categories) {
        ArrayList<ItemCategory> selected = new ArrayList<ItemCategory>();
        for (ItemCategory category : categories) {
            if (category.getTotalFiles() > 0) {
                selected.add(category);
            }
        }
        return selected;
    }

    /** The app's own folder for files it writes for a moment (pings). */
    public File getStorageDir() {
        return context.getFilesDir();
    }
}
