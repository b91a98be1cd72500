/*
 * Immutable, parcelable snapshot of one download's id, name, URI, status, path and byte counts,
 * built through its Builder or restored from a Parcel. writeToParcel and the Parcel constructor
 * must handle the fields in the same order, and equality and hashing depend on the download path
 * alone.
 */
package bririvex.net.filedownloader;

import android.os.Parcel;
import android.os.Parcelable;

public final class DownloadProgress implements Parcelable {

    public final long fId;
    public final String fDownloadUri;
    public final DownloadStatus fDownloadStatus;
    public final String fDownloadName;
    public final String fDownloadPath;
    public final long fBytesDownloaded;
    public final long fBytesTotal;

    /**
     * Percent complete, truncated: 250 of 1000 bytes gives 25. With a zero total, 0 downloaded
     * gives NaN, which casts to 0, and any positive count gives infinity, which casts to
     * Integer.MAX_VALUE.
     */
    public int getProgress() {
        return (int) (((double) fBytesDownloaded / (double) fBytesTotal) * 100);
    }

    private DownloadProgress(Builder builder) {
        fId = builder.fId;
        fDownloadName = builder.fDownloadName;
        fDownloadUri = builder.fDownloadUri;
        fDownloadStatus = builder.fDownloadStatus;
        fDownloadPath = builder.fDownloadPath;
        fBytesDownloaded = builder.fBytesDownloaded;
        fBytesTotal = builder.fBytesTotal;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to one side must
     * be mirrored in the other.
     */
    public DownloadProgress(Parcel parcel) {
        fId = parcel.readLong();
        fDownloadName = parcel.readString();
        fDownloadUri = parcel.readString();
        // The status travels as its constant name and is resolved with the enum's built-in
        // valueOf(String), not the int lookup.
        fDownloadStatus = DownloadStatus.valueOf(parcel.readString());
        fDownloadPath = parcel.readString();
        fBytesDownloaded = parcel.readLong();
        fBytesTotal = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(fId);
        dest.writeString(fDownloadName);
        dest.writeString(fDownloadUri);
        // Calls name(), so a null status throws NullPointerException here.
        dest.writeString(fDownloadStatus.name());
        dest.writeString(fDownloadPath);
        dest.writeLong(fBytesDownloaded);
        dest.writeLong(fBytesTotal);
    }

    /**
     * Required by the Parcelable contract so the framework can recreate instances and arrays from
     * a Parcel.
     */
    public static final Creator<DownloadProgress> CREATOR = new Creator<DownloadProgress>() {
        @Override
        public DownloadProgress createFromParcel(Parcel in) {
            return new DownloadProgress(in);
        }

        @Override
        public DownloadProgress[] newArray(int size) {
            return new DownloadProgress[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Two snapshots with the same path are equal even if id, status or byte counts differ; a
        // null path throws NullPointerException.
        if (o instanceof DownloadProgress
                && fDownloadPath.equals(((DownloadProgress) o).fDownloadPath)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals because both use only the path.
        return fDownloadPath.hashCode();
    }

    @Override
    public String toString() {
        return "Download progress - " + "[id: " + fId+ ", " +
                "name: " + fDownloadName + ", " +
                "url: " + fDownloadUri + ", " +
                "status: " + fDownloadStatus.name() + ", " +
                "path: " + fDownloadPath + ", " +
                "bytes downloaded: " + fBytesDownloaded + " " + "bytes total: " + fBytesTotal + "]";
    }
    /**
     * Builds a DownloadProgress object
     */
    public static class Builder {

        private final String fDownloadName;
        private final String fDownloadUri;
        private final String fDownloadPath;
        private long fId;
        private DownloadStatus fDownloadStatus;
        private long fBytesDownloaded;
        private long fBytesTotal;

        public Builder(String downloadName, String downloadUri, String downloadPath, DownloadStatus status) {
            fDownloadName = downloadName;
            fDownloadUri = downloadUri;
            fDownloadPath = downloadPath;
            fDownloadStatus = status;
            // Until withId is called the id is -1, and both byte counts stay 0 until set.
            fId = -1;
            fBytesTotal = 0;
            fBytesDownloaded = 0;
        }

        public Builder withId(long id) {
            fId = id;
            return this;
        }

        public Builder withBytesDownloaded(long bytes) {
            fBytesDownloaded = bytes;
            return this;
        }

        public Builder withBytesTotal(long bytes) {
            fBytesTotal = bytes;
            return this;
        }

        public Builder withDownloadStatus(DownloadStatus downloadStatus) {
            fDownloadStatus = downloadStatus;
            return this;
        }

        /**
         * Copies every field, so a caller can change just the status or byte counts of an existing
         * snapshot and build a new one.
         */
        public static Builder fromExisting(DownloadProgress downloadProgress) {
            return new Builder(downloadProgress.fDownloadName,
                    downloadProgress.fDownloadUri, downloadProgress.fDownloadPath, downloadProgress.fDownloadStatus)
                    .withId(downloadProgress.fId)
                    .withBytesDownloaded(downloadProgress.fBytesDownloaded)
                    .withBytesTotal(downloadProgress.fBytesTotal);
        }

        public DownloadProgress build() {
            return new DownloadProgress(this);
        }
    }
}
