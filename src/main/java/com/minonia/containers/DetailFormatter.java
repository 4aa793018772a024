/*
 * Exposes a date, a flag for whether that date is complete, and several text fields that timeline
 * items read.
 */
package com.minonia.containers;

import java.util.Date;

public interface DetailFormatter {

    boolean isFullyDated();
    String getTitle();
    String getSubtitle();
    String getDescription();
    String getLabel();
    String getFooter();
    Date getDate();
}
