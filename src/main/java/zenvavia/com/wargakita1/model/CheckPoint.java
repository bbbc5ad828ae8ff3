/*
 * Records one checkpoint visit as an outgoing item: a new instance gets a generated UID, an
 * in-progress NetStatus and the current time in LastCheck. Callers fill the other public fields,
 * and the record, including the sending Warga, travels between components through Parcel. The
 * Parcel constructor restores the written UID and LastCheck instead of generating new ones, so an
 * item keeps its identity across the trip. Reloop, Try and IsOutgoing start as "NO", 0 and "YES".
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

public class CheckPoint implements Parcelable {
    public String ChkPointId;
    public String ChkPointName;
    public String ChkPointDesc;
    public String LastCheckUserName;
    public String LastCheck;

    public String Json;

    public String Reloop = "NO";
    public int Try = 0;
    public String IsOutgoing = "YES";

    public String UID;
    public String NetStatus;


    public String GroupId = "0";
    public String GroupName;

    public Warga WFrom;


    /**
     * Stamps each new object at construction time; LastCheck uses yyyy-MM-dd HH:mm:ss in the
     * default locale.
     */
    public CheckPoint() {
        this.UID = BuildUID("WK");
        this.NetStatus = MessageDetails.STATUS_INPROGRESS;

        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
        java.util.Date date = new java.util.Date();
        this.LastCheck = SDF.format(date);
    }

    /**
     * Reads in the same order writeToParcel writes: eleven strings, then Try as an int, then
     * GroupId, then WFrom. Any mismatch shifts every later field.
     */
    protected CheckPoint(Parcel in) {
        ChkPointId = in.readString();
        ChkPointName = in.readString();
        ChkPointDesc = in.readString();
        LastCheckUserName = in.readString();
        LastCheck = in.readString();
        GroupName = in.readString();
        UID = in.readString();
        NetStatus = in.readString();
        Json = in.readString();
        Reloop = in.readString();
        IsOutgoing = in.readString();
        Try = in.readInt();
        GroupId = in.readString();
        // WFrom may be null; writeParcelable records a null marker and readParcelable returns null
        // for it.
        WFrom = in.readParcelable(Warga.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ChkPointId);
        dest.writeString(ChkPointName);
        dest.writeString(ChkPointDesc);
        dest.writeString(LastCheckUserName);
        dest.writeString(LastCheck);
        dest.writeString(GroupName);
        dest.writeString(UID);
        dest.writeString(NetStatus);

        dest.writeString(Json);
        dest.writeString(Reloop);
        dest.writeString(IsOutgoing);
        dest.writeInt(Try);
        dest.writeString(GroupId);
        dest.writeParcelable(WFrom,flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CheckPoint> CREATOR = new Creator<CheckPoint>() {
        @Override
        public CheckPoint createFromParcel(Parcel in) {
            return new CheckPoint(in);
        }

        @Override
        public CheckPoint[] newArray(int size) {
            return new CheckPoint[size];
        }
    };

    /**
     * Builds prefix + time as yyyyMMdd:HH:mm:ss + ":cp_" + a random number from 0 to 999, not
     * zero-padded; with random value 7 the UID ends in ":cp_7". Two objects made in the same
     * second get the same UID whenever their random values match.
     */
    private String BuildUID(String messagePrefix){
        Integer RandomNumber;

        Random rand = new Random();
        RandomNumber = rand.nextInt(1000);

        SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd:HH:mm:ss", Locale.getDefault());
        java.util.Date date = new java.util.Date();
        return messagePrefix + SDF.format(date) + ":cp_" + RandomNumber.toString();
    }

    public void Clean(){
        if (this.ChkPointName!=null){
            this.ChkPointName = this.ChkPointName.replace("'","'");
        }

        if (this.ChkPointDesc!=null){
            this.ChkPointDesc = this.ChkPointDesc.replace("'","'");
        }
    }
}
