/*
 * Holds one cash-book record as public string fields and lets Android pass it between components
 * as a Parcel. writeToParcel and the Parcel constructor move the seven fields in one fixed order,
 * so a new field must take the same position in both.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Kas implements Parcelable {
    public String KasId;
    public String KasWargaId;
    public String KasGroupId;
    public String KasName;
    public String KasDT;
    public String Balance;
    public String KasAsOfDT;

    /**
     * A new record gets KasDT set to the device's current local time as yyyy-MM-dd HH:mm:ss. Every
     * other field stays null until it is assigned.
     */
    public Kas() {
        Date dt = new Date();
        KasDT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dt);
    }

    protected Kas(Parcel in) {
        KasId = in.readString();
        KasWargaId = in.readString();
        KasGroupId = in.readString();
        KasName = in.readString();
        KasDT = in.readString();
        Balance = in.readString();
        KasAsOfDT = in.readString();
    }

    public static final Creator<Kas> CREATOR = new Creator<Kas>() {
        @Override
        public Kas createFromParcel(Parcel in) {
            return new Kas(in);
        }

        @Override
        public Kas[] newArray(int size) {
            return new Kas[size];
        }
    };

    /**
     * Doubles each apostrophe in KasName, so it's becomes it''s. A second call doubles them again,
     * so run it once per value.
     */
    public void Clean(){
        if (KasName != null) KasName = KasName.replace("'", "''");
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(KasId);
        dest.writeString(KasWargaId);
        dest.writeString(KasGroupId);
        dest.writeString(KasName);
        dest.writeString(KasDT);
        dest.writeString(Balance);
        dest.writeString(KasAsOfDT);
    }
}
