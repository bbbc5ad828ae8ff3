/*
 * Tracks whether a warga has seen a status, using a text flag that defaults to NO and a timestamp,
 * and passes it between Android components as a Parcelable. The no-argument constructor stamps
 * StatusDate with the current local time; the Parcel constructor restores it along with the other
 * fields in write order.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WargaStatusSeen implements Parcelable{

    //data contructor
    public WargaStatusSeen() {
        //set current date and create formatter
        Date CurrentDate = new Date();
        SimpleDateFormat TempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        this.StatusDate = TempDate.format(CurrentDate);
    }

    // Fields
    public String WSeenId;
    public String WargaId;
    public String Seen = "NO";
    public String StatusDate;

    //Parcelable
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These four writes fix the parcel layout that the constructor below reads back field by
        // field, in the same order.
        dest.writeString(WSeenId);
        dest.writeString(WargaId);
        dest.writeString(Seen);
        dest.writeString(StatusDate);
    }
    protected WargaStatusSeen(Parcel in) {
        WSeenId = in.readString();
        WargaId = in.readString();
        Seen = in.readString();
        StatusDate = in.readString();
    }
    public static final Creator<WargaStatusSeen> CREATOR = new Creator<WargaStatusSeen>() {
        @Override
        public WargaStatusSeen createFromParcel(Parcel in) {
            return new WargaStatusSeen(in);
        }
        @Override
        public WargaStatusSeen[] newArray(int size) {
            return new WargaStatusSeen[size];
        }
    };
}
