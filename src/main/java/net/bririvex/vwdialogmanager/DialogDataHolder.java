/*
 * Holds one dialog's settings and carries them through a Parcel, so that AlertDialogFragment can
 * keep them in its argument Bundle under DIALOG_DATA and AlertDialogFactory can read them back to
 * build the dialog. writeToParcel and the Parcel constructor must handle the fields in the same
 * order, or every later field is read from the wrong place.
 */
package net.bririvex.vwdialogmanager;

import android.os.Parcel;
import android.os.Parcelable;

class DialogDataHolder implements Parcelable {

    public String dialogTag;
    public String dialogTitle;
    public String dialogMessage;
    public boolean isCancelableOnOutsideTap = false;
    public boolean isCancelableOnBackPressed = false;
    public boolean parentIsFragment = false;
    public Class<?> listenersInterface;
    /**
     * When non-zero, the title and message resource IDs take precedence over dialogTitle and
     * dialogMessage in AlertDialogFactory.
     */
    public int dialogTitleResId;
    public int dialogMessageResId;
    /**
     * A button is added only when its text ID is greater than 0, so the default of 0 leaves that
     * button out.
     */
    public int positiveButtonTextId;
    public int neutralButtonTextId;
    public int negativeButtonTextId;

    /**
     * Reads fields in the order writeToParcel wrote them, ending with the interface's class name;
     * if that name is null or names no loadable class, the exception is printed and
     * listenersInterface stays null.
     */
    protected DialogDataHolder(Parcel in) {
        dialogTag = in.readString();
        dialogTitle = in.readString();
        dialogMessage = in.readString();
        isCancelableOnOutsideTap = in.readByte() != 0;
        isCancelableOnBackPressed = in.readByte() != 0;
        parentIsFragment = in.readByte() != 0;
        dialogTitleResId = in.readInt();
        dialogMessageResId = in.readInt();
        positiveButtonTextId = in.readInt();
        neutralButtonTextId = in.readInt();
        negativeButtonTextId = in.readInt();
        try {
            listenersInterface = Class.forName(in.readString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chains down to the two-argument constructor with a null tag and title; the flags keep their
     * false defaults.
     */
    public DialogDataHolder() {
        this((String)null);
    }

    public DialogDataHolder(final String dialogTag) {
        this(dialogTag, null);
    }

    public DialogDataHolder(final String dialogTag, final String dialogTitle) {
        this.dialogTag = dialogTag;
        this.dialogTitle = dialogTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dialogTag);
        dest.writeString(dialogTitle);
        dest.writeString(dialogMessage);
        dest.writeByte((byte)(isCancelableOnOutsideTap ? 1 : 0));
        dest.writeByte((byte)(isCancelableOnBackPressed ? 1 : 0));
        dest.writeByte((byte)(parentIsFragment ? 1 : 0));
        dest.writeInt(dialogTitleResId);
        dest.writeInt(dialogMessageResId);
        dest.writeInt(positiveButtonTextId);
        dest.writeInt(neutralButtonTextId);
        dest.writeInt(negativeButtonTextId);
        // The interface name is written last, as null when none is set.
        dest.writeString(listenersInterface != null ? listenersInterface.getName() : null);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<DialogDataHolder> CREATOR = new Parcelable.Creator<DialogDataHolder>() {
        @Override
        public DialogDataHolder createFromParcel(Parcel in) {
            return new DialogDataHolder(in);
        }

        @Override
        public DialogDataHolder[] newArray(int size) {
            return new DialogDataHolder[size];
        }
    };
}
