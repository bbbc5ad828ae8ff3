/*
 * Holds one IuranSet for a year: a name, one string per month from Jan to Dece, and the string ids
 * GroupId, KasId, KolektorWargaId and PICWargaId. It has no logic of its own. Its nineteen strings
 * go through Parcel in one fixed order so the set can be passed between components.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

public class IuranSet implements Parcelable {
    public String IuranSetId;
    public String Name;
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
    /**
     * The December field is named Dece, not Dec.
     */
    public String Dece;
    public String GroupId;
    public String KasId;
    public String KolektorWargaId;
    public String PICWargaId;

    public IuranSet() {
    }

    /**
     * Reads the nineteen strings in the order writeToParcel writes them. A new field must go at
     * the same position in both, or each later field takes its neighbour's value.
     */
    protected IuranSet(Parcel in) {
        IuranSetId = in.readString();
        Name = in.readString();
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
    }

    /**
     * Every value, the month fields and ids included, is written as a string, and null is allowed.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(IuranSetId);
        dest.writeString(Name);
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
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IuranSet> CREATOR = new Creator<IuranSet>() {
        @Override
        public IuranSet createFromParcel(Parcel in) {
            return new IuranSet(in);
        }

        @Override
        public IuranSet[] newArray(int size) {
            return new IuranSet[size];
        }
    };
}
