/*
 * Records a guest visit and its outgoing state: a new instance gets a "GUEST" UID, an in-progress
 * NetStatus and the current time as GuestDT, with GuestStatus starting at
 * Constant.GUEST_STATUS_IN. AckDT and CheckOutDT stay null until callers set them. The target
 * Warga and TGroup ride along as nested Parcelables. The Parcel constructor restores the written
 * UID and timestamps rather than making new ones.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

import zenvavia.com.wargakita1.data.Constant;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

public class Guest implements Parcelable {
    /**
     * GuestId is a boxed Long but parcelled with writeLong and readLong, so it must hold a value
     * when written. GuestToWargaId is parcelled with writeValue and readValue and may be null.
     */
    public Long GuestId = 14067517L;
    public String GuestName;
    public String GuestPurpose;
    public String GuestPersonalId;
    public String GuestNumber;

    public Long GuestToWargaId;
    public String GuestGroupId;

    public String UID;
    public String NetStatus;
    public String GuestDT;
    public String AckDT;
    public String CheckOutDT;

    public String GuestStatus = Constant.GUEST_STATUS_IN;
    public String GuestCreator;

    public String GuestPhoto;
    public String GuestPhotoLocal;
    public String Json;
    public String Reloop = "NO";
    public int Try = 0;
    public String IsOutgoing = "YES";

    public Warga WTo;
    public TGroup WGroup;

    /**
     * GuestDT uses yyyy-MM-dd HH:mm:ss in the default locale; GuestId keeps its field default
     * until a caller replaces it.
     */
    public Guest() {
        UID = BuildUID("GUEST");
        NetStatus = MessageDetails.STATUS_INPROGRESS;

        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
        java.util.Date date = new java.util.Date();

        GuestDT = SDF.format(date);

    }

    /**
     * Field order mirrors writeToParcel exactly: GuestId first as a long, GuestToWargaId after
     * GuestGroupId as a typed value, Try as the only int, and the two nested objects last.
     */
    protected Guest(Parcel in) {
        GuestId = in.readLong();
        GuestName = in.readString();
        GuestPurpose = in.readString();
        GuestPersonalId = in.readString();
        GuestNumber = in.readString();

        UID = in.readString();
        NetStatus = in.readString();
        GuestDT = in.readString();

        GuestGroupId = in.readString();
        GuestToWargaId = (Long) in.readValue(Long.class.getClassLoader());

        GuestStatus = in.readString();
        AckDT = in.readString();
        CheckOutDT = in.readString();
        GuestCreator = in.readString();

        GuestPhoto = in.readString();
        GuestPhotoLocal = in.readString();
        Json = in.readString();
        Reloop = in.readString();
        IsOutgoing = in.readString();
        Try = in.readInt();
        WTo = in.readParcelable(Warga.class.getClassLoader());
        // WTo and WGroup may each be null; readParcelable gives back null where writeParcelable
        // stored null.
        WGroup = in.readParcelable(TGroup.class.getClassLoader());

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(GuestId);
        dest.writeString(GuestName);
        dest.writeString(GuestPurpose);
        dest.writeString(GuestPersonalId);
        dest.writeString(GuestNumber);

        dest.writeString(UID);
        dest.writeString(NetStatus);
        dest.writeString(GuestDT);

        dest.writeString(GuestGroupId);
        dest.writeValue(GuestToWargaId);

        dest.writeString(GuestStatus);
        dest.writeString(AckDT);
        dest.writeString(CheckOutDT);
        dest.writeString(GuestCreator);

        dest.writeString(GuestPhoto);
        dest.writeString(GuestPhotoLocal);

        dest.writeString(Json);
        dest.writeString(Reloop);
        dest.writeString(IsOutgoing);
        dest.writeInt(Try);
        dest.writeParcelable(WTo,flags);
        dest.writeParcelable(WGroup,flags);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Guest> CREATOR = new Creator<Guest>() {
        @Override
        public Guest createFromParcel(Parcel in) {
            return new Guest(in);
        }

        @Override
        public Guest[] newArray(int size) {
            return new Guest[size];
        }
    };

    /**
     * UID is prefix + yyyyMMdd:HH:mm:ss + ":gu_" + a random 0 to 999; a random value of 315 gives
     * a UID ending in ":gu_315". Guests created in the same second can collide when the random
     * values match.
     */
    private String BuildUID(String messagePrefix){
        Integer RandomNumber;

        Random rand = new Random();
        RandomNumber = rand.nextInt(1000);

        SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd:HH:mm:ss", Locale.getDefault());
        java.util.Date date = new java.util.Date();
        return messagePrefix + SDF.format(date) + ":gu_" + RandomNumber.toString();
    }

    public void Clean(){
        if (this.GuestName!=null){
            this.GuestName = this.GuestName.replace("'","'");
        }

        if (this.GuestPersonalId!=null){
            this.GuestPersonalId = this.GuestPersonalId.replace("'","'");
        }

        if (this.GuestPurpose!=null){
            this.GuestPurpose = this.GuestPurpose.replace("'","'");
        }
    }
}
