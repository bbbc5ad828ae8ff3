/*
 * Models a warga with identity, contact, profile and permission fields plus lists of group
 * memberships and guests, and carries it across Android components as a Parcelable. The
 * constructors fill placeholder strings such as EMPTY so a fresh object has non-null core text
 * fields. writeToParcel and the Parcel constructor serialize every field in one fixed order.
 * CopyWarga overwrites this object's state from another one, and Clean runs a quote replacement on
 * four free-text fields; the fields are public, so callers read and write them directly.
 */
package zenvavia.com.wargakita1.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Warga implements Parcelable {

    /**
     * Default state uses EMPTY for absent text, an empty Password, Status INIT and WarId 0; the
     * extended fields below keep their own initializers or null.
     */
    public Warga() {
        this.WarId = 0;
        this.Name = "EMPTY";
        this.Photo = "EMPTY";
        this.Email = "EMPTY";
        this.FCMID = "EMPTY";
        this.Password = "";
        this.Status = "INIT";
        this.Address = "EMPTY";
    }

    /**
     * Builds a warga from id, name and photo with the other core strings set to placeholders;
     * Status is not assigned here, so it stays null, unlike in the no-argument constructor.
     */
    public Warga(long WarId, String Name, String Photo) {
        this.WarId = WarId;
        this.Name = Name;
        this.Photo = Photo;
        this.Email = "EMPTY";
        this.FCMID = "EMPTY";
        this.Password = "";
        this.Address = "EMPTY";
    }

    /**
     * Same as the three-argument form without an id, so WarId keeps the long default 0 and Status
     * stays null.
     */
    public Warga(String Name, String Photo) {
        this.Name = Name;
        this.Photo = Photo;
        this.Email = "EMPTY";
        this.FCMID = "EMPTY";
        this.Password = "";
        this.Address = "EMPTY";
    }

    // Fields
    public long WarId;
    public String Name;
    public String Photo;
    public String Email;
    public String FCMID;
    public String Password;
    public String Status;
    public String Address;
    //more info
    public String Nickname;
    public String Vehicle;
    public String Phone;
    public String IceIdentity;
    public String Description;
    public String LastSeen;
    public String NFCID;
    public String SignupStatus = "INIT";
    public String Level = "USER";
    public int AppVer = 1;
    /**
     * Both lists start null rather than empty, so code reading them must check for null; the
     * parcel round trip keeps a null list null.
     */
    public List<WargaPropGroup> ListWpg = null;
    public List<Guest> ListGuest = null;
    public int Unread = 0;
    public String IsRatingEnabled = "NO";
    public int RatingValue = 1;
    public String ListFamilyId = "";

    //more getter
    public long getId(){
        return WarId;
    }
    public String getName(){
        return Name;
    }
    public String getPhoto(){
        return Photo;
    }

    //Parcelable
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the parcel layout and must match the Parcel constructor
        // exactly, including the long, int and typed-list slots; a mismatch shifts every later
        // read.
        dest.writeLong(WarId);
        dest.writeString(Name);
        dest.writeString(Photo);
        dest.writeString(Email);
        dest.writeString(FCMID);
        dest.writeString(Password);
        dest.writeString(Status);
        dest.writeString(Address);

        dest.writeString(Nickname);
        dest.writeString(Vehicle);
        dest.writeString(Phone);
        dest.writeString(IceIdentity);
        dest.writeString(Description);
        dest.writeString(LastSeen);
        dest.writeString(NFCID);

        dest.writeString(SignupStatus);
        dest.writeString(Level);
        dest.writeInt(AppVer);
        // writeTypedList records a null list with a marker that createTypedArrayList turns back
        // into null, and otherwise writes each element through its own writeToParcel.
        dest.writeTypedList(ListWpg);
        dest.writeTypedList(ListGuest);
        dest.writeInt(Unread);
        dest.writeString(IsRatingEnabled);
        dest.writeInt(RatingValue);
        dest.writeString(ListFamilyId);
    }
    protected Warga(Parcel in) {
        WarId = in.readLong();
        Name = in.readString();
        Photo = in.readString();
        Email = in.readString();
        FCMID = in.readString();
        Password = in.readString();
        Status = in.readString();
        Address = in.readString();

        Nickname = in.readString();
        Vehicle = in.readString();
        Phone = in.readString();
        IceIdentity = in.readString();
        Description = in.readString();
        LastSeen = in.readString();
        NFCID = in.readString();

        SignupStatus = in.readString();
        Level = in.readString();
        AppVer = in.readInt();
        // The element CREATORs rebuild each WargaPropGroup and Guest into a new ArrayList, so the
        // restored lists hold fresh objects.
        ListWpg = in.createTypedArrayList(WargaPropGroup.CREATOR);
        ListGuest = in.createTypedArrayList(Guest.CREATOR);
        Unread = in.readInt();
        IsRatingEnabled = in.readString();
        RatingValue = in.readInt();
        ListFamilyId = in.readString();
    }
    public static final Creator<Warga> CREATOR = new Creator<Warga>() {
        @Override
        public Warga createFromParcel(Parcel in) {
            return new Warga(in);
        }
        @Override
        public Warga[] newArray(int size) {
            return new Warga[size];
        }
    };
    //copy warga data
    public void CopyWarga(Warga ThisWarga){
        this.WarId = ThisWarga.WarId;
        this.Name = ThisWarga.Name;
        this.Photo = ThisWarga.Photo;
        this.Email = ThisWarga.Email;
        this.FCMID = ThisWarga.FCMID;
        this.Password = ThisWarga.Password;
        this.Status = ThisWarga.Status;
        this.Address = ThisWarga.Address;

        this.Nickname = ThisWarga.Nickname;
        this.Vehicle = ThisWarga.Vehicle;
        this.Phone = ThisWarga.Phone;
        this.IceIdentity = ThisWarga.IceIdentity;
        this.Description = ThisWarga.Description;
        this.LastSeen = ThisWarga.LastSeen;
        this.NFCID = ThisWarga.NFCID;

        this.SignupStatus = ThisWarga.SignupStatus;
        this.Level = ThisWarga.Level;
        this.AppVer = ThisWarga.AppVer;
        if (ThisWarga.ListWpg != null) {
            this.ListWpg = new ArrayList<>();
            for (int i = 0; i < ThisWarga.ListWpg.size(); i++) {
                this.ListWpg.add(ThisWarga.ListWpg.get(i));
            }
        }
        if (ThisWarga.ListGuest != null) {
            this.ListGuest = new ArrayList<>();
            for (int i = 0; i < ThisWarga.ListGuest.size(); i++) {
                this.ListGuest.add(ThisWarga.ListGuest.get(i));
            }
        }
        this.Unread = ThisWarga.Unread;
        this.IsRatingEnabled = ThisWarga.IsRatingEnabled;
        this.RatingValue = ThisWarga.RatingValue;
        this.ListFamilyId = ThisWarga.ListFamilyId;
    }
    //clean string
    public void Clean() {
        if (Name != null) {Name = Name.replace("'", "'");}
        if (Address != null) {Address = Address.replace("'", "'");}
        if (Description != null) {Description = Description.replace("'", "'");}
        if (Nickname != null) {Nickname = Nickname.replace("'", "'");}
    }

}
