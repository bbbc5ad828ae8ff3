package zenvavia.com.wargakita1.data;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import zenvavia.com.wargakita1.model.Guest;
import zenvavia.com.wargakita1.model.MGuestPurpose;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.WargaPropGroup;
import zenvavia.com.wargakita1.model.WargaStatus;
import zenvavia.com.wargakita1.model.WargaStatusSeen;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dbase extends SQLiteOpenHelper {

    private static int MAX_PASSIVE_USERS = 10;
    // Logging for this class
    private Logger logger = null;

    Context ctx;


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS Warga");
        db.execSQL("DROP TABLE IF EXISTS TGroup");
        db.execSQL("DROP TABLE IF EXISTS TGroupTemp");
        db.execSQL("DROP TABLE IF EXISTS Feed");
        db.execSQL("DROP TABLE IF EXISTS LinkGroup");
        db.execSQL("DROP TABLE IF EXISTS ChatMsg");
        db.execSQL("DROP TABLE IF EXISTS FileUploader");
        db.execSQL("DROP TABLE IF EXISTS TCheckPoint");
        db.execSQL("DROP TABLE IF EXISTS WargaTemp");
        db.execSQL("DROP TABLE IF EXISTS LinkWarga");
        db.execSQL("DROP TABLE IF EXISTS Guest");
        db.execSQL("DROP TABLE IF EXISTS Kas");
        db.execSQL("DROP TABLE IF EXISTS KasTrx");
        db.execSQL("DROP TABLE IF EXISTS CPZone");
        db.execSQL("DROP TABLE IF EXISTS WSDData");
        db.execSQL("DROP TABLE IF EXISTS Snippet");
        db.execSQL("DROP TABLE IF EXISTS TrackerThread");
        db.execSQL("DROP TABLE IF EXISTS RssSource");
        db.execSQL("DROP TABLE IF EXISTS SOSGroupLink");
        db.execSQL("DROP TABLE IF EXISTS IuranStatus");
        db.execSQL("DROP TABLE IF EXISTS IuranSet");
        db.execSQL("DROP TABLE IF EXISTS MGuestPurpose");
        db.execSQL("DROP TABLE IF EXISTS GuestTemp");
        db.execSQL("DROP TABLE IF EXISTS TRuntime");
        db.execSQL("DROP TABLE IF EXISTS CPMaster");
        db.execSQL("DROP TABLE IF EXISTS WargaStatus");
        db.execSQL("DROP TABLE IF EXISTS WargaStatusSeen");

        db.execSQL("DROP INDEX IF EXISTS idx_GuestToWargaId");

        onCreate(db);
        logger.info("Tables DROPPED. OnUpgrade.");

        ConfigStorage config = new ConfigStorage(ctx);
        config.SetLoggedIn(false);
        config.SetForceLogin(true);
    }


    public boolean ExecuteSQL(String Query)
    {
        if (ctx == null)return false;

        String Response = "";

        boolean Result = true;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            if (Query.length() > 1024)
            {
                Response = Query.substring(0,1024)+"...>";
            }
            else
            {
                Response = Query;
            }
            logger.info("\tQuery.EXEC: '"+Response+"'");
            db.execSQL(Query);
        }
        catch (SQLException e)
        {
            logger.error("\tERROR.Query.EXEC: ERROR!!!!!:"+e.toString());
            Result = false;
        }
        db.close();
        return Result;
    }


    private boolean ExecuteSQL(String Query, Object[] Args)
    {
        if (ctx == null)return false;

        boolean Result = true;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            String Response = Query.length() > 1024 ? Query.substring(0,1024)+"...>" : Query;
            logger.info("\tQuery.EXEC: '"+Response+"'");
            db.execSQL(Query, Args);
        }
        catch (SQLException e)
        {
            logger.error("\tERROR.Query.EXEC: ERROR!!!!!:"+e.toString());
            Result = false;
        }
        db.close();
        return Result;
    }


    private String GetDataToJson(String SqlQuery)
    {
        if (ctx == null)return "";

        JSONArray s_data_array = new JSONArray();
        String[] rowHeader = new String[1];
        rowHeader[0] = "mesage";
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            Cursor cursor = db.rawQuery(SqlQuery, null);

            cursor.moveToFirst();
            JSONObject obj = null;
            int iCountColumn = cursor.getColumnCount();

            // One JSON object per row, keyed by column name
            while (cursor.isAfterLast() == false) {

                obj = new JSONObject();
                int i;
                for (i = 0; i < iCountColumn; i++) {

                    obj.put(cursor.getColumnName(i), cursor.getString(i));

                }

                s_data_array.put(obj);

                cursor.moveToNext();
            }
            cursor.close();

        } catch (SQLException e) {

            logger.info("GetDataToJson: SQL.ERROR:" + e.toString());

        } catch (JSONException e) {
            logger.info("GetDataToJson: JSON.ERROR:" + e.toString());
        }

        if (db != null)db.close();
        return s_data_array.toString();
    }







    public List<TGroup> GetListGroupSearchTemp() {
        String SqlQuery = "SELECT * From TGroupTemp";

        String Json = GetDataToJson(SqlQuery);

        // At this point we have json string which can be converted to List object
        Gson gson = new Gson();
        List<TGroup> listA;
        listA = (gson.fromJson(Json, new TypeToken<ArrayList<TGroup>>() {
        }.getType()));
        Integer c = listA.size();

        if (c <= 0) {
            logger.info("RETR.TGroupTemp.Count=" + c.toString());
        } else {
            logger.info("RETR.TGroupTemp.Got=" + c.toString() + " records");
        }

        return listA;

    }


    public List<MGuestPurpose> GetListMGuestPurposeByGroupId(String GroupId) {

        String SqlQuery = "SELECT * From MGuestPurpose WHERE GroupId=" + GroupId;
        String Json = GetDataToJson(SqlQuery);

        // At this point we have json string which can be converted to List object
        Gson gson = new Gson();
        List<MGuestPurpose> listA;
        listA = (gson.fromJson(Json, new TypeToken<ArrayList<MGuestPurpose>>() {
        }.getType()));
        Integer c = listA.size();

        if (c <= 0) {
            logger.info("RETR.GetListMGuestPurposeByGroupId.Count=" + c.toString());
        } else {
            logger.info("RETR.GetListMGuestPurposeByGroupId.Got=" + c.toString() + " records");
        }

        return listA;
    }

    public void UpdateGuest(String UID, String Stat) {

        String String = "";

        String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        if (Stat.equals(Constant.GUEST_STATUS_ACK)) {
            String = "UPDATE Guest SET GuestStatus='" + Stat + "',AckDT='" + s + "' WHERE UID='" + UID + "'";
        } else if (Stat.equals(Constant.GUEST_STATUS_OUT)) {
            String = "UPDATE Guest SET GuestStatus='" + Stat + "',CheckOutDT='" + s + "' WHERE UID='" + UID + "'";
        }
        this.ExecuteSQL(String);

        ///////////// Also Update Temp /////////////
        if (Stat.equals(Constant.GUEST_STATUS_ACK)) {
            String = "UPDATE GuestTemp SET GuestStatus='" + Stat + "',AckDT='" + s + "' WHERE UID='" + UID + "'";
        } else if (Stat.equals(Constant.GUEST_STATUS_OUT)) {
            String = "UPDATE GuestTemp SET GuestStatus='" + Stat + "',CheckOutDT='" + s + "' WHERE UID='" + UID + "'";
        }
        this.ExecuteSQL(String);


    }


    public void UpdateGuestResend(String UID) {

        String Query = "UPDATE Guest SET NetStatus='" + MessageDetails.STATUS_INPROGRESS + "',Try=0,Reloop='YES',IsOutgoing='YES' WHERE UID='" + UID + "'";
        this.ExecuteSQL(Query);

    }


    public void UpdateWarga(Warga Profile) {

        String Query = "UPDATE Warga SET Nickname=?,Phone=?,Photo=?,IceIdentity=?,Address=?,Vehicle=?,Description=?,NFCID=?,RatingValue=?,ListFamilyId=? WHERE Email=?";
        this.ExecuteSQL(Query, new Object[]{
                String.valueOf(Profile.Nickname), String.valueOf(Profile.Phone), String.valueOf(Profile.Photo),
                String.valueOf(Profile.IceIdentity), String.valueOf(Profile.Address), String.valueOf(Profile.Vehicle),
                String.valueOf(Profile.Description), String.valueOf(Profile.NFCID), String.valueOf(Profile.RatingValue),
                String.valueOf(Profile.ListFamilyId), String.valueOf(Profile.Email)});

    }


    public void UpdateFCMIDWarga(String WarId, String FCMId) {

        String Query = "UPDATE Warga SET FCMID='" + FCMId + "' WHERE WarId=" + WarId;
        this.ExecuteSQL(Query);

    }


    public void UpdateGroup(TGroup Profile) {

        String Query = "UPDATE TGroup SET GroupName=?,GroupPhone=?,GroupPhoto=?,GroupAddress=?,GroupIceIdentity=?,GroupDescription=?,EnableFeaSecurity=? WHERE GroupId=?";
        this.ExecuteSQL(Query, new Object[]{
                String.valueOf(Profile.GroupName), String.valueOf(Profile.GroupPhone), String.valueOf(Profile.GroupPhoto),
                String.valueOf(Profile.GroupAddress), String.valueOf(Profile.GroupIceIdentity), String.valueOf(Profile.GroupDescription),
                String.valueOf(Profile.EnableFeaSecurity), String.valueOf(Profile.GroupId)});

    }


    public boolean IsGroupFeedOnly(String GroupId) {
        String SqlQuery = "SELECT IsFeedOnly FROM TGroup WHERE GroupId=" + GroupId;

        String Json = GetDataToJson(SqlQuery);

        // At this point we have json string which can be converted to List object
        Gson gson = new Gson();
        List<TGroup> listA;
        listA = (gson.fromJson(Json, new TypeToken<ArrayList<TGroup>>() {
        }.getType()));
        Integer c = listA.size();
        if (c <= 0) {
            return false;
        } else {
            if (listA.get(0).IsFeedOnly > 0) {
                return true;
            }
        }

        return false;
    }

    public void UpdateGroupMuteBriker(String GroupId, int IsMute) {
        ConfigStorage config = new ConfigStorage(ctx);
        TGroup g = new TGroup();
        g.GroupId = GroupId;
        g.IsMuteBriker = IsMute;

        config.SetGroupMuteBriker(GroupId, IsMute);


    }


    public void UpdateGroupFeedOnly(String GroupId, int IsOnly) {
        String Query = "UPDATE TGroup SET IsFeedOnly=" + IsOnly + " WHERE GroupId=" + GroupId;
        this.ExecuteSQL(Query);


        ConfigStorage config = new ConfigStorage(ctx);
        TGroup g = new TGroup();
        g.GroupId = GroupId;
        g.IsFeedOnly = IsOnly;

        config.SetGroupFeedOnly(GroupId, IsOnly);


    }


    public void UpdateGroupFeaSec(String GroupId, String EnableFeaSec, String GroupType) {

        String Query = "UPDATE TGroup SET EnableFeaSecurity='" + EnableFeaSec + "',GroupType='" + GroupType + "' WHERE GroupId=" + GroupId;
        this.ExecuteSQL(Query);

    }


    public void UpdateKasAsOfDT(String KasId, String AsOfDt, String Balance) {

        String Query = "UPDATE Kas SET KasAsOfDT='" + AsOfDt + "',Balance=" + Balance + " WHERE KasId=" + KasId;
        this.ExecuteSQL(Query);

    }


    public void AddLinkGroup(String WargaId, String GroupId, String Position, boolean IsAdmin, String IsCanAddGuest, String IsCanPatrol) {
        String Adm = "NO";
        if (IsAdmin) Adm = "YES";

        // Single quotes in the position are doubled for the SQL literal
        String Query = "INSERT INTO LinkGroup (WargaId,GroupId,Position,IsAdmin,IsCanAddGuest,IsCanPatrol) VALUES ('" + WargaId + "','" + GroupId + "','" + Position.replace("'", "''") + "','" + Adm + "','" + IsCanAddGuest + "','" + IsCanPatrol + "')";
        this.ExecuteSQL(Query);

        ConfigStorage config = new ConfigStorage(ctx);
        config.SetRenewDataWargaNeeded(true);

    }

    public void UpdateLinkGroup(String WargaId, String GroupId, String Position, boolean IsAdmin, String IsCanAddGuest, String IsCanPatrol) {
        String Adm = "NO";
        if (IsAdmin) Adm = "YES";

        String Query = "UPDATE LinkGroup SET WargaId=" + WargaId + ",GroupId=" + GroupId + ",Position=?,IsAdmin='" + Adm + "',IsCanAddGuest='" + IsCanAddGuest + "',IsCanPatrol='" + IsCanPatrol + "' WHERE WargaId=" + WargaId + " AND GroupId=" + GroupId;
        this.ExecuteSQL(Query, new Object[]{String.valueOf(Position)});

    }

    public void UpdateLinkGroupPrivacy(String WargaId, String GroupId, String PrivacySetting) {


        String Query = "UPDATE LinkGroup SET PrivacySetting='" + PrivacySetting + "' WHERE WargaId=" + WargaId + " AND GroupId=" + GroupId;
        this.ExecuteSQL(Query);

    }

    public void DeleteLinkGroup(String GroupId, String WargaId, boolean DelWarga) {
        String Query = "DELETE FROM LinkGroup WHERE WargaId=" + WargaId + " AND GroupId=" + GroupId;
        this.ExecuteSQL(Query);


        //============= check and delete warga table =============
        List<WargaPropGroup> x = GetListWargaPropGroupByWargaID(Long.parseLong(WargaId));
        if (x == null) {
            if (DelWarga) {
                Query = "DELETE FROM Warga WHERE WarId=" + WargaId;
                this.ExecuteSQL(Query);
            }
            DataManager.WargaDelete(Long.parseLong(WargaId));
        }

    }

    public void AddWarga(Warga x) {
        x.Clean();

        //============ ADD WARGA TO TABLE =============
        String Query = "INSERT INTO Warga (WarId,Name,Email,Photo,FCMID,Address,Phone,Nickname,IceIdentity,Description,Vehicle,NFCID,Status) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,'INIT')";
        this.ExecuteSQL(Query, new Object[]{
                String.valueOf(x.WarId), String.valueOf(x.Name), String.valueOf(x.Email), String.valueOf(x.Photo),
                String.valueOf(x.FCMID), String.valueOf(x.Address), String.valueOf(x.Phone), String.valueOf(x.Nickname),
                String.valueOf(x.IceIdentity), String.valueOf(x.Description), String.valueOf(x.Vehicle), String.valueOf(x.NFCID)});

        ConfigStorage config = new ConfigStorage(ctx);
        config.SetRefreshWargaNeeded(true);


    }


    public void DeleteLinkWarga(long LinkWargaId) {
        ConfigStorage config = new ConfigStorage(ctx);
        Warga myProfile = config.GetMyProfile();

        String Query = "DELETE FROM LinkWarga WHERE WargaId=" + myProfile.WarId + " AND LinkedWargaId=" + LinkWargaId;
        this.ExecuteSQL(Query);

        //============= check and delete warga table =============
        List<WargaPropGroup> x = GetListWargaPropGroupByWargaID(LinkWargaId);
        if (x == null) {
            Query = "DELETE FROM Warga WHERE WarId=" + LinkWargaId;
            this.ExecuteSQL(Query);
        }

    }

    public void AddLinkWarga(Warga Profile, String IsApproved) {

        ConfigStorage config = new ConfigStorage(ctx);
        Warga myProfile = config.GetMyProfile();

        //============ ADD LINKWARGA TO TABLE =============
        String Query = "INSERT INTO LinkWarga (WargaId,LinkedWargaId,IsApproved) VALUES ('" + myProfile.WarId + "','" + Profile.WarId + "','" + IsApproved + "')";
        this.ExecuteSQL(Query);

        //============ ADD WARGA TO TABLE =============
        Query = "INSERT INTO Warga (WarId,Name,Email,Photo,FCMID,Address,Phone,Nickname,IceIdentity,Description,Vehicle,NFCID,Status) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        this.ExecuteSQL(Query, new Object[]{
                String.valueOf(Profile.WarId), String.valueOf(Profile.Name), String.valueOf(Profile.Email), String.valueOf(Profile.Photo),
                String.valueOf(Profile.FCMID), String.valueOf(Profile.Address), String.valueOf(Profile.Phone), String.valueOf(Profile.Nickname),
                String.valueOf(Profile.IceIdentity), String.valueOf(Profile.Description), String.valueOf(Profile.Vehicle), String.valueOf(Profile.NFCID),
                String.valueOf(IsApproved)});


    }


    public String GetWargaWPG(Warga wargaProfiles) {
        String Result = "";
        List<WargaPropGroup> wpgs = GetListWargaPropGroupByWargaID(wargaProfiles.WarId);

        if (wpgs == null) return "";

        if (wpgs.size() > 0) {
            for (int c = 0; c < wpgs.size(); c++) {
                Result += wpgs.get(c).Position + "@" + wpgs.get(c).GroupName + "\n";
            }
        }

        return Result;
    }

    public boolean IsCanSeeGuetsForThisWarga(List<Guest> Guests) {
        ConfigStorage config = new ConfigStorage(ctx);
        Warga warga = config.GetMyProfile();

        List<Guest> GuestTemp = new ArrayList<Guest>();
        if (Guests == null) return false;
        if (Guests.size() <= 0) return false;

        for (int i = 0; i < Guests.size(); i++) {

            if (Guests.get(i).GuestToWargaId.equals(warga.WarId)) {
                GuestTemp.add(Guests.get(i));
                logger.info("IsCanSeeGuetsForThisWarga > MyGuest.Added=" + Guests.get(i).GuestName);
            }

            if (IsMySelfCanAddGuestForThisGroup(Guests.get(i).GuestGroupId)) {
                GuestTemp.add(Guests.get(i));
            } else if (IsMySelfAdminForThisGroup(Guests.get(i).GuestGroupId)) {
                GuestTemp.add(Guests.get(i));
            }

        }

        Guests.clear();
        for (int i = 0; i < GuestTemp.size(); i++) {
            Guests.add(GuestTemp.get(i));
        }
        logger.info("IsCanSeeGuetsForThisWarga.New Count=" + Guests.size() + "\n");

        return true;
    }

    private void RemoveGuest(List<Guest> Guests, String Id) {
        logger.info("IsCanSeeGuetsForThisWarga > Removing.Guest.ID=" + Id + "\n");
        Iterator i = Guests.iterator();

        while (i.hasNext()) {
            Guest g = (Guest) i.next();
            if (g.GuestId.equals(Id)) {
                logger.info("--------- > Removing.Guest.ID=" + Id + "\n");
                i.remove();
                break;
            }
        }
    }


    public String GetWargaPrivacyForThisGroup(String GroupId, String Wid) {
        ConfigStorage config = new ConfigStorage(ctx);
        String SqlQuery = "SELECT Warga.WarId,LinkGroup.Position,TGroup.GroupName,LinkGroup.PrivacySetting from Warga \n" +
                "INNER JOIN LinkGroup ON LinkGroup.WargaId = Warga.WarId INNER JOIN TGroup ON LinkGroup.GroupId=TGroup.GroupId " +
                "WHERE LinkGroup.GroupId='" + GroupId + "' AND LinkGroup.WargaId=" + Wid;

        String Json = GetDataToJson(SqlQuery);
        Gson gson = new Gson();
        List<WargaPropGroup> listA = (gson.fromJson(Json, new TypeToken<ArrayList<WargaPropGroup>>() {
        }.getType()));
        Integer c = listA.size();

        logger.info("RETR.GetWargaPrivacyForThisGroup.Count=" + c.toString());

        if (c <= 0) {
            return "OPEN";
        } else {
            return listA.get(0).PrivacySetting;
        }

    }


    public String GetWargaPrivacyForThisGroup(String GroupId, Warga profile) {
        ConfigStorage config = new ConfigStorage(ctx);

        String SqlQuery = "SELECT Warga.WarId,LinkGroup.Position,TGroup.GroupName,LinkGroup.PrivacySetting from Warga \n" +
                "INNER JOIN LinkGroup ON LinkGroup.WargaId = Warga.WarId INNER JOIN TGroup ON LinkGroup.GroupId=TGroup.GroupId " +
                "WHERE LinkGroup.GroupId='" + GroupId + "' AND LinkGroup.WargaId=" + profile.WarId;

        String Json = GetDataToJson(SqlQuery);
        // At this point we have json string which can be converted to List object
        Gson gson = new Gson();
        List<WargaPropGroup> listA = (gson.fromJson(Json, new TypeToken<ArrayList<WargaPropGroup>>() {
        }.getType()));
        Integer c = listA.size();

        logger.info("RETR.GetWargaPrivacyForThisGroup.Count=" + c.toString());

        if (c <= 0) {
            return "OPEN";
        } else {
            return listA.get(0).PrivacySetting;
        }

    }


    public String GetMySelfPrivacyForThisGroup(String GroupId) {
        ConfigStorage config = new ConfigStorage(ctx);

        String SqlQuery = "SELECT Warga.WarId,LinkGroup.Position,TGroup.GroupName,LinkGroup.PrivacySetting from Warga \n" +
                "INNER JOIN LinkGroup ON LinkGroup.WargaId = Warga.WarId INNER JOIN TGroup ON LinkGroup.GroupId=TGroup.GroupId " +
                "WHERE LinkGroup.GroupId='" + GroupId + "' AND LinkGroup.WargaId=" + config.GetMyProfile().WarId;

        String Json = GetDataToJson(SqlQuery);

        // At this point we have json string which can be converted to List object
        Gson gson = new Gson();
        List<WargaPropGroup> listA = (gson.fromJson(Json, new TypeToken<ArrayList<WargaPropGroup>>() {
        }.getType()));
        Integer c = listA.size();

        logger.info("RETR.IsMySelfCanPatrolForThisGroup.Count=" + c.toString());

        if (c <= 0) {
            return "OPEN";
        } else {
            return listA.get(0).PrivacySetting;
        }
    }


    public String GetWargaNameByWarId(String WarId) {
        String SqlQuery = "SELECT * FROM Warga WHERE WarId=" + WarId;
        String Json = GetDataToJson(SqlQuery);

        Gson gson = new Gson();
        List<Warga> listA = (gson.fromJson(Json, new TypeToken<ArrayList<Warga>>() {
        }.getType()));
        Integer c = listA.size();

        if (c <= 0) {
            logger.info("RETR.Friend.Count=" + c.toString());
            return "UNKNOWN";
        } else {
            return listA.get(0).Name;
        }

    }

    public Warga GetWargaByWarId(String WarId) {
        String SqlQuery = "SELECT * FROM Warga WHERE WarId=" + WarId;
        String Json = GetDataToJson(SqlQuery);

        Gson gson = new Gson();
        List<Warga> listA = (gson.fromJson(Json, new TypeToken<ArrayList<Warga>>() {
        }.getType()));
        Integer c = listA.size();

        if (c <= 0) {
            logger.info("RETR.Friend.Count=" + c.toString());
            return null;
        } else {
            return listA.get(0);
        }

    }

    public WargaStatus GetWargaStatusById(String WargaId) {
        String SqlQuery = "SELECT * FROM WargaStatus WHERE WargaId=" + WargaId;
        String Json = GetDataToJson(SqlQuery);

        Gson gson = new Gson();
        List<WargaStatus> listA = (gson.fromJson(Json, new TypeToken<ArrayList<WargaStatus>>() {
        }.getType()));
        Integer c = listA.size();

        if (c <= 0) {
            logger.info("RETR.GetWargaStatusById.Count=" + c.toString());
            return null;
        } else {
            return listA.get(0);
        }

    }


    public boolean IsWargaStatusSeen(String WargaId) {
        String SqlQuery = "SELECT * FROM WargaStatusSeen WHERE WargaId=" + WargaId;
        String Json = GetDataToJson(SqlQuery);

        Gson gson = new Gson();
        List<WargaStatusSeen> listA = (gson.fromJson(Json, new TypeToken<ArrayList<WargaStatusSeen>>() {
        }.getType()));
        Integer c = listA.size();

        if (c <= 0) {
            logger.info("RETR.IsWargaStatusSeen.Count=" + c.toString());
            return true;
        } else {
            if (listA.get(0).Seen.equals("YES")) {
                return true;
            } else {
                return false;
            }
        }

    }







    public boolean IsPassiveUsersFull(String GroupId) {
        String SqlQuery = "SELECT * FROM Warga JOIN LinkGroup ON LinkGroup.WargaId=Warga.WarId WHERE  LinkGroup.GroupId=" + GroupId + " AND Warga.Email LIKE '%uPSV%'";

        String Json = GetDataToJson(SqlQuery);

        Gson gson = new Gson();
        List<Warga> listA;
        listA = (gson.fromJson(Json, new TypeToken<ArrayList<Warga>>() {
        }.getType()));
        Integer c = listA.size();

        if (c <= 0) {
            logger.info("RETR.IsPassiveUsersFull.Count=" + c.toString());
            return false;
        } else {
            return c >= MAX_PASSIVE_USERS;
        }

    }



    public Warga GetWargaByEmail(String Email) {
        String SqlQuery = "SELECT * FROM Warga WHERE Email='" + Email + "'";
        String Json = GetDataToJson(SqlQuery);
        Gson gson = new Gson();
        List<Warga> listA = (gson.fromJson(Json, new TypeToken<ArrayList<Warga>>() {
        }.getType()));
        Integer c = listA.size();

        if (c <= 0) {
            logger.info("RETR.GetWargaByEmail.Count=" + c.toString());
            return null;
        } else {
            return listA.get(0);
        }

    }


}
