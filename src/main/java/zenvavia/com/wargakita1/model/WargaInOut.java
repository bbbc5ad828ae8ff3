/*
 * Records one in or out event of a warga, with the guard who logged it and the group it belongs
 * to, and carries it between Android components as a Parcelable. The no-argument constructor
 * stamps WIODT with the current time, while the Parcel constructor, reached via CREATOR, restores
 * WIODT and the other fields in the order writeToParcel wrote them.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * class to hold data for WargaInOut, in and out records of a warga
 */
public class WargaInOut implements Parcelable{

    //data contructor
    public WargaInOut() {
        //set current date and create formatter
        Date CurrentDate = new Date();
        // Formats in the device's default locale and time zone; HH is the two-digit 24-hour field,
        // so a moment at five past nine in the evening shows as 21:05 after the date part.
        SimpleDateFormat TempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        this.WIODT = TempDate.format(CurrentDate);
    }

    // Fields
    public String WIOId;
    public String WIOWargaId;
    public String WIOName;
    public String WIODT;
    public String WIOGuardId;
    public String WIOGuardName;
    public String WIOGroupId;
    /**
     * A text flag defaulting to the string NO rather than a boolean, and it is parcelled as a
     * string.
     */
    public String WIOIsOut = "NO";

    //Parcelable
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(WIOId);
        dest.writeString(WIOWargaId);
        dest.writeString(WIOName);
        dest.writeString(WIODT);
        dest.writeString(WIOGuardId);
        dest.writeString(WIOGuardName);
        dest.writeString(WIOGroupId);
        dest.writeString(WIOIsOut);
    }
    protected WargaInOut(Parcel in) {
        WIOId = in.readString();
        WIOWargaId = in.readString();
        WIOName = in.readString();
        WIODT = in.readString();
        WIOGuardId = in.readString();
        WIOGuardName = in.readString();
        WIOGroupId = in.readString();
        WIOIsOut = in.readString();
    }
    public static final Creator<WargaInOut> CREATOR = new Creator<WargaInOut>() {
        @Override
        public WargaInOut createFromParcel(Parcel in) {
            return new WargaInOut(in);
        }
        @Override
        public WargaInOut[] newArray(int size) {
            return new WargaInOut[size];
        }
    };
}
