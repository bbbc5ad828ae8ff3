/*
 * Records a run entry with an id, a class value, a run date and a message, and passes the four
 * strings through an Android Parcel in a fixed order.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TRuntime implements Parcelable {
    public String RuntimeId;
    public String Class;
    public String RunDate;
    /**
     * Message starts as msgr for new instances. The Parcel constructor replaces it with whatever
     * was written, null included.
     */
    public String Message = "msgr";

    /**
     * Stamps RunDate with the current local time as yyyy-MM-dd HH:mm:ss. RuntimeId and Class stay
     * null.
     */
    public TRuntime() {
        RunDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    protected TRuntime(Parcel in) {
        RuntimeId = in.readString();
        Class = in.readString();
        RunDate = in.readString();
        Message = in.readString();
    }

    public static final Creator<TRuntime> CREATOR = new Creator<TRuntime>() {
        @Override
        public TRuntime createFromParcel(Parcel in) {
            return new TRuntime(in);
        }

        @Override
        public TRuntime[] newArray(int size) {
            return new TRuntime[size];
        }
    };

    /**
     * Doubles each apostrophe in Message only, so repeated calls keep doubling.
     */
    public void Clean(){
        if (Message != null) Message = Message.replace("'", "''");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(RuntimeId);
        dest.writeString(Class);
        dest.writeString(RunDate);
        dest.writeString(Message);
    }
}
