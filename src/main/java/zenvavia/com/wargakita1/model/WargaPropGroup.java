/*
 * Holds a warga's properties within one group, such as position and permission flags stored as
 * strings, and passes them between Android components as a Parcelable. Warga keeps a list of these
 * and serializes it through this class's writeToParcel and CREATOR, so the write order and read
 * order below must stay identical.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WargaPropGroup implements Parcelable {

    // Fields
    public String GroupId;
    public String GroupName;
    public String Position;
    public String IsAdmin;
    public String WargaId;
    public String IsCanAddGuest;
    public String IsCanPatrol;
    /**
     * Only PrivacySetting has a default, PUBLIC; the other fields start null, and null strings
     * survive the parcel round trip unchanged.
     */
    public String PrivacySetting = "PUBLIC";

    //Parcelable
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GroupId);
        dest.writeString(GroupName);
        dest.writeString(Position);
        dest.writeString(IsAdmin);
        dest.writeString(WargaId);
        dest.writeString(IsCanAddGuest);
        dest.writeString(IsCanPatrol);
        dest.writeString(PrivacySetting);
    }
    protected WargaPropGroup(Parcel in) {
        GroupId = in.readString();
        GroupName = in.readString();
        Position = in.readString();
        IsAdmin = in.readString();
        WargaId = in.readString();
        IsCanAddGuest = in.readString();
        IsCanPatrol = in.readString();
        PrivacySetting = in.readString();
    }
    public static final Creator<WargaPropGroup> CREATOR = new Creator<WargaPropGroup>() {
        @Override
        public WargaPropGroup createFromParcel(Parcel in) {
            return new WargaPropGroup(in);
        }
        @Override
        public WargaPropGroup[] newArray(int size) {
            return new WargaPropGroup[size];
        }
    };
}
