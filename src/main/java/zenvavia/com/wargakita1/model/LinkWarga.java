/*
 * Carries two ids plus an approval value, all strings, through an Android Parcel.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LinkWarga implements Parcelable {
    public String WargaId;
    public String LinkedWargaId;
    public String IsApproved;

    /**
     * The only constructor reads a Parcel, so outside this package and its subclasses, instances
     * come only from CREATOR. Fields are read in the order writeToParcel writes them.
     */
    protected LinkWarga(Parcel in) {
        WargaId = in.readString();
        LinkedWargaId = in.readString();
        IsApproved = in.readString();
    }

    public static final Creator<LinkWarga> CREATOR = new Creator<LinkWarga>() {
        @Override
        public LinkWarga createFromParcel(Parcel in) {
            return new LinkWarga(in);
        }

        @Override
        public LinkWarga[] newArray(int size) {
            return new LinkWarga[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(WargaId);
        dest.writeString(LinkedWargaId);
        dest.writeString(IsApproved);
    }
}
