/*
 * Holds one Warga's per-month record for a year, with a SetId string, the same four id strings as
 * IuranSet, and an IsActive flag that starts as "YES". Like IuranSet, it is plain data. Its
 * twenty-one strings pass through Parcel in one fixed order.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

public class IuranStatus implements Parcelable {
    public String IuranId;
    public String WargaId;
    public String Year;
    public String Jan;
    public String Feb;
    public String Mar;
    public String Apr;
    public String May;
    public String Jun;
    public String Jul;
    public String Aug;
    public String Sep;
    public String Oct;
    public String Nov;
    public String Dece;
    public String GroupId;
    public String KasId;
    public String KolektorWargaId;
    public String PICWargaId;
    public String SetId;
    /**
     * IsActive is "YES" on a new object, but unparcelling overwrites it with the written value,
     * which may be null.
     */
    public String IsActive = "YES";

    public IuranStatus() {
    }

    /**
     * Reads twenty-one strings in write order, with SetId and IsActive last, after the four ids
     * that follow the month fields.
     */
    protected IuranStatus(Parcel in) {
        IuranId = in.readString();
        WargaId = in.readString();
        Year = in.readString();
        Jan = in.readString();
        Feb = in.readString();
        Mar = in.readString();
        Apr = in.readString();
        May = in.readString();
        Jun = in.readString();
        Jul = in.readString();
        Aug = in.readString();
        Sep = in.readString();
        Oct = in.readString();
        Nov = in.readString();
        Dece = in.readString();
        GroupId = in.readString();
        KasId = in.readString();
        KolektorWargaId = in.readString();
        PICWargaId = in.readString();
        SetId = in.readString();
        IsActive = in.readString();
    }

    /**
     * Each month field is written as a string, so a null month survives the round trip as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(IuranId);
        dest.writeString(WargaId);
        dest.writeString(Year);
        dest.writeString(Jan);
        dest.writeString(Feb);
        dest.writeString(Mar);
        dest.writeString(Apr);
        dest.writeString(May);
        dest.writeString(Jun);
        dest.writeString(Jul);
        dest.writeString(Aug);
        dest.writeString(Sep);
        dest.writeString(Oct);
        dest.writeString(Nov);
        dest.writeString(Dece);
        dest.writeString(GroupId);
        dest.writeString(KasId);
        dest.writeString(KolektorWargaId);
        dest.writeString(PICWargaId);
        dest.writeString(SetId);
        dest.writeString(IsActive);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IuranStatus> CREATOR = new Creator<IuranStatus>() {
        @Override
        public IuranStatus createFromParcel(Parcel in) {
            return new IuranStatus(in);
        }

        @Override
        public IuranStatus[] newArray(int size) {
            return new IuranStatus[size];
        }
    };
}
