package zenvavia.com.wargakita1.data;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import zenvavia.com.wargakita1.cloud.Tracker;
import zenvavia.com.wargakita1.model.CPMaster;
import zenvavia.com.wargakita1.model.CPZone;
import zenvavia.com.wargakita1.model.CheckPoint;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.Guest;
import zenvavia.com.wargakita1.model.IuranStatus;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.WargaStatus;
import zenvavia.com.wargakita1.model.WargaStatusSeen;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.log4j.Logger;

public class Dbase extends SQLiteOpenHelper {
    private Logger logger = null;
    Context ctx;

    public List<Guest> GetListGuestForCheckOutById(String groupId)
    {
        String SQL = "SELECT * From Guest WHERE GuestGroupId=" + groupId + " AND GuestStatus<>'"+ Constant.GUEST_STATUS_OUT + "' ORDER BY GuestDT";
        String jsonData = GetDataToJson(SQL);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Guest>>(){}.getType();
        List<Guest> result = gson.fromJson(jsonData, listType);
        Integer valueOfs = result.size();
        logger.info("GetListGuestByGroupId.Guest.GroupId=" + groupId +",Count=" + valueOfs.toString());
        if(valueOfs > 0)
        {
            for (int i=0; i < result.size(); i++)
            {
                Guest g = new Gson().fromJson(result.get(i).Json, Guest.class);
                result.get(i).WGroup = g.WGroup ;
            }
        }
        return result;
    }

    public void AddFeed(Feed f) {
        f.Clean();
        ExecuteSQL("INSERT INTO Feed (UID,FeedTitle,FeedText,CreateDate,FeedPhoto,FeedType,FeedGroupId,FeedGroupName,GroupPhoto,Json,IsOutgoing,FeedLocalFile,FeedFileType,FileStatus) " +
                "VALUES ('"+ f.UID + "','" + f.FeedTitle + "','" + f.FeedText + "','" + f.CreateDate + "','" + f.FeedPhoto + "','" +
                f.FeedType + "','" + f.FeedGroupId + "','" + f.FeedGroupName + "','" + f.GroupPhoto + "','" + f.Json + "','" + f.IsOutgoing + "','"+
                f.FeedLocalFile + "','" + f.FeedFileType + "','" + f.FileStatus + "')");
    }

    public void AddJoinFeed(Feed f) {
        f.Clean();
        List<CheckPoint> cpoints = GetList3CheckPoint();
        String st = "";
        if (cpoints != null) {
            if (cpoints.size() >= 1) {
                for (int i = 0; i < cpoints.size(); i++) {
                    st = st + cpoints.get(i).ChkPointName + " - " + cpoints.get(i).ChkPointDesc + " ( " + cpoints.get(i).LastCheck + " )\n";
                }
            }
        }
        ExecuteSQL("DELETE FROM Feed WHERE FeedType='CheckPoint' AND FeedGroupId=" + f.FeedGroupId);
        logger.info("AddJoinFeed.st=" + st);
        f.FeedTitle = "Last Check Point";
        f.FeedText = st;
        ExecuteSQL("INSERT INTO Feed (UID,FeedTitle,FeedText,CreateDate,FeedPhoto,FeedType,FeedGroupId,FeedGroupName,GroupPhoto,Json,IsOutgoing,FeedLocalFile,FeedFileType,FileStatus) " +
                "VALUES ('"+ f.UID + "','" + f.FeedTitle + "','" + f.FeedText + "','" + f.CreateDate + "','" + f.FeedPhoto + "','" +
                f.FeedType + "','" + f.FeedGroupId + "','" + f.FeedGroupName + "','" + f.GroupPhoto + "','" + f.Json + "','" + f.IsOutgoing + "','"+
                f.FeedLocalFile + "','" + f.FeedFileType + "','" + f.FileStatus + "')");
    }

    public boolean IsZoneNameExist(String zoneName){
        String SQL = "SELECT ZoneDesc From CPZone WHERE ZoneDesc='" + zoneName + "'";
        String jsonData = GetDataToJson(SQL);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<CPZone>>(){}.getType();
        List<CPZone> result = gson.fromJson(jsonData, listType);
        Integer valueOfs = result.size();
        logger.info("IsZoneNameExist."+ zoneName +"Count=" + valueOfs.toString());
        return valueOfs > 0;
    }

    public boolean IsCPMasterExist(String cpName, String cpZone){
        String SQL = "SELECT CPName,CPZone From CPMaster WHERE CPName='" + cpName + "' AND CPZone='" + cpZone + "'";
        String jsonData = GetDataToJson(SQL);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<CPZone>>(){}.getType();
        List<CPZone> result = gson.fromJson(jsonData, listType);
        Integer valueOfs = result.size();
        logger.info("IsCPMasterExist."+ cpZone +"Count=" + valueOfs.toString());
        return valueOfs > 0;
    }

