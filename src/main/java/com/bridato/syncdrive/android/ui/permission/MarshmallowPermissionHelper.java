package com.bridato.syncdrive.android.ui.permission;

import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.ui.adapters.MctSelection$SelectionType;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The content rows a screen turned off because a runtime permission (Android 6 and later) was
 * denied, kept so they can be chosen again once the permissions are granted.
 */
@Singleton
public class MarshmallowPermissionHelper {

    private final Map<String, MctSelection> deniedSelections = new LinkedHashMap<String, MctSelection>();

    @Inject
    public MarshmallowPermissionHelper() {
    }

    /** A content screen starts with no denied rows. */
    public void init() {
        deniedSelections.clear();
    }

    public void addDeniedSelection(String key, MctSelection selection) {
        deniedSelections.put(key, selection);
    }

    /** The permissions were granted: the rows denied so far can be chosen again. */
    public void onPermissionsGranted() {
        for (MctSelection selection : deniedSelections.values()) {
            selection.setSelectionType(MctSelection$SelectionType.PENDING);
        }
        deniedSelections.clear();
    }
}
