/*
 * Holds a status post of a warga, with text, an image reference and a timestamp, and passes it
 * between Android components as a Parcelable. A new object is stamped with the current local time,
 * while one rebuilt through CREATOR takes its date from the parcel instead.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WargaStatus implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    //data contructor
    public WargaStatus() {
        //set current date and create formatter
        Date CurrentDate = new Date();
        SimpleDateFormat TempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // StatusDate uses yyyy-MM-dd HH:mm:ss, which sorts correctly as plain text because the
        // parts run from largest to smallest unit with fixed widths.
        this.StatusDate = TempDate.format(CurrentDate);
    }

    // Fields
    public String WStatusId;
    public String WargaId;
    public String StatusText = "";
    /**
     * EMPTY stands for a status without an image, and an empty StatusText for one without text.
     */
    public String StatusImage = "EMPTY";
    public String StatusDate;

    //Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(WStatusId);
        dest.writeString(WargaId);
        dest.writeString(StatusText);
        dest.writeString(StatusImage);
        dest.writeString(StatusDate);
    }
    protected WargaStatus(Parcel in) {
        WStatusId = in.readString();
        WargaId = in.readString();
        StatusText = in.readString();
        StatusImage = in.readString();
        StatusDate = in.readString();
    }
    public static final Creator<WargaStatus> CREATOR = new Creator<WargaStatus>() {
        @Override
        public WargaStatus createFromParcel(Parcel in) {
            return new WargaStatus(in);
        }
        @Override
        public WargaStatus[] newArray(int size) {
            return new WargaStatus[size];
        }
    };
    //clean string
    public void Clean() {
        if (StatusText != null) {StatusText = StatusText.replace("'", "'");}
    }
}
