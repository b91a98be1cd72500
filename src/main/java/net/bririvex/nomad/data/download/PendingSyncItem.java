/*
 * Holds a resource URI, a flag for opening after sync and a list position, and flattens them into
 * an Android Parcel so the item can be passed between components and rebuilt by CREATOR.
 */
package net.bririvex.nomad.data.download;

import android.os.Parcel;
import android.os.Parcelable;

public class PendingSyncItem implements Parcelable {

    public String fResourceUri;
    public boolean fShouldOpen;

    //Location of an item in the list.
    public int fPos;

    public PendingSyncItem(String resourceUri, boolean shouldOpen, int pos) {
        fResourceUri = resourceUri;
        fShouldOpen = shouldOpen;
        fPos = pos;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them.
     */
    public PendingSyncItem(Parcel parcel) {
        fResourceUri = parcel.readString();
        // The boolean travels as a single byte, 1 for true and 0 for false.
        fShouldOpen = parcel.readByte() != 0;
        fPos = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fResourceUri);
        dest.writeByte((byte) (fShouldOpen ? 1 : 0));
        dest.writeInt(fPos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PendingSyncItem> CREATOR = new Creator<PendingSyncItem>() {
        @Override
        public PendingSyncItem createFromParcel(Parcel in) {
            return new PendingSyncItem(in);
        }

        @Override
        public PendingSyncItem[] newArray(int size) {
            return new PendingSyncItem[size];
        }
    };
}
