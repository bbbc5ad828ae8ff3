/*
 * Holds one purpose entry with its id and group id, and moves the three strings through an Android
 * Parcel in a fixed order.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MGuestPurpose implements Parcelable {
    public String MguestPurposeId;
    public String GroupId;
    public String PurposeEntry;
    public MGuestPurpose() {
    }

    /**
     * This constructor is public, yet it still expects the exact order writeToParcel uses: id,
     * then group, then entry.
     */
    public MGuestPurpose(Parcel in) {
        MguestPurposeId = in.readString();
        GroupId = in.readString();
        PurposeEntry = in.readString();
    }

    public static final Creator<MGuestPurpose> CREATOR = new Creator<MGuestPurpose>() {
        @Override
        public MGuestPurpose createFromParcel(Parcel in) {
            return new MGuestPurpose(in);
        }

        @Override
        public MGuestPurpose[] newArray(int size) {
            return new MGuestPurpose[size];
        }
    };

    /**
     * Doubles each apostrophe in PurposeEntry only and leaves the ids as they are. Repeated calls
     * keep doubling.
     */
    public void Clean(){
        if (PurposeEntry != null) PurposeEntry = PurposeEntry.replace("'", "''");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(MguestPurposeId);
        dest.writeString(GroupId);
        dest.writeString(PurposeEntry);
    }
}
