/*
 * Holds a group's profile, contact details and settings as public fields, and either moves it
 * between Android components as a Parcel or copies it into another instance. The Parcel
 * constructor, writeToParcel and CopyTGroup each handle the same eighteen fields in one shared
 * order, with Creator before CreateDate. Settings such as IsFeedOnly and IsMuteBriker are ints,
 * while SecureLevel and EnableFeaSecurity are strings. Clean escapes three of the free-text
 * fields.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TGroup implements Parcelable {
    public String GroupId;
    public String PICEmail;
    public String PICName;
    public String CreateDate;
    /**
     * This String field shares its name with the Parcelable.Creator type. Java tells fields and
     * types apart by context, so the CREATOR declaration below still refers to the type.
     */
    public String Creator;
    public String GroupName;
    public String GroupAddress;
    public String GroupPhoto;
    public String GroupType;
    public String GroupPhone;
    public String GroupIceIdentity;
    public String GroupDescription;
    public String GroupJoinMode;
    /**
     * A new group starts with no unread messages, SecureLevel text 0.0, EnableFeaSecurity NO, and
     * both int flags at 0.
     */
    public int Unread = 0;
    public String SecureLevel = "0.0";
    public int IsFeedOnly = 0;
    public String EnableFeaSecurity = "NO";
    public int IsMuteBriker = 0;

    /**
     * Stamps CreateDate with the current local time as yyyy-MM-dd HH:mm:ss. The other text fields
     * stay null.
     */
    public TGroup() {
        Date dt = new Date();
        CreateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dt);
    }

    /**
     * This public Parcel constructor reads Creator before CreateDate, the reverse of their
     * declaration order, exactly as writeToParcel writes them. Keep the two in step.
     */
    public TGroup(Parcel in) {
        GroupId = in.readString();
        PICEmail = in.readString();
        PICName = in.readString();
        Creator = in.readString();
        CreateDate = in.readString();
        GroupName = in.readString();
        GroupAddress = in.readString();
        GroupPhoto = in.readString();
        GroupType = in.readString();
        GroupPhone = in.readString();
        GroupIceIdentity = in.readString();
        GroupDescription = in.readString();
        GroupJoinMode = in.readString();
        Unread = in.readInt();
        SecureLevel = in.readString();
        IsFeedOnly = in.readInt();
        EnableFeaSecurity = in.readString();
        IsMuteBriker = in.readInt();
    }

    public static final Creator<TGroup> CREATOR = new Creator<TGroup>() {
        @Override
        public TGroup createFromParcel(Parcel in) {
            return new TGroup(in);
        }

        @Override
        public TGroup[] newArray(int size) {
            return new TGroup[size];
        }
    };

    /**
     * Copies all eighteen fields from the given group. Each one is a String or an int, so the two
     * objects share no mutable state afterwards.
     */
    public void CopyTGroup(TGroup tGroup){
        GroupId = tGroup.GroupId;
        PICEmail = tGroup.PICEmail;
        PICName = tGroup.PICName;
        Creator = tGroup.Creator;
        CreateDate = tGroup.CreateDate;
        GroupName = tGroup.GroupName;
        GroupAddress = tGroup.GroupAddress;
        GroupPhoto = tGroup.GroupPhoto;
        GroupType = tGroup.GroupType;
        GroupPhone = tGroup.GroupPhone;
        GroupIceIdentity = tGroup.GroupIceIdentity;
        GroupDescription = tGroup.GroupDescription;
        GroupJoinMode = tGroup.GroupJoinMode;
        Unread = tGroup.Unread;
        SecureLevel = tGroup.SecureLevel;
        IsFeedOnly = tGroup.IsFeedOnly;
        EnableFeaSecurity = tGroup.EnableFeaSecurity;
        IsMuteBriker = tGroup.IsMuteBriker;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GroupId);
        dest.writeString(PICEmail);
        dest.writeString(PICName);
        dest.writeString(Creator);
        dest.writeString(CreateDate);
        dest.writeString(GroupName);
        dest.writeString(GroupAddress);
        dest.writeString(GroupPhoto);
        dest.writeString(GroupType);
        dest.writeString(GroupPhone);
        dest.writeString(GroupIceIdentity);
        dest.writeString(GroupDescription);
        dest.writeString(GroupJoinMode);
        dest.writeInt(Unread);
        dest.writeString(SecureLevel);
        dest.writeInt(IsFeedOnly);
        dest.writeString(EnableFeaSecurity);
        dest.writeInt(IsMuteBriker);
    }

    /**
     * Doubles each apostrophe in GroupName, GroupAddress and GroupDescription, so it's becomes
     * it''s. Other text fields such as PICName are left as they are, and repeated calls keep
     * doubling.
     */
    public void Clean(){
        if (GroupName != null) GroupName = GroupName.replace("'", "''");
        if (GroupAddress != null) GroupAddress = GroupAddress.replace("'", "''");
        if (GroupDescription != null) GroupDescription = GroupDescription.replace("'", "''");
    }
}
