/*
 * Holds a news headline, its link and image link, plus an int marker iSpeakDone, and passes them
 * through an Android Parcel in a fixed order.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

public class News implements Parcelable {
    public String NewsTitle;
    public String NewsUrl;
    public String NewsImageUrl;
    public int iSpeakDone = 0;

    /**
     * Reads the three strings and then the int, matching the order writeToParcel uses.
     */
    protected News(Parcel in) {
        NewsTitle = in.readString();
        NewsUrl = in.readString();
        NewsImageUrl = in.readString();
        iSpeakDone = in.readInt();
    }

    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(NewsTitle);
        dest.writeString(NewsUrl);
        dest.writeString(NewsImageUrl);
        dest.writeInt(iSpeakDone);
    }

    /**
     * Sets the title and link and resets iSpeakDone to 0. NewsImageUrl stays null until it is
     * assigned.
     */
    public News(String newsTitle, String newsUrl){
        NewsTitle = newsTitle;
        NewsUrl = newsUrl;
        iSpeakDone = 0;
    }
}
