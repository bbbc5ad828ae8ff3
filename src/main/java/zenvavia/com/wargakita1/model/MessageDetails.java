/*
 * Represents one chat message, direct or group, text or file, along with its delivery and
 * file-download state, and moves it between Android components as a Parcel. Yes/no flags are kept
 * as the strings YES and NO, and states as the STATUS_ strings declared here. The Parcel
 * constructor and writeToParcel share one field order that ends with the nested parcelables WTo,
 * WFrom and XGroup. CopyMessageDetails copies the same set of fields into an existing instance.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class MessageDetails implements Parcelable {
    public long MsgId;
    public String UID;
    public String MsgDate;
    public String MsgText;
    public String MsgStatus;
    /**
     * The file state starts as STATUS_DELIVERED under either public constructor. The Parcel
     * constructor overwrites it with whatever was written.
     */
    public String FileStatus = MessageDetails.STATUS_DELIVERED;

    public int DownloadId;
    public String FileMime;
    public String FileDownloadLink;
    public String FileLocalPath;

    /**
     * These string flags start as NO, while IsLong starts as NON, so compare against the exact
     * literal.
     */
    public String IsOutgoing = "NO";
    public String IsGroupMsg = "NO";    // YES or NO
    public String IsFile = "NO";    // YES or NO
    public Warga WTo;
    public Warga WFrom;
    public TGroup XGroup;
    public String IsLong = "NON";

    public String Json;
    public String GroupId = "";
    public String Email;
    public String Reloop = "NO"; //YES or NO
    public String sSql = "";

    public String PrevMsgText = "";
    public String PrevMsgUID = "";
    public int Try = 0;

    public static String STATUS_NOTDELIVERED = "CHAT_STATUS_NOTDELIVERED";
    public static String STATUS_NOTDELIVERED_PERMANENT = "STATUS_NOTDELIVERED_PERMANENT";
    public static String STATUS_DELIVERED = "STATUS_DELIVERED";
    public static String STATUS_INBOUND_UNREAD = "STATUS_INBOUND_UNREAD";
    public static String STATUS_INBOUND_READ = "STATUS_INBOUND_READ";
    public static String STATUS_INPROGRESS = "STATUS_INPROGRESS";
    public static String STATUS_DOWNLOADED = "STATUS_DOWNLOADED";

    /**
     * Reads in exactly the order writeToParcel writes: the primitives and strings first, then WTo,
     * WFrom and XGroup. Each nested object is read with its own class's loader so its type can be
     * resolved, and a nested object written as null comes back null.
     */
    protected MessageDetails(Parcel in) {
        MsgId = in.readLong();
        UID = in.readString();
        MsgDate = in.readString();
        MsgText = in.readString();
        MsgStatus = in.readString();
        FileStatus = in.readString();
        DownloadId = in.readInt();
        FileMime = in.readString();
        FileDownloadLink = in.readString();
        FileLocalPath = in.readString();
        IsOutgoing = in.readString();
        IsGroupMsg = in.readString();
        IsFile = in.readString();
        IsLong = in.readString();
        Json = in.readString();
        GroupId = in.readString();
        Email = in.readString();
        Reloop = in.readString();
        sSql = in.readString();
        PrevMsgText = in.readString();
        PrevMsgUID = in.readString();
        Try = in.readInt();
        WTo = in.readParcelable(Warga.class.getClassLoader());
        WFrom = in.readParcelable(Warga.class.getClassLoader());
        XGroup = in.readParcelable(TGroup.class.getClassLoader());
    }

    public static final Creator<MessageDetails> CREATOR = new Creator<MessageDetails>() {
        @Override
        public MessageDetails createFromParcel(Parcel in) {
            return new MessageDetails(in);
        }

        @Override
        public MessageDetails[] newArray(int size) {
            return new MessageDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves UID and Email null and only stamps MsgDate with the current local time. Use the
     * five-argument constructor when a UID is needed.
     */
    public MessageDetails() {
        MsgDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Takes the flags and status from the arguments, derives UID from the email, and stamps
     * MsgDate. Every other field keeps its declared default.
     */
    public MessageDetails(String email, String isgroup, String isfile, String isoutgoing, String status){
        IsGroupMsg = isgroup;
        IsFile = isfile;
        IsOutgoing = isoutgoing;
        MsgStatus = status;
        UID = BuildUID(email);
        Email = email;
        MsgDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Overwrites every field with the values from the given message. Strings and numbers end up
     * equal, but WTo, WFrom and XGroup are copied as references, so both messages share those
     * objects and a change made through one is seen through the other.
     */
    public void CopyMessageDetails(MessageDetails messageDetails) {
        MsgId = messageDetails.MsgId;
        UID = messageDetails.UID;
        MsgDate = messageDetails.MsgDate;
        MsgText = messageDetails.MsgText;
        MsgStatus = messageDetails.MsgStatus;
        FileStatus = messageDetails.FileStatus;
        DownloadId = messageDetails.DownloadId;
        FileMime = messageDetails.FileMime;
        FileDownloadLink = messageDetails.FileDownloadLink;
        FileLocalPath = messageDetails.FileLocalPath;
        IsOutgoing = messageDetails.IsOutgoing;
        IsGroupMsg = messageDetails.IsGroupMsg;
        IsFile = messageDetails.IsFile;
        IsLong = messageDetails.IsLong;
        Json = messageDetails.Json;
        GroupId = messageDetails.GroupId;
        Email = messageDetails.Email;
        Reloop = messageDetails.Reloop;
        sSql = messageDetails.sSql;
        PrevMsgText = messageDetails.PrevMsgText;
        PrevMsgUID = messageDetails.PrevMsgUID;
        Try = messageDetails.Try;

        WTo = messageDetails.WTo;
        WFrom = messageDetails.WFrom;
        XGroup = messageDetails.XGroup;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(MsgId);
        dest.writeString(UID);
        dest.writeString(MsgDate);
        dest.writeString(MsgText);
        dest.writeString(MsgStatus);
        dest.writeString(FileStatus);
        dest.writeInt(DownloadId);
        dest.writeString(FileMime);
        dest.writeString(FileDownloadLink);
        dest.writeString(FileLocalPath);
        dest.writeString(IsOutgoing);
        dest.writeString(IsGroupMsg);
        dest.writeString(IsFile);
        dest.writeString(IsLong);
        dest.writeString(Json);
        dest.writeString(GroupId);
        dest.writeString(Email);
        dest.writeString(Reloop);
        dest.writeString(sSql);
        dest.writeString(PrevMsgText);
        dest.writeString(PrevMsgUID);
        dest.writeInt(Try);
        // writeParcelable records each nested object's class with it, which is why the reader
        // needs a class loader. A null object is accepted.
        dest.writeParcelable(WTo, flags);
        dest.writeParcelable(WFrom, flags);
        dest.writeParcelable(XGroup, flags);
    }

    /**
     * Joins the email, the current local time as yyyyMMdd:HH:mm:ss, a colon, and a random number
     * from 0 to 999998 that is not zero-padded, so the length varies. For email x@y the shape is
     * x@y, eight date digits, a colon-separated time, a colon, then a number such as 4021. Two
     * calls with the same email in the same second differ only in the random part. A null email
     * yields the prefix null.
     */
    private String BuildUID(String email){
        Integer r = new Random().nextInt(999999);
        return email + new SimpleDateFormat("yyyyMMdd:HH:mm:ss", Locale.getDefault()).format(new Date()) + ":" + r.toString();
    }

    /**
     * Doubles each apostrophe in MsgText only. PrevMsgText and the other text fields are
     * untouched, and repeated calls keep doubling.
     */
    public void Clean(){
        if (MsgText != null) MsgText = MsgText.replace("'", "''");
    }
}