    public void AddCheckPoint(CheckPoint cp) {
        cp.Clean();
        ExecuteSQL("INSERT INTO TCheckPoint (ChkPointName,ChkPointDesc,LastCheckUserName,UID,GroupName,LastCheck,GroupId) " +
                "VALUES ('"+ cp.ChkPointName + "','" + cp.ChkPointDesc + "','" + cp.LastCheckUserName + "','" + cp.UID + "','" + cp.GroupName + "','" +
                cp.LastCheck + "','" + cp.GroupId + "')");
    }

    public void AddZone(CPZone cpz){
        cpz.Clean();
        if (IsZoneNameExist(cpz.ZoneDesc) == false){
            ExecuteSQL("INSERT INTO CPZone (ZoneDesc,GroupId) VALUES ('"+ cpz.ZoneDesc + "','" + cpz.GroupId + "')");
        }
    }

    public void AddCPMaster(CPMaster cp){
        cp.Clean();
        if (IsCPMasterExist(cp.CPName, zenvavia.com.wargakita1.model.CPZone) == false){
            ExecuteSQL("INSERT INTO CPMaster (CPName,CPZone,GroupId) VALUES ('"+ cp.CPName + "','" + zenvavia.com.wargakita1.model.CPZone + "','" + cp.GroupId + "')");
        }
    }

    public void RemoveZone(String zoneName, String groupId) {
        ExecuteSQL("DELETE FROM CPZone WHERE ZoneDesc='" + zoneName + "' AND GroupId=" + groupId);
    }

    public void RemoveCPMaster(CPMaster cpm) {
        ExecuteSQL("DELETE FROM CPMaster WHERE CPName='" + cpm.CPName + "' AND CPZone='" + zenvavia.com.wargakita1.model.CPZone + "' AND GroupId=" + cpm.GroupId);
        //Decrease NumOfCP
        ExecuteSQL("UPDATE CPZone SET NumOfCP=NumOfCP-1 WHERE ZoneDesc='" + zenvavia.com.wargakita1.model.CPZone + "' AND GroupId=" + cpm.GroupId + " AND NumOfCP>0");
    }

    public void UpdateCPZoneNumCP(String zoneSelected){
        ExecuteSQL("UPDATE CPZone SET NumOfCP=NumOfCP+1 WHERE ZoneDesc='" + zoneSelected + "'");
    }

    public void UpdateCPZoneTargetCP(CPZone czone){
        ExecuteSQL("UPDATE CPZone SET TargetCP=" + czone.TargetCP + " WHERE ZoneDesc='" + czone.ZoneDesc + "'");
    }

    public void AddGuest(Warga w,Guest g) {

        Guest cekExist = GetGuestByUID(g.UID);
        g.Clean();
        if (cekExist != null){
            return;
        }
        //Insert into Guest.
        ExecuteSQL("INSERT INTO Guest (GuestStatus,GuestToWargaId,GuestGroupId,GuestDT,GuestName,GuestPurpose," +
                "UID,GuestPersonalId,GuestNumber,GuestPhoto,GuestPhotoLocal,GuestCreator,IsOutgoing,Json) " +
                "VALUES ('"+ g.GuestStatus + "','" + g.GuestToWargaId + "','" + g.GuestGroupId + "','" + g.GuestDT + "','" +
                g.GuestName + "','" +  g.GuestPurpose + "','" + g.UID + "','" +
                g.GuestPersonalId + "','" +  g.GuestNumber + "','" + g.GuestPhoto + "','" +
                g.GuestPhotoLocal + "','" + g.GuestCreator + "','" + g.IsOutgoing + "','" + g.Json + "')");

        //Insert into GuestTemp.
        ExecuteSQL("INSERT INTO GuestTemp (GuestStatus,GuestToWargaId,GuestGroupId,GuestDT,GuestName,GuestPurpose," +
                "UID,GuestPersonalId,GuestNumber,GuestPhoto,GuestPhotoLocal,GuestCreator,IsOutgoing,Json) " +
                "VALUES ('"+ g.GuestStatus + "','" + g.GuestToWargaId + "','" + g.GuestGroupId + "','" + g.GuestDT + "','" +
                g.GuestName + "','" +  g.GuestPurpose + "','" + g.UID + "','" +
                g.GuestPersonalId + "','" +  g.GuestNumber + "','" + g.GuestPhoto + "','" +
                g.GuestPhotoLocal + "','" + g.GuestCreator + "','" + g.IsOutgoing + "','" + g.Json + "')");
        DataManager.WargaAddGuest(w, g);
    }

