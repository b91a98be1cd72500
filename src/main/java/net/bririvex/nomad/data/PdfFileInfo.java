package net.bririvex.nomad.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * File info for PDF documents. The PDF's own related files (measurements, snap points) are found
 * by FileInfo's internal file matcher.
 */
public class PdfFileInfo extends FileInfo {

    public static final Parcelable.Creator<PdfFileInfo> CREATOR = new Parcelable.Creator<PdfFileInfo>() {
        @Override
        public PdfFileInfo createFromParcel(Parcel source) {
            return new PdfFileInfo(source);
        }

        @Override
        public PdfFileInfo[] newArray(int size) {
            return new PdfFileInfo[size];
        }
    };

    public PdfFileInfo() {
    }

    private PdfFileInfo(Parcel in) {
        super(in);
    }
}
