package zenvavia.com.wargakita1.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import zenvavia.com.wargakita1.cloud.FcmManager;
import zenvavia.com.wargakita1.model.FileUploader;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.Snippet;
import zenvavia.com.wargakita1.model.TGroup;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class Dbase extends SQLiteOpenHelper {
    private Logger logger = null;
    Context ctx;

    public void RemoveChatMsg(String UserId,String Email) {
        String SQL = "DELETE FROM ChatMsg WHERE UID='"+UserId+"'";
        ExecuteSQL(SQL);
        SQL = "DELETE FROM ChatMsg WHERE Email='"+Email+"'";
        ExecuteSQL(SQL);
    }

    public void RemovePrivateChatMsg(String WargaEmail) {
        String SQL = "DELETE FROM ChatMsg WHERE Email='"+WargaEmail+"'";
        ExecuteSQL(SQL);
    }

    public void RemoveChatMsgByUID(String UID1) {
        String SQL = "DELETE FROM ChatMsg WHERE UID='"+UID1+"'";
        ExecuteSQL(SQL);
    }

    public void RemoveGroupChatMsg(String GroupId) {
        String SQL = "DELETE FROM ChatMsg WHERE GroupId='"+GroupId+"'";
        ExecuteSQL(SQL);
        SQL = "DELETE FROM Snippet WHERE GroupId='"+GroupId+"'";
        ExecuteSQL(SQL);
    }

    public void AddFileUploader(FileUploader FileUploader1) {
        String SQL = "INSERT INTO FileUploader (" +
                        "UID," +
                        "URIString," +
                        "FNOnServer," +
                        "Mime) " +
                        "VALUES (" +
                        "'"+FileUploader1.UID+"'," +
                        "'"+FileUploader1.URIString+"'," +
                        "'"+FileUploader1.FNOnServer+"'," +
                        "'"+FileUploader1.Mime+"'" +
                        ")";
        ExecuteSQL(SQL);
        logger.info("AddFileUploader().SQL="+SQL);
    }

    public void FileUploaderUpdateStatus(String UID,String FileStatus) {
        String SQL = "UPDATE FileUploader SET FileStatus='"+FileStatus+"',Try=Try+1 WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
        SQL = "UPDATE ChatMsg SET FileStatus='"+FileStatus+"' WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
        SQL = "UPDATE Feed SET FileStatus='"+FileStatus+"' WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    public void ChatMsgUpdateMessageStatus(String UID,String MsgStatus) {
        String SQL = "UPDATE ChatMsg SET MsgStatus='"+MsgStatus+"',Try=Try+1 WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
        SQL = "UPDATE Snippet SET MsgStatus='"+MsgStatus+"' WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    public void ChatMsgUpdateJson(String UID,String Json) {
        String SQL = "UPDATE ChatMsg SET Json='"+Json+"' WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    public void ChatMsgSetDownloadId(String UID, long DownloadId) {
        ExecuteSQL("UPDATE ChatMsg SET DownloadId="+DownloadId+" WHERE UID='"+UID+"'");
    }

    public void ChatMsgUpdateDownloadSuccess(long DownloadId,String FileLocalPath) {
        ExecuteSQL("UPDATE ChatMsg SET FileStatus='"+MessageDetails.STATUS_DOWNLOADED+"', FileLocalPath='"+FileLocalPath+"' WHERE DownloadId="+DownloadId);
    }

    public void ChatMsgUpdateMessageHandOverToDB(String UID) {
        String SQL = "UPDATE ChatMsg SET MsgStatus='"+MessageDetails.STATUS_INPROGRESS+"',Try=0,Reloop='YES' WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    public void ChatMsgTryAgain(String UID) {
        String SQL = "UPDATE ChatMsg SET MsgStatus='"+MessageDetails.STATUS_INPROGRESS+"',Try=0,Reloop='YES' WHERE MsgStatus='"+MessageDetails.STATUS_NOTDELIVERED_PERMANENT+"' AND UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    public void FeedTryAgain(String UID) {
        String SQL = "UPDATE Feed SET FeedStatus='"+MessageDetails.STATUS_INPROGRESS+"',Try=0,Reloop='YES' WHERE FeedStatus='"+MessageDetails.STATUS_NOTDELIVERED_PERMANENT+"' AND UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    public void ChatMsgUpdateMessageOutgoingRead(String Email1) {
        String SQL = "UPDATE ChatMsg SET MsgStatus='"+MessageDetails.STATUS_INBOUND_READ+"' WHERE Email='"+Email1+"' AND IsOutgoing='YES' AND IsGroupMsg='NO' AND MsgStatus='"+MessageDetails.STATUS_DELIVERED+"'";
        ExecuteSQL(SQL);
        String SQL2 = "UPDATE Snippet SET MsgStatus='"+MessageDetails.STATUS_INBOUND_READ+"' WHERE Email='"+Email1+"'";
        ExecuteSQL(SQL2);
    }

    public String GetChatMsgTextByUID(String UID1){
        String SQL = "SELECT MsgText FROM ChatMsg WHERE UID='"+UID1+"'";
        String Json1=GetDataToJson(SQL);
        List<MessageDetails> MsgList = new Gson().fromJson(Json1, new TypeToken<ArrayList<MessageDetails>>(){}.getType());
        Integer ListSize=MsgList.size();
        if (ListSize<=0) {
            logger.info("RETR.GetChatMsgTextByUID.Count="+ListSize.toString());
            return "";
        }
        return MsgList.get(0).MsgText;
    }

    public void ChatMsgUpdateMessageText(String UID,String MsgText) {
        if (MsgText!=null) MsgText=MsgText.replace("'","''");
        // The stored text is read back unescaped, so it has to be escaped again
        String Stored=GetChatMsgTextByUID(UID);
        if (Stored!=null) Stored=Stored.replace("'","''");
        String Appended=Stored+MsgText;
        String SQL = "UPDATE ChatMsg SET MsgText='"+Appended+"' WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    public void UpdateGroupSecureLevel(String GroupId, String SecureLevel) {
        String SQL = "UPDATE TGroup SET SecureLevel='"+SecureLevel+"' WHERE GroupId="+GroupId;
        ExecuteSQL(SQL);
    }

    public void ChatMsgUpdateMessageReadEx(String UID) {
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("MsgStatus", MessageDetails.STATUS_INBOUND_READ);
        db.update("ChatMsg", cv, "UID like '"+UID+"%'", null);
    }

    public void FeedUpdateMessageHandOverToDB(String UID) {
        String SQL = "UPDATE Feed SET FeedStatus='"+MessageDetails.STATUS_INPROGRESS+"',Try=0,Reloop='YES' WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    public void FeedUpdateStatus(String UID,String Status) {
        String SQL = "UPDATE Feed SET FeedStatus='"+Status+"',Try=Try+1 WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    public void FeedUpdateFileStatus(String UID1, String FeedStatus) {
        String SQL = "UPDATE Feed SET FileStatus='"+FeedStatus+"' WHERE UID='"+UID1+"'";
        ExecuteSQL(SQL);
    }

    public void FeedSetLocalFileSuri(String UID1, String FeedLocalFile) {
        ExecuteSQL("UPDATE Feed SET FeedLocalFile='"+FeedLocalFile+"' WHERE UID='"+UID1+"'");
    }

    public void GuestUpdateStatus(String UID, String NetStatus) {
        String SQL = "UPDATE Guest SET NetStatus='"+NetStatus+"',Try=Try+1 WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    public void FeedSetDownloadId(String UID, long DownloadId) {
        ExecuteSQL("UPDATE Feed SET DownloadId="+DownloadId+" WHERE UID='"+UID+"'");
    }

    public void FeedUpdateDownloadSuccess(long DownloadId,String FeedLocalFile) {
        ExecuteSQL("UPDATE Feed SET FileStatus='"+MessageDetails.STATUS_DOWNLOADED+"', FeedLocalFile='"+FeedLocalFile+"' WHERE DownloadId="+DownloadId);
    }

    public List<MessageDetails> GetListChatMsgByEmail(String Email) {
        String SQL = "SELECT * From ChatMsg WHERE Email='"+Email+"' AND IsGroupMsg='NO'";
        String Json1=GetDataToJson(SQL);
        List<MessageDetails> MsgList = new Gson().fromJson(Json1, new TypeToken<ArrayList<MessageDetails>>(){}.getType());
        Integer ListSize=MsgList.size();
        logger.info("RETR.GetListChatMsgByEmail.Count="+ListSize.toString());
        MessageDetails md;
        if (ListSize<=0) return MsgList;
        if (MsgList==null) return MsgList;
        if (MsgList.size()<2) return MsgList;

        Gson g = new Gson();
        Boolean First = false;
        for (int i = 0;i<MsgList.size();i++) {
            if (i>0) {
                md = g.fromJson(MsgList.get(i).Json, MessageDetails.class);
                MsgList.get(i).WFrom = md.WFrom;
                md = MsgList.get(i-1);
                if ((md.WFrom!=null) && (md.WFrom.Email!=null) && (MsgList.get(i).WFrom!=null) && (MsgList.get(i).WFrom.Email!=null)) {
                    logger.info("Check.Data="+md.MsgText+",Wfrom.Email="+MsgList.get(i).WFrom.Email);
                    logger.info("Check.Data="+md.MsgText+",md.Wfrom.Email="+md.WFrom.Email);
                    if (MsgList.get(i).WFrom.Email.equals(md.WFrom.Email)) {
                        TGroup tg2 = new TGroup();
                        MsgList.get(i).XGroup = tg2;
                        MsgList.get(i).XGroup.GroupIceIdentity = "CHILD";
                        MsgList.get(i).XGroup = tg2;
                        if (!First) {
                            First = true;
                            TGroup tg1 = new TGroup();
                            tg1.GroupIceIdentity = "HEAD";
                            md.XGroup = tg1;
                        }
                    } else {
                        if (First) {
                            TGroup tg3 = new TGroup();
                            tg3.GroupIceIdentity = "TAIL";
                            MsgList.get(i-1).XGroup = tg3;
                        }
                        First = false;
                    }
                } else {
                    if (First) {
                        TGroup tg3 = new TGroup();
                        tg3.GroupIceIdentity = "TAIL";
                        MsgList.get(i-1).XGroup = tg3;
                    }
                    First = false;
                }
            }
        }
        return MsgList;
    }

    public List<MessageDetails> GetListChatMsgByGroupId(String GroupId) {
        logger.info("GetListChatMsgByGroupId.TIMEX.INFO.RUN...");
        long start = System.nanoTime();

        String SQL = "SELECT * From ChatMsg WHERE GroupId='"+GroupId+"' AND IsGroupMsg='YES'";
        String Json1=GetDataToJson(SQL);
        List<MessageDetails> MsgList = new Gson().fromJson(Json1, new TypeToken<ArrayList<MessageDetails>>(){}.getType());
        Integer ListSize=MsgList.size();
        logger.info("RETR.GetListChatMsgByGroupId.Count="+ListSize.toString());
        MessageDetails md;
        if (MsgList.size()>=2) {
            Gson g = new Gson();
            Boolean First = false;
            for (int i = 0;i<MsgList.size();i++) {
                if (i>0) {
                    md = g.fromJson(MsgList.get(i).Json, MessageDetails.class);
                    MsgList.get(i).WFrom = md.WFrom;
                    md = MsgList.get(i-1);
                    if ((md.WFrom!=null) && (md.WFrom.Email!=null) && (MsgList.get(i).WFrom!=null) && (MsgList.get(i).WFrom.Email!=null)) {
                        logger.info("Check.Data="+md.MsgText+",Wfrom.Email="+MsgList.get(i).WFrom.Email);
                        logger.info("Check.Data="+md.MsgText+",md.Wfrom.Email="+md.WFrom.Email);
                        if (MsgList.get(i).WFrom.Email.equals(md.WFrom.Email)) {
                            TGroup tg2 = new TGroup();
                            MsgList.get(i).XGroup = tg2;
                            MsgList.get(i).XGroup.GroupIceIdentity = "CHILD";
                            MsgList.get(i).XGroup = tg2;
                            if (!First) {
                                First = true;
                                TGroup tg1 = new TGroup();
                                tg1.GroupIceIdentity = "HEAD";
                                md.XGroup = tg1;
                            }
                        } else {
                            if (First) {
                                TGroup tg3 = new TGroup();
                                tg3.GroupIceIdentity = "TAIL";
                                MsgList.get(i-1).XGroup = tg3;
                            }
                            First = false;
                        }
                    } else {
                        if (First) {
                            TGroup tg3 = new TGroup();
                            tg3.GroupIceIdentity = "TAIL";
                            MsgList.get(i-1).XGroup = tg3;
                        }
                        First = false;
                    }
                }
            }
        }

        long end = System.nanoTime();
        double elapsed = (double) (end - start) / 1000000000.0;
        logger.info("GetListChatMsgByGroupId.TIMEX.END:"+Double.toString(elapsed));

        return MsgList;
    }

    public Integer GetUnreadMessageGroup(long GroupId){
        List<MessageDetails> MsgList2 = new ArrayList<>();
        List<MessageDetails> MsgList=new ArrayList<>();
        String SQL = "SELECT * From ChatMsg WHERE IsGroupMsg='YES' AND MsgStatus='STATUS_INBOUND_UNREAD' AND GroupId=" + GroupId;
        String Json1 = GetDataToJson(SQL);
        MsgList = new Gson().fromJson(Json1, new TypeToken<ArrayList<MessageDetails>>() {}.getType());
        Integer ListSize = MsgList.size();

        if (ListSize<=0) return 0;
        return ListSize;
    }

    public Integer GetUnreadMessagesWarga(String WargaEmail){
        List<MessageDetails> MsgList2 = new ArrayList<>();
        List<MessageDetails> MsgList=new ArrayList<>();
        String SQL = "SELECT * From ChatMsg WHERE MsgStatus='STATUS_INBOUND_UNREAD' AND Email='" + WargaEmail + "' AND IsGroupMsg='NO'";
        String Json1 = GetDataToJson(SQL);
        MsgList = new Gson().fromJson(Json1, new TypeToken<ArrayList<MessageDetails>>() {}.getType());
        Integer ListSize = MsgList.size();

        if (ListSize<=0) return 0;
        return ListSize;
    }

    public Integer GetAllUnreadMessagesOld(){
        List<MessageDetails> MsgList2 = new ArrayList<>();
        List<MessageDetails> MsgList=new ArrayList<>();
        String SQL = "SELECT * From ChatMsg WHERE MsgStatus='STATUS_INBOUND_UNREAD'";
        String Json1 = GetDataToJson(SQL);
        MsgList = new Gson().fromJson(Json1, new TypeToken<ArrayList<MessageDetails>>() {}.getType());
        Integer ListSize = MsgList.size();

        logger.info("GetAllUnreadMessages.Count=" + ListSize.toString());

        if (ListSize<=0) return 0;
        return ListSize;
    }

    public Integer GetAllUnreadMessages(){
        List<Snippet> MsgList = new ArrayList<>();
        String SQL = "SELECT * From Snippet WHERE Unread > 0";
        String Json1 = GetDataToJson(SQL);
        MsgList = new Gson().fromJson(Json1, new TypeToken<ArrayList<Snippet>>() {}.getType());
        Integer ListSize = MsgList.size();
        Integer Total=0;
        for (int i=0;i<ListSize;i++) {
            Total+=MsgList.get(i).Unread;
        }

        logger.info("GetAllUnreadMessages.Count=" + Total);

        return Total;
    }

    public List<MessageDetails> GetListChatMsgSnippet() {
        List<MessageDetails> MsgList2 = new ArrayList<>();
        List<MessageDetails> MsgList=new ArrayList<>();
        String SQL = "SELECT * From ChatMsg WHERE IsGroupMsg='YES' GROUP BY GroupId ORDER BY MsgDate DESC";
        String Json1=GetDataToJson(SQL);
        MessageDetails md;

        MsgList = new Gson().fromJson(Json1, new TypeToken<ArrayList<MessageDetails>>(){}.getType());
        Integer ListSize=MsgList.size();
        logger.info("GetListChatMsgSnippet.Count="+ListSize.toString());

        if (MsgList!=null) {
            Gson g = new Gson();
            for (int i = 0;i<MsgList.size();i++) {
                md = g.fromJson(MsgList.get(i).Json, MessageDetails.class);
                MsgList.get(i).WTo = md.WTo;
                MsgList.get(i).WFrom = md.WFrom;
                MsgList.get(i).XGroup = md.XGroup;
                TGroup tg2 = MsgList.get(i).XGroup;
                AddDistinctGroupId(MsgList2,md);
            }
        }
        //Combine with another snippet
        List<MessageDetails> MsgList3 = new ArrayList<>();
        MsgList3 = GetListChatMsgSnippet2();
        for (int i=0;i<MsgList3.size();i++) MsgList2.add(MsgList3.get(i));
        return MsgList2;
    }

    public List<MessageDetails> GetListChatMsgSnippet2() {
        List<MessageDetails> MsgList2 = new ArrayList<>();
        List<MessageDetails> MsgList=new ArrayList<>();
        String SQL = "SELECT * From ChatMsg WHERE IsGroupMsg='NO' GROUP BY Email ORDER BY MsgDate DESC ";
        String Json1=GetDataToJson(SQL);
        MessageDetails md;

        MsgList = new Gson().fromJson(Json1, new TypeToken<ArrayList<MessageDetails>>(){}.getType());
        Integer ListSize=MsgList.size();
        logger.info("GetListChatMsgSnippet2.Count="+ListSize.toString());

        if (ListSize<=0) return MsgList2;
        if (MsgList==null) return MsgList2;
        if (MsgList.size()<1) return MsgList2;
        Gson g = new Gson();
        for (int i = 0;i<MsgList.size();i++) {
            md = g.fromJson(MsgList.get(i).Json, MessageDetails.class);
            MsgList.get(i).WTo = md.WTo;
            MsgList.get(i).WFrom = md.WFrom;
            MsgList.get(i).XGroup = md.XGroup;
            AddDistinctEmail(MsgList2,md);
        }
        return MsgList2;
    }

    private boolean AddDistinctGroupId(List<MessageDetails> LMsgs, MessageDetails M) {
        if (LMsgs.size()<=0) {
            LMsgs.add(M);
            logger.info("[ADDED] AddDistinctGroupId().Empty.Adding.Firsttime.");
            if (M.IsOutgoing.equals("NO")) {
                int uc=GetUnreadMessageGroup(Long.parseLong(M.GroupId));
                if (M.XGroup!=null) M.XGroup.Unread = uc;
            }
            return true;
        }
        for (int i=0;i<LMsgs.size();i++) {
            if (!LMsgs.get(i).GroupId.equals(M.GroupId)) {
                LMsgs.add(M);
                logger.info("[ADDED] AddDistinctGroupId().Msg="+i+",MsgText="+M.MsgText);
                if (M.IsOutgoing.equals("NO")) {
                    int uc=GetUnreadMessageGroup(Long.parseLong(M.GroupId));
                    if (M.XGroup!=null) M.XGroup.Unread = uc;
                }
                return true;
            }
        }
        return false;
    }

    private boolean AddDistinctEmail(List<MessageDetails> LMsgs, MessageDetails M) {
        if (LMsgs.size()<=0) {
            LMsgs.add(M);
            logger.info("[ADDED] AddDistinctEmail().Empty.Adding.Firsttime.");
            logger.info("AddDistinctEmail().Check.M.IsOutgoing="+M.IsOutgoing);
            if (M.IsOutgoing.equals("NO")) {
                int uc=GetUnreadMessagesWarga(M.WFrom.Email);
                M.WFrom.Unread = uc;
            }
            return true;
        }
        for (int i=0;i<LMsgs.size();i++) {
            if (!LMsgs.get(i).Email.equals(M.Email)) {
                LMsgs.add(M);
                logger.info("[ADDED] AddDistinctEmail().Msg="+i+",MsgText="+M.MsgText);
                logger.info("AddDistinctEmail().Check.M.IsOutgoing="+M.IsOutgoing);
                if (M.IsOutgoing.equals("NO")) {
                    int uc=GetUnreadMessagesWarga(M.WFrom.Email);
                    M.WFrom.Unread = uc;
                }
                return true;
            }
        }
        return false;
    }

    public List<MessageDetails> GetListChatMsgPending() {
        ConfigStorage SCO = new ConfigStorage(ctx);
        String SQL = "SELECT * From ChatMsg WHERE " +
                "(FileStatus='STATUS_DELIVERED' AND " +
                "MsgStatus<>'STATUS_DELIVERED' AND " +
                "MsgStatus<>'STATUS_NOTDELIVERED_PERMANENT' AND " +
                "Try<=" + FcmManager.MAX_FCM_TRY + " AND " +
                "IsGroupMsg='NO' AND IsOutgoing='YES' AND " +
                "Reloop='YES') ORDER BY MsgDate";
        String Json1=GetDataToJson(SQL);
        MessageDetails md;
        List<MessageDetails> MsgList = new Gson().fromJson(Json1, new TypeToken<ArrayList<MessageDetails>>(){}.getType());
        Integer ListSize=MsgList.size();

        if (ListSize<=0) return MsgList;
        if (MsgList==null) return MsgList;
        Gson g = new Gson();
        for (int i = 0;i<MsgList.size();i++) {
            md = g.fromJson(MsgList.get(i).Json, MessageDetails.class);
            MsgList.get(i).WTo = md.WTo;
            MsgList.get(i).WFrom = md.WFrom;
            logger.info("RETR.Msg="+i+",Json="+MsgList.get(i).Json);
            logger.info("RETR.Msg=" + i + ",MsgText=" + MsgList.get(i).MsgText);
            logger.info("RETR.Msg=" + i + ",Try=" + MsgList.get(i).Try);
            logger.info("RETR.Msg=" + i + ",Reloop=" + MsgList.get(i).Reloop);
            logger.info("RETR.Msg=" + i + ",MsgStatus=" + MsgList.get(i).MsgStatus);
        }
        return MsgList;
    }

    public List<FileUploader> GetListFileUploadPending() {
        ConfigStorage SCO = new ConfigStorage(ctx);
        String SQL = "SELECT * From FileUploader WHERE " +
                "(FileStatus<>'STATUS_DELIVERED' AND " +
                "FileStatus<>'STATUS_NOTDELIVERED_PERMANENT' AND " +
                "Try<=" + FcmManager.MAX_FCM_TRY + ") ORDER BY ID";
        String Json1=GetDataToJson(SQL);
        List<FileUploader> MsgList = new Gson().fromJson(Json1, new TypeToken<ArrayList<FileUploader>>(){}.getType());
        Integer ListSize=MsgList.size();

        if (ListSize<=0) return MsgList;
        if (MsgList==null) return MsgList;
        for (int i = 0;i<MsgList.size();i++) {
            logger.info("FUploader="+i+",UID="+MsgList.get(i).UID);
            logger.info("RETR.Msg=" + i + ",FNOnServer=" + MsgList.get(i).FNOnServer);
            logger.info("RETR.Msg=" + i + ",Try=" + MsgList.get(i).Try);
        }
        return MsgList;
    }
}
