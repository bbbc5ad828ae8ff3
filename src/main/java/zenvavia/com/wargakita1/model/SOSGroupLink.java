/*
 * Links one group id to another with a status, plus a GroupName text field. It moves the five
 * strings through an Android Parcel in the order that writeToParcel and the Parcel constructor
 * share.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SOSGroupLink implements Parcelable {
    public String EGroupLinkId;
    public String EGroupId;
    public String ELinkedGroupId;
    public String Status;

    /**
     * GroupName is parcelled last, after Status. Keep that position in both the reader and the
     * writer.
     */
    public String GroupName;
    public SOSGroupLink() {
    }

    protected SOSGroupLink(Parcel in) {
        EGroupLinkId = in.readString();
        EGroupId = in.readString();
        ELinkedGroupId = in.readString();
        Status = in.readString();
        GroupName = in.readString();
    }

    public static final Creator<SOSGroupLink> CREATOR = new Creator<SOSGroupLink>() {
        @Override
        public SOSGroupLink createFromParcel(Parcel in) {
            return new SOSGroupLink(in);
        }

        @Override
        public SOSGroupLink[] newArray(int size) {
            return new SOSGroupLink[size];
        }
    };

    /**
     * Doubles each apostrophe in GroupName, the only free-text field here. The ids and Status are
     * untouched, and calling it twice doubles them again.
     */
    public void Clean(){
        if (GroupName != null) GroupName = GroupName.replace("'", "''");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(EGroupLinkId);
        dest.writeString(EGroupId);
        dest.writeString(ELinkedGroupId);
        dest.writeString(Status);
        dest.writeString(GroupName);
    }
}
