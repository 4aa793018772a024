/*
 * Carries one storage-use record across processes as a Parcelable: the Parcel constructor, reached
 * through CREATOR, rebuilds it and writeToParcel flattens it.
 */
package com.vallevel.service.userdirectory;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's storage use for one data type, as in the Storage table: type, available and
 * occupied space, number of items.
 */
public class UserData implements Parcelable {
    public int type;
    public long availableSpace;
    public long occupiedSpace;
    public long number;

    public static final Parcelable.Creator<UserData> CREATOR = new Parcelable.Creator<UserData>() {
        public UserData createFromParcel(Parcel in) {
            return new UserData(in);
        }

        public UserData[] newArray(int size) {
            return new UserData[size];
        }
    };

    /**
     * Fields must be read in the order writeToParcel writes them: int type, then available space,
     * occupied space and number as longs.
     */
    public UserData(Parcel in) {
        type = in.readInt();
        availableSpace = in.readLong();
        occupiedSpace = in.readLong();
        number = in.readLong();
    }

    @Override
    public int describeContents() {
        // 0 means the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeLong(availableSpace);
        dest.writeLong(occupiedSpace);
        dest.writeLong(number);
    }
}
