/*
 * Represents one feed post, with text, an optional file, group data, the sending Warga and
 * outgoing-delivery state. Each constructor generates a UID from a prefix, the current second and
 * a random number. The Parcel constructor and CopyFeed instead carry an existing UID over, so a
 * post keeps its identity when passed between components or copied. Fields are public and filled
 * by callers; only id is private, reached through getId and setId.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Feed implements Parcelable {
    private long id;
    public String FeedId;
    public String FeedTitle;
    public String FeedText;
    public String CreateDate;
    public String FeedLocalFile;
    public String FileStatus;
    public int DownloadId;
    public String FeedFileType = "image";

    public String FeedPhoto;
    public String FeedType;
    /**
     * Named values for FeedType.
     */
    public static String FEED_TYPE_FRIEND = "Friend";
    public static String FEED_TYPE_GROUP = "Group";
    public String FeedGroupId;
    public String FeedGroupName;
    public String GroupPhoto;

    public String UID;
    public String Json;

    public int Try = 0;
    public String IsOutgoing = "YES";
    /**
     * FeedStatus starts in progress, and FeedReserved starts as an empty string rather than null.
     */
    public String FeedStatus = MessageDetails.STATUS_INPROGRESS;
    public String Reloop = "NO";
    public String FeedReserved = "";


    public Warga WFrom;

    /**
     * Default UID prefix is "FEED"; CreateDate stays null here.
     */
    public Feed() {
        this.UID = BuildUID("FEED");
    }

    /**
     * The second argument is stored in CreateDate; the UID is generated with the lowercase prefix
     * "feed", not taken from the argument.
     */
    public Feed(long id, String UID) {
        this.id = id;
        this.CreateDate = UID;
        this.UID = BuildUID("feed");
    }

    /**
     * Uses the sender's Email as UID prefix, or "noemail" when WFrom is null; CreateDate is left
     * null.
     */
    public Feed(long id, String modifiedDate, Warga WFrom, int deleteFlag) {
        this.id = id;
        this.WFrom = WFrom;
        if (this.WFrom!=null){
            this.UID = BuildUID(WFrom.Email);
        }
        else{
            this.UID= BuildUID("noemail");
        }

    }

    /**
     * WFrom must be non-null, because its Email is read without a check. CreateDate is set to the
     * current time as yyyy-MM-dd HH:mm:ss.
     */
    public Feed(long id,  String modifiedDate, Warga WFrom, String Status, int deleteFlag) {
        this.id = id;
        this.WFrom = WFrom;
        this.UID = BuildUID(WFrom.Email);
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
        java.util.Date date = new java.util.Date();
        this.CreateDate = SDF.format(date);
    }

    /**
     * Order must match writeToParcel field for field: id as a long, the strings, DownloadId and
     * Try as ints at their own positions, WFrom last.
     */
    protected Feed(Parcel in) {
        id = in.readLong();
        FeedId = in.readString();
        FeedTitle = in.readString();
        FeedText = in.readString();
        CreateDate = in.readString();
        FeedLocalFile = in.readString();
        FileStatus = in.readString();
        DownloadId = in.readInt();
        FeedFileType = in.readString();

        FeedPhoto = in.readString();
        FeedType = in.readString();
        FeedGroupId = in.readString();
        FeedGroupName = in.readString();
        GroupPhoto = in.readString();
        UID = in.readString();
        Json = in.readString();

        Try = in.readInt();
        IsOutgoing = in.readString();
        FeedStatus = in.readString();
        Reloop = in.readString();
        FeedReserved = in.readString();

        WFrom = in.readParcelable(Warga.class.getClassLoader());
    }

    /**
     * Copies every field, including the private id and the UID, so the target becomes the same
     * post. WFrom is shared by reference, so changes to that Warga show through both Feeds.
     */
    public void CopyFeed(Feed src){
        this.id = src.id;
        this.FeedId = src.FeedId;
        this.FeedTitle = src.FeedTitle;
        this.FeedText = src.FeedText;
        this.CreateDate = src.CreateDate;
        this.FeedLocalFile = src.FeedLocalFile;
        this.FileStatus = src.FileStatus;
        this.DownloadId = src.DownloadId;
        this.FeedFileType = src.FeedFileType;
        this.FeedPhoto = src.FeedPhoto;

        this.FeedType = src.FeedType;
        this.FeedGroupId = src.FeedGroupId;
        this.FeedGroupName = src.FeedGroupName;
        this.GroupPhoto = src.GroupPhoto;
        this.UID = src.UID;
        this.Json = src.Json;
        this.Try = src.Try;
        this.IsOutgoing = src.IsOutgoing;

        this.FeedStatus = src.FeedStatus;
        this.Reloop = src.Reloop;
        this.FeedReserved = src.FeedReserved;

        this.WFrom = src.WFrom;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns CreateDate, which is null after the constructors that don't set it.
     */
    public String getDate() {
        return CreateDate;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(FeedId);
        dest.writeString(FeedTitle);
        dest.writeString(FeedText);
        dest.writeString(CreateDate);
        dest.writeString(FeedLocalFile);
        dest.writeString(FileStatus);
        dest.writeInt(DownloadId);
        dest.writeString(FeedFileType);
        dest.writeString(FeedPhoto);

        dest.writeString(FeedType);
        dest.writeString(FeedGroupId);
        dest.writeString(FeedGroupName);
        dest.writeString(GroupPhoto);
        dest.writeString(UID);
        dest.writeString(Json);

        dest.writeInt(Try);
        dest.writeString(IsOutgoing);
        dest.writeString(FeedStatus);
        dest.writeString(Reloop);
        dest.writeString(FeedReserved);

        dest.writeParcelable(WFrom,flags);
    }

    public static final Creator<Feed> CREATOR = new Creator<Feed>() {
        @Override
        public Feed createFromParcel(Parcel in) {
            return new Feed(in);
        }

        @Override
        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };

    /**
     * Same scheme as the other models but with ":feed_": prefix, yyyyMMdd:HH:mm:ss time, then 0 to
     * 999. When the prefix is an email, the UID starts with that address.
     */
    private String BuildUID(String messagePrefix){
        Integer RandomNumber;

        Random rand = new Random();
        RandomNumber = rand.nextInt(1000);

        SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd:HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return messagePrefix + SDF.format(date) + ":feed_" + RandomNumber.toString();
    }

    public void Clean(){
        if (this.FeedTitle!=null){
            this.FeedTitle = this.FeedTitle.replace("'","'");
        }

        if (this.FeedText!=null){
            this.FeedText = this.FeedText.replace("'","'");
        }
    }
}
