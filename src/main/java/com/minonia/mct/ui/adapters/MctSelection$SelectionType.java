package com.minonia.mct.ui.adapters;

/**
 * The state of a content row (MctSelection): only PENDING rows can be chosen.
 */
public enum MctSelection$SelectionType {
    /** Can be transferred. */
    PENDING,
    TRANSFERRED,
    /** This phone can't take the content (for example another system's settings). */
    NON_TRANSFERABLE,
    NOT_FOUND,
    INFO,
    /** A permission this content needs was denied. */
    PERMISSION_DENY
}
