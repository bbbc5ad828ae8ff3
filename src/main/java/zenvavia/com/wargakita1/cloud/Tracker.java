/*
 * Carries one tracked position (id, latitude and longitude as strings, name, color, date and
 * email) between Android components as a Parcelable. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, so adding or reordering a field must change both.
 * CREATOR is the factory Android uses to rebuild instances, and a no-argument instance starts at
 * "0","0" named "Noname".
 */
package zenvavia.com.wargakita1.cloud;

import android.os.Parcel;
import android.os.Parcelable;

public class Tracker implements Parcelable {

    public int TrackerId;
    public String Latitude = "0";
    public String Longitude = "0";

    public String Name = "Noname";
    public String Color;
    public String TrackDate;
    public String Email;

    public Tracker() {
    }

    protected Tracker(Parcel in) {
        this.TrackerId = in.readInt();
        this.Latitude  = in.readString();
        this.Longitude = in.readString();
        this.Name      = in.readString();
        this.Color     = in.readString();
        this.TrackDate = in.readString();
        this.Email     = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.TrackerId);
        dest.writeString(this.Latitude);
        dest.writeString(this.Longitude);
        dest.writeString(this.Name);
        dest.writeString(this.Color);
        dest.writeString(this.TrackDate);
        dest.writeString(this.Email);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Tracker> CREATOR = new Parcelable.Creator<Tracker>() {
        @Override
        public Tracker createFromParcel(Parcel source) {
            return new Tracker(source);
        }

        @Override
        public Tracker[] newArray(int size) {
            return new Tracker[size];
        }
    };
}
