/*
 * Describes one message exchange between a sender and a receiver warga, optionally within a group,
 * together with its body, send status and retry count, and passes it between Android components as
 * a Parcelable. A new object gets a UID and a creation stamp at construction; the Parcel
 * constructor restores both from the parcel instead, so a parcel round trip keeps the same
 * identity. The nested Warga and group objects are written with writeParcelable, which also
 * records their class.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class Wfromto implements Parcelable {

    // Fields
    public Warga WFrom;
    public Warga WTo;
    public TGroup WGroup = null;
    /**
     * Try counts attempts and starts at 0; SendStatus starts at the in-progress constant of
     * MessageDetails.
     */
    public int Try = 0;
    public String IsOutgoing = "YES";
    public String SendStatus = MessageDetails.STATUS_INPROGRESS;
    public String Reloop = "NO";
    public String Body = "";
    public String MessageCode = "";
    public String IsShow = "YES";
    //extra
    public String CreateDate;
    public String UID;

    public Wfromto() {
        UID = BuildUID("WFT");
        // CreateDate uses yyyyMMdd:HH:mm:ss in the default locale, a different layout from the
        // dash-separated stamps of the other model classes.
        CreateDate = new SimpleDateFormat("yyyyMMdd:HH:mm:ss").format(new Date());
    }

    //more getter
    public String getDate(){
        return CreateDate;
    }

    //Parcelable
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(CreateDate);
        dest.writeString(UID);
        dest.writeInt(Try);
        dest.writeString(IsOutgoing);
        dest.writeString(SendStatus);
        dest.writeString(Reloop);
        dest.writeString(Body);
        dest.writeString(MessageCode);
        dest.writeString(IsShow);
        // writeParcelable accepts null, so WGroup may stay null and is read back as null.
        dest.writeParcelable(WFrom, flags);
        dest.writeParcelable(WTo, flags);
        dest.writeParcelable(WGroup, flags);
    }
    protected Wfromto(Parcel in) {
        CreateDate = in.readString();
        UID = in.readString();
        Try = in.readInt();
        IsOutgoing = in.readString();
        SendStatus = in.readString();
        Reloop = in.readString();
        Body = in.readString();
        MessageCode = in.readString();
        IsShow = in.readString();
        WFrom = in.readParcelable(Warga.class.getClassLoader());
        WTo = in.readParcelable(Warga.class.getClassLoader());
        WGroup = in.readParcelable(TGroup.class.getClassLoader());
    }
    public static final Creator<Wfromto> CREATOR = new Creator<Wfromto>() {
        @Override
        public Wfromto createFromParcel(Parcel in) {
            return new Wfromto(in);
        }
        @Override
        public Wfromto[] newArray(int size) {
            return new Wfromto[size];
        }
    };


    // make uid from header, timestamp and a random number
    private String BuildUID(String Header) {
        Integer randomNum = new Random().nextInt(1000);
        String DateStamp = new SimpleDateFormat("yyyyMMdd:HH:mm:ss").format(new Date());
        return Header + DateStamp + ":wfromto_" + randomNum.toString();
    }
}
