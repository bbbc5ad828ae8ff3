/*
 * Summarises one conversation entry: the message text and date, sender details, group flags and an
 * unread count. The entry can travel as a Parcel or be copied into an existing instance. The
 * parcel order differs from the order the fields are declared in, with UID and then Unread at the
 * end, and CopySnippet, the Parcel constructor and writeToParcel all cover the same thirteen
 * fields.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Snippet implements Parcelable {
    public int MsgId;
    public String UID;
    public String Pic;
    public String Name;
    public String MsgText;
    public String MsgDate;
    public String IsGroupMsg;
    public String GroupId;
    public String Email;
    public String IsOutgoing;
    public String MsgStatus;
    public int Unread;
    public String GroupSenderName;

    public Snippet() {
    }

    /**
     * MsgId is read as an int, and UID is read second to last, just before Unread. Any reordering
     * here must be mirrored in writeToParcel.
     */
    protected Snippet(Parcel in) {
        MsgId = in.readInt();
        Pic = in.readString();
        Name = in.readString();
        MsgText = in.readString();
        MsgDate = in.readString();
        IsGroupMsg = in.readString();
        GroupId = in.readString();
        Email = in.readString();
        IsOutgoing = in.readString();
        MsgStatus = in.readString();
        GroupSenderName = in.readString();
        UID = in.readString();
        Unread = in.readInt();
    }

    public static final Creator<Snippet> CREATOR = new Creator<Snippet>() {
        @Override
        public Snippet createFromParcel(Parcel in) {
            return new Snippet(in);
        }

        @Override
        public Snippet[] newArray(int size) {
            return new Snippet[size];
        }
    };

    /**
     * Overwrites all thirteen fields with those of the given snippet. Every field is a String or
     * an int, so the two objects share no mutable state afterwards. A null argument throws
     * NullPointerException on the first access.
     */
    public void CopySnippet(Snippet snippet){
        MsgId = snippet.MsgId;
        Pic = snippet.Pic;
        Name = snippet.Name;
        MsgText = snippet.MsgText;
        MsgDate = snippet.MsgDate;
        IsGroupMsg = snippet.IsGroupMsg;
        GroupId = snippet.GroupId;
        Email = snippet.Email;
        IsOutgoing = snippet.IsOutgoing;
        MsgStatus = snippet.MsgStatus;
        GroupSenderName = snippet.GroupSenderName;
        UID = snippet.UID;
        Unread = snippet.Unread;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the same order the Parcel constructor reads, including UID before the trailing
     * Unread count.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(MsgId);
        dest.writeString(Pic);
        dest.writeString(Name);
        dest.writeString(MsgText);
        dest.writeString(MsgDate);
        dest.writeString(IsGroupMsg);
        dest.writeString(GroupId);
        dest.writeString(Email);
        dest.writeString(IsOutgoing);
        dest.writeString(MsgStatus);
        dest.writeString(GroupSenderName);
        dest.writeString(UID);
        dest.writeInt(Unread);
    }
}
