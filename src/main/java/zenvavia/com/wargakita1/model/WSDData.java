/*
 * Holds six string fields for a WSD record and lets Android pass it between components as a
 * Parcelable. writeToParcel writes the fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so the two lists must stay aligned
 * field for field.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * class to hold data for WSD
 */
public class WSDData implements Parcelable{

    //data contructor
    public WSDData() {
        //set current date and create formatter
        Date CurrentDate = new Date();
        SimpleDateFormat TempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    // Fields
    public String WSDId;
    public String WSDEmail;
    public String WSDName;
    public String WSDOwnerName;
    public String WSDOwnerEmail;
    public String WSDSendToGroupIds;

    //Parcelable
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the parcel layout: adding, removing or reordering a field means
        // changing the Parcel constructor the same way, or every later field is read into the
        // wrong member.
        dest.writeString(WSDId);
        dest.writeString(WSDEmail);
        dest.writeString(WSDName);
        dest.writeString(WSDOwnerName);
        dest.writeString(WSDOwnerEmail);
        dest.writeString(WSDSendToGroupIds);
    }
    protected WSDData(Parcel in) {
        WSDId = in.readString();
        WSDEmail = in.readString();
        WSDName = in.readString();
        WSDOwnerName = in.readString();
        WSDOwnerEmail = in.readString();
        WSDSendToGroupIds = in.readString();
    }
    public static final Creator<WSDData> CREATOR = new Creator<WSDData>() {
        @Override
        public WSDData createFromParcel(Parcel in) {
            return new WSDData(in);
        }
        @Override
        public WSDData[] newArray(int size) {
            return new WSDData[size];
        }
    };
}
