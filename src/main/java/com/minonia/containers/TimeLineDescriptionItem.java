/*
 * Represents a timeline group of photos or videos and builds its display label from its collection
 * name. A name with no dot is treated as a date and labelled from a DetailFormatter. A name with a
 * dot is shown as it is. The label is built once and cached, so later calls ignore their
 * arguments. Two items with the same type and collection name can be merged with absorb, which
 * adds their element counts. Equality is decided by content token first, then by collection name,
 * then by the superclass.
 */
package com.minonia.containers;

import android.text.TextUtils;

import com.minonia.containers.visitors.DescriptionVisitor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeLineDescriptionItem extends GroupDescriptionItem {

    private static final long serialVersionUID = 137751131409197812L;

    public enum TimelineType {
        PHOTOS,
        VIDEOS,
    }

    /**
     * New items default to PHOTOS until setType is called.
     */
    private TimelineType mType = TimelineType.PHOTOS;
    /**
     * Holds the cached label, and null means it is not built yet. An empty label is cached, but a
     * null noDateText result is rebuilt on the next call.
     */
    private String mFormattedCollectionName;

    @Override
    public int getNumberOfElements() {
        return mNumberOfElements;
    }

    @Override
    public void setNumberOfElements(int numberOfElements) {
        mNumberOfElements = numberOfElements;
    }

    @Override
    public void acceptVisitor(DescriptionVisitor visitor, ContainersViewHolder holder) {
        //TODO: add implementation here
    }

    /**
     * Only the first call's formatter and noDateText decide the label; later calls return the
     * cached value even when they pass different arguments.
     */
    public String getFormattedCollectionName(DetailFormatter formatter, String noDateText) {
        if(mFormattedCollectionName == null) {
            mFormattedCollectionName = buildCollectionLabel(formatter, noDateText);
        }
        return mFormattedCollectionName;
    }

    /**
     * A null or empty name gives "". A dotted name is returned unchanged. For an undotted name, a
     * fully dated formatter makes this return the caller's noDateText. Otherwise it returns the
     * formatter's date as a three-letter month, a dot and a four-digit year.
     */
    private String buildCollectionLabel(DetailFormatter formatter, String noDateText) {
        String collectionLabel = "";
        String collectionName = getCollectionName();
        if(!TextUtils.isEmpty(collectionName)) {
            // It is considered to be a date.
            if (!collectionName.contains(".")) {
                final Date collectionTableDate = formatter.getDate();
                final boolean hasDateInformation = formatter.isFullyDated();
                if (!hasDateInformation) {
                    SimpleDateFormat noDateSdf = new SimpleDateFormat("MMM. yyyy", Locale.US);
                    // A UTC calendar keeps the month and year from shifting with the device's time
                    // zone.
                    noDateSdf.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                    noDateText = noDateSdf.format(collectionTableDate);
                }
                collectionLabel = noDateText;
            } else {
                collectionLabel = collectionName;
            }
        }

        return collectionLabel;
    }

    /**
     * Follows the same rule as the label: it returns the formatter's date only for a non-empty
     * name without a dot, and null otherwise.
     */
    public Date getCreationDate(DetailFormatter formatter) {
        Date creationDate = null;
        String collectionName = getCollectionName();
        if (!TextUtils.isEmpty(collectionName)) {
            // It is considered to be a date.
            if (!collectionName.contains(".")) {
                creationDate = formatter.getDate();
            }
        }
        return creationDate;
    }

    public TimelineType getType() {
        return mType;
    }

    public void setType(TimelineType type){
        mType = type;
    }

    /**
     * PHOTOS maps to "image" and VIDEOS to "video". The "image-video" branch is reached only when
     * the type was set to null, because the enum has just these two values.
     */
    public String getKey() {
        return getType() == TimelineType.PHOTOS
                ? "image"
                : getType() == TimelineType.VIDEOS
                ? "video"
                : "image-video";
    }

    public boolean absorb(final TimeLineDescriptionItem other) {
        // TextUtils.equals treats two null names as equal, so two unnamed items of the same type
        // also merge.
        boolean isAbsorbed = (other.mType == mType && TextUtils.equals(getCollectionName(), other.getCollectionName()));
        if (isAbsorbed) {
            // Only this item's count grows, for example 3 plus the other's 4 gives 7; the other
            // item is left unchanged.
            mNumberOfElements += other.getNumberOfElements();
        }
        return isAbsorbed;
    }

    @Override
    public String toString() {
        return "T{" + mType + "} - " + getCollectionName()
                + ", C{" + mNumberOfElements + "}";
    }

    @Override
    public GroupDescriptionItemType getGroupDescriptionItemType() {
        return GroupDescriptionItemType.TIME_LINE;
    }

    @Override
    public String getKeyOfGroupDescriptionItemType() {
        return getKey();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TimeLineDescriptionItem) {
            final TimeLineDescriptionItem item = (TimeLineDescriptionItem) o;
            // The token check applies only when both tokens are non-empty, so two items with the
            // same name but different non-empty tokens are unequal.
            if (!TextUtils.isEmpty(getContentToken()) && !TextUtils.isEmpty(item.getContentToken())) {
                return getContentToken().equals(item.getContentToken());
            }

            if (!TextUtils.isEmpty(getCollectionName()) && !TextUtils.isEmpty(item.getCollectionName())) {
                return getCollectionName().equals(item.getCollectionName());
            }
        }
        // Reached when the other object is not a timeline item, or when neither tokens nor names
        // are non-empty on both sides.
        return super.equals(o);
    }
}
