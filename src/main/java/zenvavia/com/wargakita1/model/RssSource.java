/*
 * Describes one feed source, made of an int id plus address, provider and language strings, and
 * moves it through an Android Parcel.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RssSource implements Parcelable {
    public int RssAddrId;
    /**
     * These are initial values. The Parcel constructor assigns every field, so a string parcelled
     * as null replaces them.
     */
    public String RssAddress = "EMPTY";
    public String RssProvider = "UNKNOWN";
    public String RssLang = "en";

    /**
     * Reads the int id first and then the three strings, mirroring writeToParcel. If a field is
     * added, both must change together.
     */
    protected RssSource(Parcel in) {
        RssAddrId = in.readInt();
        RssAddress = in.readString();
        RssProvider = in.readString();
        RssLang = in.readString();
    }

    public static final Creator<RssSource> CREATOR = new Creator<RssSource>() {
        @Override
        public RssSource createFromParcel(Parcel in) {
            return new RssSource(in);
        }

        @Override
        public RssSource[] newArray(int size) {
            return new RssSource[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(RssAddrId);
        dest.writeString(RssAddress);
        dest.writeString(RssProvider);
        dest.writeString(RssLang);
    }
}