    public Guest UpdateGuestPhoto(String uid, String localPath, String url){
        Guest g = GetGuestByUID(uid);
        ExecuteSQL("UPDATE Guest SET GuestPhoto='" + url + "',GuestPhotoLocal='" + localPath + "', NetStatus='" + MessageDetails.STATUS_NOTDELIVERED + "' WHERE UID='" + uid + "'");
        DataManager.WargaRefill();
        return g;
    }


    private String getTimeAgo(String strCreateDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long time = 0;
        try {
            Date d = sdf.parse(strCreateDate);
            time = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (time >= 10000000000000L) {
            // millli seconds
            return strCreateDate;
        }
        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            return null;
        }


        final long diff = now - time;
        if (diff < 60000L) {
            return "just now";
        } else if (diff < 2 * 60000L) {
            return "a minute ago";
        } else if (diff < 50 * 60000L) {
            return diff / 60000L + " minutes ago";
        } else if (diff < 90 * 60000L) {
            return "an hour ago";
        } else if (diff < 24 * 3600000L) {
            return diff / 3600000L + " hours ago";
        } else if (diff < 48 * 3600000L) {
            return "yesterday";
        } else {
            return diff / 86400000L + " days ago";
        }
    }

    public void CleanGuest(int day){
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        int days = cal.get(Calendar.DATE);
        cal.set(Calendar.DATE, days-day);
        String currentDateTimeString = dateFormat.format(cal.getTime());
        ExecuteSQL("DELETE FROM Guest WHERE GuestDT < '" + currentDateTimeString + "'");
    }

