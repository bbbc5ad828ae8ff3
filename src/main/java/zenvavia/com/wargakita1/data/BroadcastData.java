/*
 * Bundles a receiver id with optional Warga, Feed, TGroup and ReqResp payloads so they can travel
 * in an Intent extra as a Parcelable. Callers set the fields directly or through SetRR, and any of
 * the four payloads may stay null.
 */
package zenvavia.com.wargakita1.data;

import android.os.Parcel;
import android.os.Parcelable;

import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;

public class BroadcastData implements Parcelable {
    /**
     * Holds a receiver id such as Constant.RECEIVER_ACTIVITYID_MAIN; the public constructor always
     * overwrites the empty default.
     */
    public String to="";
    public Warga friend;

    public Feed feed;

    public TGroup group;

    public ReqResp rr;
    public void SetRR(ReqResp rr){this.rr=rr;}

    public BroadcastData(String to){
        this.to=to;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BroadcastData> CREATOR = new Parcelable.Creator<BroadcastData>() {
        @Override
        public BroadcastData createFromParcel(Parcel in) {
            return new BroadcastData(in);
        }
        @Override
        public BroadcastData[] newArray(int size) {
            return new BroadcastData[size];
        }
    };

    /**
     * Must read in exactly the order writeToParcel writes: to, then friend, feed, group and rr.
     * Reordering either side shifts every later field.
     */
    protected BroadcastData(Parcel in) {
        to = in.readString();
        friend=in.readParcelable(Warga.class.getClassLoader());
        feed=in.readParcelable(Feed.class.getClassLoader());
        group=in.readParcelable(TGroup.class.getClassLoader());
        rr=in.readParcelable(ReqResp.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(to);
        parcel.writeParcelable(friend, i);
        parcel.writeParcelable(feed,i);
        parcel.writeParcelable(group,i);
        parcel.writeParcelable(rr,i);
    }
}
