/*
 * Holds one cash transaction as nine public string fields, with the amounts kept as text. It
 * passes them through an Android Parcel in one order that writeToParcel and the Parcel constructor
 * share.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KasTrx implements Parcelable {
    public String KasTrxId;
    public String KasTrxDesc;	// Keterangan
    public String KasTrxDebit;
    public String KasTrxCredit;
    public String KasTrxDT;
    public String KasTrxKasId;
    public String Balance;
    public String KasPhoto;
    public String PhotoUri;

    /**
     * A fresh transaction is stamped with the current local time as yyyy-MM-dd HH:mm:ss. Debit and
     * credit both start as "0", so each amount holds a numeric string rather than null. The id,
     * balance and photo fields stay null.
     */
    public KasTrx() {
        Date dt = new Date();
        KasTrxDT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dt);
        KasTrxDebit = "0";
        KasTrxCredit = "0";
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The defaults of the
     * no-argument constructor do not apply here, so an amount parcelled as null comes back null.
     */
    protected KasTrx(Parcel in) {
        KasTrxId = in.readString();
        KasTrxDesc = in.readString();
        KasTrxDebit = in.readString();
        KasTrxCredit = in.readString();
        KasTrxDT = in.readString();
        KasTrxKasId = in.readString();
        Balance = in.readString();
        KasPhoto = in.readString();
        PhotoUri = in.readString();
    }

    public static final Creator<KasTrx> CREATOR = new Creator<KasTrx>() {
        @Override
        public KasTrx createFromParcel(Parcel in) {
            return new KasTrx(in);
        }

        @Override
        public KasTrx[] newArray(int size) {
            return new KasTrx[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(KasTrxId);
        dest.writeString(KasTrxDesc);
        dest.writeString(KasTrxDebit);
        dest.writeString(KasTrxCredit);
        dest.writeString(KasTrxDT);
        dest.writeString(KasTrxKasId);
        dest.writeString(Balance);
        dest.writeString(KasPhoto);
        dest.writeString(PhotoUri);
    }
}
