/*
 * Holds one upload entry as public fields: identifiers, a URI string, a file name, a MIME type, a
 * status, a try count and a YES/NO IsProfile flag that defaults to "NO". Instances are filled
 * field by field and passed between components through Parcel, which writes and reads all eight
 * fields in one fixed order.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FileUploader implements Parcelable {
    public String ID;
    public String UID;
    public String URIString;
    public String FNOnServer;
    public String Mime;
    public String FileStatus;
    /**
     * Try is a primitive int, so it starts at 0 without an initializer.
     */
    public int Try;
    public String IsProfile = "NO";

    public FileUploader() {
    }

    /**
     * Try is read as an int between FileStatus and IsProfile; moving it in either method breaks
     * every later read.
     */
    protected FileUploader(Parcel in) {
        ID = in.readString();
        UID = in.readString();
        URIString = in.readString();
        FNOnServer = in.readString();
        Mime = in.readString();
        FileStatus = in.readString();
        Try = in.readInt();
        IsProfile = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ID);
        dest.writeString(UID);
        dest.writeString(URIString);
        dest.writeString(FNOnServer);
        dest.writeString(Mime);
        dest.writeString(FileStatus);
        dest.writeInt(Try);
        dest.writeString(IsProfile);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FileUploader> CREATOR = new Creator<FileUploader>() {
        @Override
        public FileUploader createFromParcel(Parcel in) {
            return new FileUploader(in);
        }

        @Override
        public FileUploader[] newArray(int size) {
            return new FileUploader[size];
        }
    };
}
