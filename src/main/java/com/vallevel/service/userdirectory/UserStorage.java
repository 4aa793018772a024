/*
 * Holds a start and end time with a list of UserData entries, and carries them between components
 * as an Android Parcelable.
 */
package com.vallevel.service.userdirectory;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UserStorage implements Parcelable {
    public long startTime;
    public long endTime;
    
    public ArrayList<UserData> userData;

    public static final Parcelable.Creator<UserStorage> CREATOR = new Parcelable.Creator<UserStorage>() {
        public UserStorage createFromParcel(Parcel in) {
            return new UserStorage(in);
        }

        public UserStorage[] newArray(int size) {
            return new UserStorage[size];
        }
    };
    
    /**
     * Reads in the order writeToParcel writes: start time, end time, then the typed list; changing
     * one order without the other corrupts every field read after it.
     */
    public UserStorage(Parcel in) {
        startTime = in.readLong();
        endTime = in.readLong();
        userData = new ArrayList<UserData>();
        in.readTypedList(userData, UserData.CREATOR);
    }

    public UserStorage() {
        userData = new ArrayList<UserData>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeTypedList(userData);
    }
}
