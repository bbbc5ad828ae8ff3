package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FcmData implements Parcelable {
    public String msg;
    public String title;
    public String body;

    /**
     * The JSON fields default to the text "EMPTY" rather than null. A null assigned later still
     * parcels and reads back as null.
     */
    public String jsonString_WargaFrom = "EMPTY";
    public String jsonString_WargaTo = "EMPTY";
    public String jsonString_TGroup = "EMPTY";

    public FcmData() {
    }

    /**
     * Six strings, read in the same order writeToParcel writes them.
     */
    protected FcmData(Parcel in) {
        msg = in.readString();
        title = in.readString();
        body = in.readString();

        jsonString_WargaFrom = in.readString();
        jsonString_WargaTo = in.readString();
        jsonString_TGroup = in.readString();


    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msg);
        dest.writeString(title);
        dest.writeString(body);

        dest.writeString(jsonString_WargaFrom);
        dest.writeString(jsonString_WargaTo);
        dest.writeString(jsonString_TGroup);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FcmData> CREATOR = new Creator<FcmData>() {
        @Override
        public FcmData createFromParcel(Parcel in) {
            return new FcmData(in);
        }

        @Override
        public FcmData[] newArray(int size) {
            return new FcmData[size];
        }
    };
}
