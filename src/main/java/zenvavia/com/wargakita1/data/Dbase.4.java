package zenvavia.com.wargakita1.data;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import zenvavia.com.wargakita1.model.CheckPoint;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.Kas;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.Snippet;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.TRuntime;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.WargaPropGroup;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class Dbase extends SQLiteOpenHelper
{
    Context ctx;
    private Logger logger=null;

    public List<Warga> GetListCanScanUsers(String GroupId)
    {
        String Q="SELECT Warga.WarId,LinkGroup.Position,LinkGroup.IsAdmin,LinkGroup.IsCanPatrol,LinkGroup.WargaId from Warga " +
                "\nINNER JOIN LinkGroup ON LinkGroup.WargaId = Warga.WarId WHERE LinkGroup.GroupId='"+GroupId+"' AND LinkGroup.IsCanPatrol='YES'";

        ConfigStorage storage=new ConfigStorage(ctx);
        String json = GetDataToJson(Q);
        Gson gson = new Gson();


        List<WargaPropGroup> Data = gson.fromJson(json, new TypeToken<ArrayList<WargaPropGroup>>() {
        }.getType());

        Integer Count = Data.size();
        logger.info("RETR.GetListCanScanUsers.Count=" + Count.toString());
        if(Count<=0)
        {
            return null;
        }



        List<Warga> RetList = new ArrayList<Warga>();
        for (int i = 0; i < Data.size(); i++)
        {
            Warga irow=new Warga();
            logger.info("Data.WarId="+Data.get(i).WargaId);
            irow.WarId=Long.parseLong(Data.get(i).WargaId);
            json = GetDataToJson("SELECT * FROM Warga WHERE WarId='"+irow.WarId+"'");
            List<Warga> Data1 = gson.fromJson(json, new TypeToken<ArrayList<Warga>>() {
            }.getType());

            if(Data1.size()>0)
            {
                irow.Name = Data1.get(0).Name;
                RetList.add(irow);
            }

        }
        return RetList;
    }

    public boolean IsMySelfCanAddGuestForThisGroup(String GroupId)
    {

        String Q="SELECT Warga.WarId,LinkGroup.Position,TGroup.GroupName,LinkGroup.IsAdmin,LinkGroup.IsCanAddGuest from Warga " +
                "\nINNER JOIN LinkGroup ON LinkGroup.WargaId = Warga.WarId INNER JOIN TGroup ON LinkGroup.GroupId=TGroup.GroupId "
                +"WHERE LinkGroup.GroupId='"+GroupId+"' AND LinkGroup.WargaId="+new ConfigStorage(ctx).GetMyProfile().WarId;

        String json = GetDataToJson(Q);
        Gson gson = new Gson();


        List<WargaPropGroup> Data = gson.fromJson(json, new TypeToken<ArrayList<WargaPropGroup>>() {
        }.getType());

        Integer Count = Data.size();
        if(Count<=0)
        {
            return false;
        }

        if(Data.get(0).IsCanAddGuest.equals("YES"))
        {
            return true;
        }
        else return false;


    }
    public boolean IsMySelfAdminForThisGroup(String GroupId)
    {
        logger.info("IsMySelfAdminForThisGroup");
        String Q="SELECT Warga.WarId,LinkGroup.Position,TGroup.GroupName,LinkGroup.IsAdmin from Warga " +
                "INNER JOIN LinkGroup ON LinkGroup.WargaId = Warga.WarId INNER JOIN TGroup ON LinkGroup.GroupId=TGroup.GroupId "
                +"WHERE LinkGroup.GroupId='"+GroupId+"' AND LinkGroup.WargaId="+new ConfigStorage(ctx).GetMyProfile().WarId;

        String json = GetDataToJson(Q);
        Gson gson = new Gson();


        List<WargaPropGroup> Data = gson.fromJson(json, new TypeToken<ArrayList<WargaPropGroup>>() {
        }.getType());

        Integer Count = Data.size();
        if(Count<=0)
        {
            return false;
        }
        logger.info("IsMySelfAdminForThisGroup.IsAdmin="+Data.get(0).IsAdmin);
        if(Data.get(0).IsAdmin.equals("YES"))
        {
            return true;
        }
        else return false;


    }

    public void RemoveGroup(TGroup OGroup,Warga IMyProfile)
    {
        String Q="";
        Q="DELETE FROM TGroup WHERE GroupId="+OGroup.GroupId;
        ExecuteSQL(Q);
        Q="DELETE FROM Warga JOIN LinkGroup ON LinkGroup.WargaId=Warga.WarId WHERE LinkGroup.GroupId="+OGroup.GroupId;
        ExecuteSQL(Q);
        Q="DELETE FROM LinkGroup WHERE (WargaId="+IMyProfile.WarId+" AND GroupId="+OGroup.GroupId+")";
        ExecuteSQL(Q);

        Q="DELETE FROM ChatMsg WHERE GroupId="+OGroup.GroupId;
        ExecuteSQL(Q);

    }

    public void RemoveGuest(String UID)
    {
        String Q="DELETE FROM Guest WHERE UID='"+UID+"'";
        ExecuteSQL(Q);
    }

    public void RemoveFeed(String FeedId)
    {
        String Q="DELETE FROM Feed WHERE FeedId='"+FeedId+"'";
        ExecuteSQL(Q);
    }

    public void UpdateGroupAccepted(String GroupId)
    {
        String Q="UPDATE TGroup SET GroupType='ACCEPTED' WHERE GroupId="+GroupId;
        ExecuteSQL(Q);
    }

    public void AddGroup(TGroup OGroup,boolean IsLinkDone)
    {

        OGroup.Clean();

        String Q="INSERT INTO TGroup (GroupId,PICEmail,PICName,Creator,CreateDate,GroupName";
        Q+=",GroupAddress,GroupPhoto,GroupType,GroupPhone,GroupIceIdentity,GroupDescription)";
        Q+=" VALUES (";
        Q += "'"+OGroup.GroupId+"',";
        Q += "'"+OGroup.PICEmail+"',";
        Q += "'"+OGroup.PICName+"',";
        Q += "'"+OGroup.Creator+"',";
        Q += "'"+OGroup.CreateDate+"',";
        Q += "'"+OGroup.GroupName+"',";
        Q += "'"+OGroup.GroupAddress+"',";
        Q += "'"+OGroup.GroupPhoto+"',";
        Q += "'"+OGroup.GroupType+"',";
        Q += "'"+OGroup.GroupPhone+"',";
        Q += "'"+OGroup.GroupIceIdentity+"',";
        Q += "'"+OGroup.GroupDescription+"'";

        Q+=")";
        ExecuteSQL(Q);

        if(!IsLinkDone) {
            Q = "INSERT INTO LinkGroup (WargaId,GroupId,Position,IsAdmin) VALUES ('" + new ConfigStorage(ctx).GetMyProfile().WarId + "','" + OGroup.GroupId + "','ADMIN','YES')";
            ExecuteSQL(Q);
        }

    }

    public void AddKas(Kas OKas)
    {
        OKas.Clean();
        String Q="INSERT INTO Kas (KasId,KasWargaId,KasGroupId,KasName,KasDT)";
        Q+=" VALUES (";
        Q += "'"+OKas.KasId+"',";
        Q += "'"+OKas.KasWargaId+"',";
        Q += "'"+OKas.KasGroupId+"',";
        Q += "'"+OKas.KasName+"',";
        Q += "'"+OKas.KasDT+"'";

        Q+=")";
        ExecuteSQL(Q);
    }
    public void DeleteRuntime()
    {
        String Q="DELETE FROM TRuntime";
        ExecuteSQL(Q);
    }

    public void AddRuntime(String Class,String Message)
    {
        TRuntime OTRuntime=new TRuntime();
        OTRuntime.Class=Class;
        OTRuntime.Message=Message;
        OTRuntime.Clean();
        String Q="INSERT INTO TRuntime (RunDate,Class,Message)";
        Q+=" VALUES (";
        Q += "'"+OTRuntime.RunDate+"',";
        Q += "'"+OTRuntime.Class+"',";
        Q += "'"+OTRuntime.Message+"'";

        Q+=")";
        ExecuteSQL(Q);

    }


    public List<TRuntime> GetListRuntime()
    {
        String Q="SELECT * From TRuntime ORDER BY RunDate ASC";
        String json = GetDataToJson(Q);
        Gson gson = new Gson();

        List<TRuntime> TList = gson.fromJson(json, new TypeToken<ArrayList<TRuntime>>() {
        }.getType());
        Integer Count=0;
        Count=TList.size();
        logger.info("GetListRuntime.Count="+Count.toString());
        return TList;

    }


    public boolean IsGroupExist(TGroup OGroup)
    {
        String Q="SELECT * From TGroup WHERE GroupId='"+OGroup.GroupId+"'";
        String json = GetDataToJson(Q);
        Gson gson = new Gson();

        List<TGroup> TList = gson.fromJson(json, new TypeToken<ArrayList<TGroup>>() {
        }.getType());
        Integer Count=0;
        Count=TList.size();
        logger.info("IsGroupExist.TGroup.Count="+Count.toString());
        if(Count>0)
            return true;
        else return false;

    }

    public int GetGroupCount()
    {
        String Q="SELECT * From TGroup";
        String json = GetDataToJson(Q);
        Gson gson = new Gson();

        List<TGroup> Data = gson.fromJson(json, new TypeToken<ArrayList<TGroup>>() {
        }.getType());

        Integer Count = Data.size();
        if(Count<=0)
        {
            logger.info("RETR.GetGroupCount.Count=" + Count.toString());
            return  0;
        }
        else return Count.intValue();
    }

    public TGroup GetGroupById(String GroupId)
    {
        String Q="SELECT * From TGroup WHERE GroupId='"+GroupId+"'";
        String json = GetDataToJson(Q);
        Gson gson = new Gson();

        List<TGroup> Data = gson.fromJson(json, new TypeToken<ArrayList<TGroup>>() {
        }.getType());

        Integer Count = Data.size();
        if(Count<=0)
        {
            return  null;
        }
        return Data.get(0);
    }

    public boolean IsGroupPending(String GroupId)
    {
        String Q="SELECT * From TGroup WHERE GroupId='"+GroupId+"'";
        String json = GetDataToJson(Q);
        Gson gson = new Gson();

        List<TGroup> Data = gson.fromJson(json, new TypeToken<ArrayList<TGroup>>() {
        }.getType());

        Integer Count = Data.size();
        if(Count<=0)
        {
            return  false;
        }

        if(Data.get(0).GroupType.equals(Constant.GROUP_JOIN_PENDING_OUTGOING))
        {
            return true;
        }

        return false;
    }

    public List<Feed> GetListFeed()
    {
        String Q="SELECT * From Feed ORDER BY CreateDate DESC";
        String json = GetDataToJson(Q);
        Gson gson = new Gson();

        List<Feed> Data = gson.fromJson(json, new TypeToken<ArrayList<Feed>>() {
        }.getType());
        if(Data==null)
        {
            return Data;
        }

        Integer Count = Data.size();
        if (Count <= 0)
        {
            logger.info("RETR.Feed.Count=" + Count.toString());
        }
        else
        {
            for(int x=0;x<Data.size();x++)
            {
                Feed ox= new Gson().fromJson(Data.get(x).Json,Feed.class);
                if(ox!=null) {
                    if (ox.WFrom != null)
                        Data.get(x).WFrom = ox.WFrom;
                }
            }
        }

        return Data;
    }

    public int GetListFeedTypeCheckPoint(String FeedText)
    {
        String Q="SELECT * From Feed WHERE FeedType='CheckPoint' AND FeedText='"+FeedText+"'";
        String json = GetDataToJson(Q);
        Gson gson = new Gson();

        List<Feed> TList = gson.fromJson(json, new TypeToken<ArrayList<Feed>>() {
        }.getType());
        Integer Count=0;
        Count=TList.size();
        logger.info("GetListFeedTypeCheckPoint.Count="+Count.toString());
        return  Count.intValue();

    }

    public Feed GetFeedById(String FeedId)
    {
        String Q="SELECT * From Feed WHERE FeedId="+FeedId;
        String json = GetDataToJson(Q);
        Gson gson = new Gson();

        List<Feed> Data = gson.fromJson(json, new TypeToken<ArrayList<Feed>>() {
        }.getType());


        Integer Count = Data.size();
        logger.info("GetListFeedTypeCheckPoint.Count=" + Count.toString());
        if(Count<=0)
        {
             return null;
        }
        return Data.get(0);
    }

    public List<CheckPoint> GetList3CheckPoint()
    {
        String Q="SELECT * From TCheckPoint ORDER BY LastCheck DESC LIMIT 3";
        String json = GetDataToJson(Q);
        Gson gson = new Gson();

        List<CheckPoint> TList = gson.fromJson(json, new TypeToken<ArrayList<CheckPoint>>() {
        }.getType());
        Integer Count=0;
        Count=TList.size();
        logger.info("GetList3CheckPoint.Count="+Count.toString());
        if(Count>0)
            return TList;
        else return TList;
    }

    public int GetListTCheckPoint(String ChkPointDesc)
    {
        String Q="SELECT * From TCheckPoint WHERE ChkPointDesc='"+ChkPointDesc+"' ORDER BY LastCheck DESC";
        String json = GetDataToJson(Q);
        Gson gson = new Gson();

        List<CheckPoint> TList = gson.fromJson(json, new TypeToken<ArrayList<CheckPoint>>() {
        }.getType());
        Integer Count=0;
        Count=TList.size();

        int QR=GetListFeedTypeCheckPoint(ChkPointDesc);
        Count=Count+QR;

        return Count;

    }

    public void DeleteGuestOutLastXHour(int xHour)
    {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date DateFrom = new Date();
        DateFrom.setTime(System.currentTimeMillis() - xHour*60*60*1000);
        String FromDate = dt.format(DateFrom);
        Date DateTo = new Date();
        String ToDate = dt.format(DateTo);

        String Q="DELETE FROM Guest WHERE GuestStatus='GUEST_STATUS_OUT' AND GuestDT < '"+FromDate+"'";
        ExecuteSQL(Q);
    }

    public int GetListTCheckPointLastXHour(String ChkPointDesc,int OneHour,String GroupId)
    {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date DateFrom = new Date();
        DateFrom.setTime(System.currentTimeMillis() - OneHour*60*60*1000);
        String FromDate = dt.format(DateFrom);
        Date DateTo = new Date();
        String ToDate = dt.format(DateTo);
        String Q="";
        if(ChkPointDesc.equals("ALL"))
        {
            Q="SELECT * From TCheckPoint WHERE LastCheck > '"+FromDate+"' AND Lastcheck <= '"+ToDate+"' AND GroupId="+GroupId+" ORDER BY LastCheck DESC";
        }
        else Q = "SELECT * From TCheckPoint WHERE ChkPointDesc='" + ChkPointDesc + "' AND LastCheck > '"+FromDate+"' AND Lastcheck <= '"+ToDate+"' AND GroupId="+GroupId+" ORDER BY LastCheck DESC";
        String json = GetDataToJson(Q);
        logger.info("GetListTCheckPointLastHour.Q="+Q);
        Gson gson = new Gson();
        List<CheckPoint> TList = gson.fromJson(json, new TypeToken<ArrayList<CheckPoint>>() {
        }.getType());
        Integer Count=0;
        Count=TList.size();
        logger.info("GetListTCheckPoint.TCheckPoint.Count="+Count.toString());
        if(Count>0)
        {
            ConfigStorage storage = new ConfigStorage(ctx);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date Now = new Date();
            String NowDate = sdf.format(Now);
            storage.SetSLDated(NowDate);
            return Count;
        }
        else return Count;
    }
    public List<CheckPoint> GetListTCheckPointAll(String GroupId)
    {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date DateFrom = new Date();
        DateFrom.setTime(System.currentTimeMillis() - 60*60*1000);
        String FromDate = dt.format(DateFrom);
        Date DateTo = new Date();
        String ToDate = dt.format(DateTo);
        String Q="SELECT * From TCheckPoint WHERE GroupId="+GroupId+" ORDER BY LastCheck DESC";
        String json = GetDataToJson(Q);
        Gson gson = new Gson();
        List<CheckPoint> TList = gson.fromJson(json, new TypeToken<ArrayList<CheckPoint>>() {
        }.getType());
        Integer Count=0;
        Count=TList.size();
        logger.info("GetListTCheckPointAll.TCheckPoint.Count="+Count.toString());
        return TList;
    }

    public void AddChatMsg(MessageDetails OMsg)
    {
        OMsg.Clean();
        String Q = "";
        if(OMsg.MsgText.contains("Requesting Audio Call..."))
        {
            Q = "INSERT INTO ChatMsg (UID,MsgDate,MsgText,MsgStatus,FileMime,FileDownloadLink,FileLocalPath,IsOutgoing,IsGroupMsg,IsFile,Json,GroupId,Email,FileStatus,PrevMsgText,PrevMsgUID)";
            Q += " VALUES (";
            Q += "'" + OMsg.UID + "',";
            Q += "'" + OMsg.MsgDate + "',";
            Q += "'Requesting Audio Call...',";
            Q += "'" + OMsg.MsgStatus + "',";
            Q += "'" + OMsg.FileMime + "',";
            Q += "'" + OMsg.FileDownloadLink + "',";
            Q += "'" + OMsg.FileLocalPath + "',";
            Q += "'" + OMsg.IsOutgoing + "',";
            Q += "'" + OMsg.IsGroupMsg + "',";
            Q += "'" + OMsg.IsFile + "',";
            Q += "'" + OMsg.Json + "',";
            Q += "'" + OMsg.GroupId + "',";
            Q += "'" + OMsg.Email + "',";
            Q += "'" + OMsg.FileStatus + "',";
            Q += "'" + OMsg.PrevMsgText + "',";
            Q += "'" + OMsg.PrevMsgUID + "'";

            Q += ")";

        }else if(OMsg.MsgText.contains("Requesting Video Call..."))
        {
            Q = "INSERT INTO ChatMsg (UID,MsgDate,MsgText,MsgStatus,FileMime,FileDownloadLink,FileLocalPath,IsOutgoing,IsGroupMsg,IsFile,Json,GroupId,Email,FileStatus,PrevMsgText,PrevMsgUID)";
            Q += " VALUES (";
            Q += "'" + OMsg.UID + "',";
            Q += "'" + OMsg.MsgDate + "',";
            Q += "'Requesting Video Call...',";
            Q += "'" + OMsg.MsgStatus + "',";
            Q += "'" + OMsg.FileMime + "',";
            Q += "'" + OMsg.FileDownloadLink + "',";
            Q += "'" + OMsg.FileLocalPath + "',";
            Q += "'" + OMsg.IsOutgoing + "',";
            Q += "'" + OMsg.IsGroupMsg + "',";
            Q += "'" + OMsg.IsFile + "',";
            Q += "'" + OMsg.Json + "',";
            Q += "'" + OMsg.GroupId + "',";
            Q += "'" + OMsg.Email + "',";
            Q += "'" + OMsg.FileStatus + "',";
            Q += "'" + OMsg.PrevMsgText + "',";
            Q += "'" + OMsg.PrevMsgUID + "'";

            Q += ")";
        }
        else
        {
            Q = "INSERT INTO ChatMsg (UID,MsgDate,MsgText,MsgStatus,FileMime,FileDownloadLink,FileLocalPath,IsOutgoing,IsGroupMsg,IsFile,Json,GroupId,Email,FileStatus,PrevMsgText,PrevMsgUID)";
            Q += " VALUES (";
            Q += "'" + OMsg.UID + "',";
            Q += "'" + OMsg.MsgDate + "',";
            Q += "'" + OMsg.MsgText + "',";
            Q += "'" + OMsg.MsgStatus + "',";
            Q += "'" + OMsg.FileMime + "',";
            Q += "'" + OMsg.FileDownloadLink + "',";
            Q += "'" + OMsg.FileLocalPath + "',";
            Q += "'" + OMsg.IsOutgoing + "',";
            Q += "'" + OMsg.IsGroupMsg + "',";
            Q += "'" + OMsg.IsFile + "',";
            Q += "'" + OMsg.Json + "',";
            Q += "'" + OMsg.GroupId + "',";
            Q += "'" + OMsg.Email + "',";
            Q += "'" + OMsg.FileStatus + "',";
            Q += "'" + OMsg.PrevMsgText + "',";
            Q += "'" + OMsg.PrevMsgUID + "'";

            Q += ")";
        }


        ExecuteSQL(Q);

        AddSnippet(OMsg);

    }

    public List<Snippet> SnippetGetAll()
    {
        String Q = "SELECT * From Snippet ORDER by MsgDate DESC";
        String json = GetDataToJson(Q);
        Gson gson = new Gson();


        List<Snippet> Data = gson.fromJson(json, new TypeToken<ArrayList<Snippet>>() {
        }.getType());
        return Data;

    }

    public boolean IsSnippetGroupExist(String GroupId)
    {
        String Q="SELECT * From Snippet WHERE GroupId="+GroupId;
        String json = GetDataToJson(Q);
        Gson gson = new Gson();
        List<Snippet> Data = gson.fromJson(json, new TypeToken<ArrayList<Snippet>>() {
        }.getType());

        Integer Count=Data.size();
        logger.info("IsSnippetGroupExist="+Count.toString());
        if(Count>0)
        {
            return true;
        }
        else return false;
    }

    public boolean IsSnippetPrivateExist(String Email)
    {
        String Q="SELECT * From Snippet WHERE email='"+Email+"'";
        String json = GetDataToJson(Q);
        Gson gson = new Gson();
        List<Snippet> Data = gson.fromJson(json, new TypeToken<ArrayList<Snippet>>() {
        }.getType());

        Integer Count=Data.size();
        logger.info("IsSnippetPrivateExist="+Count.toString());
        if(Count>0)
        {
            return true;
        }
        else return false;
    }

    public void AddSnippet(MessageDetails OSnippet)
    {
        String Pic="";
        String Name="";
        String GroupPic="";
        String IMEI="";

        if(OSnippet.IsGroupMsg.equals("YES"))//group
        {
            Pic=OSnippet.XGroup.GroupPhoto;
            Name=OSnippet.XGroup.GroupName;
            IMEI=OSnippet.XGroup.GroupId;
            GroupPic = OSnippet.WFrom.Name+"> ";

            ConfigStorage storage=new ConfigStorage(ctx);
            if(storage.GetMyProfile().Name.equals(OSnippet.WFrom.Name))
            {
                GroupPic="You> ";
            }


        }
        else // private
        {
            if (OSnippet.IsOutgoing.equals("YES"))
            {
                Pic = OSnippet.WTo.Photo;
                Name = OSnippet.WTo.Name;
                IMEI = OSnippet.WTo.Email;
            }
            else //not outgoing
            {
                Pic = OSnippet.WFrom.Photo;
                Name = OSnippet.WFrom.Name;
                IMEI = OSnippet.WFrom.Email;

            }
        }

        String Q="";
        Q+="INSERT INTO Snippet";
        Q+=" (Pic,Name,MsgText,MsgDate,IsGroupMsg,GroupId,Email,IsOutgoing,MsgStatus,GroupSenderName,UID)";
        Q+=" VALUES";
        Q+=" (";
        Q+="'"+Pic+"',";
        Q+="'"+Name+"',";
        Q+="'"+GroupPic+OSnippet.MsgText+"',";
        Q+="'"+OSnippet.MsgDate+"',";
        Q+="'"+OSnippet.IsGroupMsg+"',";
        Q+="'"+IMEI+"',";
        Q+="'"+IMEI+"',";
        Q+="'"+OSnippet.IsOutgoing+"',";
        Q+="'"+OSnippet.MsgStatus+"',";
        Q+="'"+GroupPic+"',";
        Q+="'"+OSnippet.UID+"'";
        Q+=")";

        boolean IsGroupExist=false;
        boolean IsPrivateExist=false;

        if(OSnippet.IsGroupMsg.equals("YES"))
        {
            IsGroupExist=IsSnippetGroupExist(IMEI);
        }
        else
        {
            IsPrivateExist=IsSnippetPrivateExist(IMEI);
        }

        if(IsGroupExist)
        {
            if(OSnippet.IsOutgoing.equals("NO"))
            {
                Q="UPDATE Snippet SET Unread=Unread+1,MsgText='"+GroupPic+""+OSnippet.MsgText+"',MsgDate='"+OSnippet.MsgDate+"',IsOutgoing='"+OSnippet.IsOutgoing+"',MsgStatus='"+OSnippet.MsgStatus+"',GroupSenderName='"+GroupPic+"',UID='"+OSnippet.UID+"' WHERE GroupId='"+IMEI+"'";
                ExecuteSQL(Q);
            }
            else
            {
                Q="UPDATE Snippet SET MsgText='"+GroupPic+""+OSnippet.MsgText+"',MsgDate='"+OSnippet.MsgDate+"',IsOutgoing='"+OSnippet.IsOutgoing+"',MsgStatus='"+OSnippet.MsgStatus+"',GroupSenderName='"+GroupPic+"',UID='"+OSnippet.UID+"' WHERE GroupId='"+IMEI+"'";
                ExecuteSQL(Q);
            }

        }

        if(IsPrivateExist)
        {
            if(OSnippet.IsOutgoing.equals("NO"))
            {
                Q="UPDATE Snippet SET Unread=Unread+1,MsgText='"+OSnippet.MsgText+"',MsgDate='"+OSnippet.MsgDate+"',IsOutgoing='"+OSnippet.IsOutgoing+"',MsgStatus='"+OSnippet.MsgStatus+"',GroupSenderName='"+GroupPic+"',UID='"+OSnippet.UID+"' WHERE Email='"+IMEI+"'";
                ExecuteSQL(Q);
            }
            else
            {
                Q="UPDATE Snippet SET MsgText='"+OSnippet.MsgText+"',MsgDate='"+OSnippet.MsgDate+"',IsOutgoing='"+OSnippet.IsOutgoing+"',MsgStatus='"+OSnippet.MsgStatus+"',GroupSenderName='"+GroupPic+"',UID='"+OSnippet.UID+"' WHERE Email='"+IMEI+"'";
                ExecuteSQL(Q);
            }

        }



        if((!IsGroupExist)&&(!IsPrivateExist))
        {
            ExecuteSQL(Q);
            logger.info("AddSnippet");
        }
    }

    public void SnippetSetGroupRead(String GroupId)
    {

        String Q = "UPDATE Snippet SET Unread=0 WHERE GroupId='" + GroupId + "'";
        ExecuteSQL(Q);
    }

    public void SnippetRemoveGroup(String GroupId)
    {

        String Q= "DELETE FROM Snippet WHERE GroupId='"+GroupId+"'";
        ExecuteSQL(Q);
    }
    public void SnippetSetPeivateRead(String Email)
    {

        String Q = "UPDATE Snippet SET Unread=0 WHERE Email='" + Email + "'";
        ExecuteSQL(Q);
    }
    public void SnippetRemovePrivate(String Email)
    {

        String Q= "DELETE FROM Snippet WHERE Email='"+Email+"'";
        ExecuteSQL(Q);
    }
}
