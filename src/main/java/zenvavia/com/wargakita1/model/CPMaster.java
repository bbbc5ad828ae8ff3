/*
 * Holds one CPMaster record as public string fields and moves it between Android components
 * through Parcel, which writes and reads the four strings in the same order. Clean escapes single
 * quotes in CPName in place.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CPMaster implements Parcelable {
    public String CPId;
    public String CPName;
    public String CPZone;

    /**
     * GroupId is "0" on a new object, but the Parcel constructor replaces it with whatever was
     * written, null included.
     */
    public String GroupId = "0";

    public CPMaster() {
    }

    protected CPMaster(Parcel in) {
        CPId = in.readString();
        CPName = in.readString();
        CPZone = in.readString();
        GroupId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(CPId);
        dest.writeString(CPName);
        dest.writeString(CPZone);
        dest.writeString(GroupId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CPMaster> CREATOR = new Creator<CPMaster>() {
        @Override
        public CPMaster createFromParcel(Parcel in) {
            return new CPMaster(in);
        }

        @Override
        public CPMaster[] newArray(int size) {
            return new CPMaster[size];
        }
    };

    /**
     * Doubles each single quote in CPName, so a'b becomes a''b; a null name is left as is. A
     * second call doubles again, turning a''b into a''''b.
     */
    public void Clean(){
        if (this.CPName!=null){
            this.CPName = this.CPName.replace("'","''");
        }
    }
}
