/*
 * Describes who shared a file: an owner value, the owner's name and email, and an optional date
 * shared. Instances are made through the Builder or rebuilt from a Parcel, and the fields are
 * final, so changing one means copying through Builder.fromOther and building anew. In the parcel
 * the absent date is written as -1 milliseconds.
 */
package net.bririvex.nomad.data.fileinfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.github.dmstocking.optional.java.util.Optional;

import java.util.Date;

public class SharedByInfo implements Parcelable {
    public final String fOwner;
    public final String fOwnerName;
    public final String fOwnerEmail;
    public final Optional<Date> fDateShared;

    private SharedByInfo(Builder builder) {

        fOwner = builder.fOwner;
        fOwnerName = builder.fOwnerName;
        fOwnerEmail = builder.fOwnerEmail;
        // A builder with no date yields an empty Optional rather than a null field.
        fDateShared = Optional.ofNullable(builder.fDateShared);
    }

    /**
     * Reads the three strings and the date in the order writeToParcel writes them; -1 restores an
     * empty date.
     */
    protected SharedByInfo(Parcel in) {
        fOwner = in.readString();
        fOwnerName = in.readString();
        fOwnerEmail = in.readString();
        long dateSharedMillis = in.readLong();
        fDateShared = dateSharedMillis != -1
                ? Optional.of(new Date(dateSharedMillis)) : Optional.empty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fOwner);
        dest.writeString(fOwnerName);
        dest.writeString(fOwnerEmail);
        // An empty date is written as -1L so the reader can tell it apart from a real timestamp.
        dest.writeLong(fDateShared.map(Date::getTime).orElse(-1L));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SharedByInfo> CREATOR = new Creator<SharedByInfo>() {
        @Override
        public SharedByInfo createFromParcel(Parcel in) {
            return new SharedByInfo(in);
        }

        @Override
        public SharedByInfo[] newArray(int size) {
            return new SharedByInfo[size];
        }
    };

    public static class Builder {
        private String fOwner;
        private String fOwnerName;
        private String fOwnerEmail;
        private Date fDateShared;

        public Builder withOwner(String owner) {
            fOwner = owner;
            return this;
        }

        public Builder withOwnerName(String ownerName) {
            fOwnerName = ownerName;
            return this;
        }

        public Builder withOwnerEmail(String ownerEmail) {
            fOwnerEmail = ownerEmail;
            return this;
        }

        public Builder withSharedDate(Date dateShared) {
            fDateShared = dateShared;
            return this;
        }

        /**
         * Copies every field of an existing instance, turning an empty date back into null, so
         * individual values can then be overridden before build.
         */
        public Builder fromOther(SharedByInfo sharedByInfo) {
            fOwner = sharedByInfo.fOwner;
            fOwnerName = sharedByInfo.fOwnerName;
            fOwnerEmail = sharedByInfo.fOwnerEmail;
            fDateShared = sharedByInfo.fDateShared.orElse(null);
            return this;
        }

        public SharedByInfo build() {
            return new SharedByInfo(this);
        }
    }

}