    public void CleanDB3Mo(){
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -3);
        String dateLast3Mo = dateFormat.format(cal.getTime());
        String currentDate = dateFormat.format(new Date());
        logger.info("DBClean.Last3Mo='" + dateLast3Mo +"'," + " NOW='" + currentDate + "'. EXECUTING...");
        ExecuteSQL("DELETE FROM ChatMsg WHERE MsgDate <= '" + dateLast3Mo + "'");
        ExecuteSQL("DELETE FROM Feed WHERE CreateDate <= '" + dateLast3Mo + "'");
        ExecuteSQL("DELETE FROM Guest WHERE GuestDT <= '" + dateLast3Mo + "'");
        ExecuteSQL("DELETE FROM TCheckPoint WHERE LastCheck <= '" + dateLast3Mo + "'");
        logger.info("DBClean.Last3Mo : DONE.");
    }

    public List<Tracker> TrackerGetAll(){
        String SQL = "SELECT * From Tracker LIMIT 15";
        String jsonData = GetDataToJson(SQL);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Tracker>>(){}.getType();
        List<Tracker> result = gson.fromJson(jsonData, listType);
        Integer valueOfs = result.size();
        return result;
    }

    //Purpose: Buat memastikan apakah warga ini sudah pernah ada tracker.
    public boolean IsTrackerExist(String email){
        String SQL = "SELECT * From Tracker WHERE email='" + email + "'";
        String jsonData = GetDataToJson(SQL);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Tracker>>(){}.getType();
        List<Tracker> result = gson.fromJson(jsonData, listType);
        Integer valueOfs = result.size();
        logger.info("IsTrackerExist=" + valueOfs.toString());
        return valueOfs > 0;
    }

    //Purpose: Add Tracker.
    public void AddTracker(Tracker tar){
        if (IsTrackerExist(tar.Email) == false){
            ExecuteSQL("INSERT INTO Tracker (Latitude,Longitude,Name,Color,TrackDate,Email) VALUES ('" + tar.Latitude + "','" + tar.Longitude + "','" + tar.Name + "','" + tar.Color +
                    "','" + tar.TrackDate + "','" + tar.Email + "')");
        }
        else {
            ExecuteSQL("UPDATE Tracker SET TrackDate='" + tar.TrackDate + "',Latitude='" + tar.Latitude + "',Longitude='" + tar.Longitude + "' WHERE Email='" +
                    tar.Email + "'");
        }

    }

    public void RemoveTrackerByEmail(String email){
        ExecuteSQL("DELETE FROM Tracker WHERE Email='" + email + "'");
    }
    //PUrpose: Remove/Delete all tracker.
    public void RemoveTracker(){
        ExecuteSQL("DELETE FROM Tracker");
    }

    public void UpdateIuranStatusPaid(IuranStatus ios){
        ExecuteSQL("UPDATE IuranStatus" +
                " SET Jan=" + ios.Jan + ",Feb=" + ios.Feb + ",Mar=" + ios.Mar + ",Apr=" + ios.Apr + ",May=" + ios.May + ",Jun=" + ios.Jun +
                ",Jul=" + ios.Jul + ",Aug=" + ios.Aug + ",Sep=" + ios.Sep + ",Oct=" + ios.Oct + ",Nov=" + ios.Nov + ",Dece=" + ios.Dece +
                " WHERE WargaId=" + ios.WargaId + " AND GroupId=" + ios.GroupId + " AND Year=" + ios.Year);
        ExecuteSQL("DELETE FROM IuranStatus WHERE WargaId=" + ios.WargaId + " AND GroupId=" + ios.GroupId + " AND Year=" + ios.Year);
    }

    public void SyncWargaStatusSeen(){
        int newmsg = 0;
        String SQL = "SELECT * FROM WargaStatus";
        String jsonData = GetDataToJson(SQL);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<WargaStatus>>(){}.getType();
        List<WargaStatus> listWS = gson.fromJson(jsonData, listType);
        Integer valueOfs = listWS.size();
        if (valueOfs <= 0){
            logger.info("SyncWargaStatusSeen.No Status Data.");
            return;
        }

        SQL = "SELECT * FROM WargaStatusSeen";
        jsonData = GetDataToJson(SQL);
        listType = new TypeToken<ArrayList<WargaStatusSeen>>(){}.getType();
        List<WargaStatusSeen> listWSS = gson.fromJson(jsonData, listType);


        ConfigStorage storage = new ConfigStorage(ctx);
        long myId = storage.GetMyProfile().WarId;

        for (int i =0; i < listWS.size(); i++){
            WargaStatus ws = listWS.get(i);
            WargaStatusSeen wsSeen = IsWargaStatusExist(listWSS, ws);
            if (wsSeen == null){
                ExecuteSQL("INSERT INTO WargaStatusSeen (WargaId,Seen,StatusDate) VALUES ('"+ ws.WargaId + "','NO','" + ws.StatusDate + "')");

                if (myId != Long.parseLong(ws.WargaId)){
                    newmsg++;
                }
                logger.info("SyncWargaStatusSeen.UPDATE.WID=" + ws.WargaId);
                continue;
            }

            if (wsSeen.StatusDate.equals(ws.StatusDate)==false){
                //Assign unseen.
                ExecuteSQL("UPDATE WargaStatusSeen SET StatusDate='" + ws.StatusDate + "',Seen='NO' WHERE WargaId=" + ws.WargaId);

                if (myId != Long.parseLong(ws.WargaId)){
                    newmsg++;
                }
                logger.info("SyncWargaStatusSeen.UPDATE.WID=" + ws.WargaId);
            }
        }


        if (newmsg > 0){
            int newValue = GetAllUnreadMessages() + storage.GetUnreadFeed() + newmsg;
            ShortcutBadger.applyCount(ctx, newValue);
            logger.info("SyncWargaStatusSeen.newcount=" + newmsg + ",newvalue=" + newValue);

            BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_MAIN) ;
            BroadcastInfo(bd, Constant.EVENT_REDRAWWARGA_UNREAD);
        }
    }


    public void MarkSeenWargaStatus(String wargaId){
        ExecuteSQL("UPDATE WargaStatusSeen SET Seen='YES' WHERE WargaId=" + wargaId);
    }

    private WargaStatusSeen IsWargaStatusExist(List<WargaStatusSeen> alist, WargaStatus w){
        if (alist == null || alist.size()<=0){
            return null;
        }
        for (int i =0; i < alist.size(); i++){
            if (alist.get(i).WargaId.equals(w.WargaId)){
                return alist.get(i);
            }
        }
        return null;
    }

    public void UpdateMyStatus(WargaStatus w){
        ExecuteSQL("UPDATE WargaStatus SET StatusDate='" + w.StatusDate + "',StatusText='" + w.StatusText + "',StatusImage='" + w.StatusImage + "' WHERE WargaId=" + w.WargaId);
        ExecuteSQL("UPDATE WargaStatusSeen SET StatusDate='" + w.StatusDate + "',Seen='NO' WHERE WargaId=" + w.WargaId);
    }

    private void BroadcastInfo(BroadcastData bd, String reqCode)
    {
        ReqResp m = new ReqResp();
        m.ReqCode = reqCode;
        bd.SetRR(m);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Constant.BCASTACTION_WARGAKITA);
        broadcastIntent.putExtra(Constant.EXTRA_BROADCASTDATA, bd);
        ctx.sendBroadcast(broadcastIntent);
    }
}
