/*
 * Carries one zone record, including checkpoint count and target held as text, and passes it
 * between components through Parcel by writing and reading its five strings in one fixed order.
 * Clean escapes single quotes in ZoneDesc in place.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CPZone implements Parcelable {
    public String CPZoneId;
    public String GroupId;
    public String ZoneDesc;
    /**
     * NumOfCP and TargetCP are strings, not numbers; both start as "0" on a new object.
     */
    public String NumOfCP = "0";
    public String TargetCP = "0";

    public CPZone() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; a new field has to go at
     * the same position in both, or every later field takes its neighbour's value.
     */
    protected CPZone(Parcel in) {
        CPZoneId = in.readString();
        GroupId = in.readString();
        ZoneDesc = in.readString();
        NumOfCP = in.readString();
        TargetCP = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(CPZoneId);
        dest.writeString(GroupId);
        dest.writeString(ZoneDesc);
        dest.writeString(NumOfCP);
        dest.writeString(TargetCP);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CPZone> CREATOR = new Creator<CPZone>() {
        @Override
        public CPZone createFromParcel(Parcel in) {
            return new CPZone(in);
        }

        @Override
        public CPZone[] newArray(int size) {
            return new CPZone[size];
        }
    };

    /**
     * Doubles single quotes in ZoneDesc, so x'y becomes x''y; null is skipped, and repeated calls
     * keep doubling.
     */
    public void Clean(){
        if (this.ZoneDesc!=null){
            this.ZoneDesc = this.ZoneDesc.replace("'","''");
        }
    }
}
