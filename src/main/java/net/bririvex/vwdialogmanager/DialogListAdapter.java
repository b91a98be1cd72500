/*
 * Pairs a ListAdapter with the click listener for its rows. AlertDialogFactory gets one from the
 * listener interface's @Adapter method and passes both parts to AlertDialog.Builder.setAdapter.
 */
package net.bririvex.vwdialogmanager;

import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ListAdapter;

/**
 * Holder for the list adapter and on click listener
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class DialogListAdapter implements Parcelable {

    ListAdapter adapter;
    DialogInterface.OnClickListener listener;

    public DialogListAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    // Reads the adapter first and then the listener, each with its interface's class loader,
    // matching the order in writeToParcel.
    protected DialogListAdapter(Parcel in) {
        adapter = (ListAdapter)in.readValue(ListAdapter.class.getClassLoader());
        listener = (DialogInterface.OnClickListener)in.readValue(DialogInterface.OnClickListener.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue only accepts types that Parcel knows how to write, so the adapter and
        // listener must be such values for this to work.
        dest.writeValue(adapter);
        dest.writeValue(listener);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<DialogListAdapter> CREATOR = new Parcelable.Creator<DialogListAdapter>() {
        @Override
        public DialogListAdapter createFromParcel(Parcel in) {
            return new DialogListAdapter(in);
        }

        @Override
        public DialogListAdapter[] newArray(int size) {
            return new DialogListAdapter[size];
        }
    };
}
