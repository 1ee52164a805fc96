/*
 * Carries a List inside a Bundle or Intent as a Parcelable. writeToParcel writes the list with
 * writeList, and CREATOR rebuilds it through the Parcel constructor, which reads the values back
 * into a new ArrayList.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 传递List<T>的列表
 */
public class ParcelableList<T> implements Parcelable {
    private List<T> items = new ArrayList<>();


    public ParcelableList(Parcel in) {
        in.readList(items, getClass().getClassLoader());
    }

    /**
     * Keeps the given list itself, so getItems returns the caller's list and later changes to it
     * show through.
     */
    public ParcelableList(List<T> items) {
        this.items = items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeList(items);
    }

    public int size() {
        return items.size();
    }

    public List<T> getItems() {
        return items;
    }

    public static final Creator<ParcelableList> CREATOR = new Creator<ParcelableList>() {
        @Override
        public ParcelableList createFromParcel(Parcel in) {
            return new ParcelableList(in);
        }

        @Override
        public ParcelableList[] newArray(int size) {
            return new ParcelableList[size];
        }
    };
}
