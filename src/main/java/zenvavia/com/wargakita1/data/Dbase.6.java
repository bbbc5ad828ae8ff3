package zenvavia.com.wargakita1.data;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import zenvavia.com.wargakita1.cloud.FcmManager;
import zenvavia.com.wargakita1.model.CPMaster;
import zenvavia.com.wargakita1.model.CPZone;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.FileUploader;
import zenvavia.com.wargakita1.model.Guest;
import zenvavia.com.wargakita1.model.Kas;
import zenvavia.com.wargakita1.model.KasTrx;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.RssSource;
import zenvavia.com.wargakita1.model.WSDData;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Reads app tables by building SQL text, passing it to GetDataToJson and decoding the returned
 * JSON array into model objects with Gson. Every reader assumes the JSON is an array, because
 * size() is called on the decoded list straight away.
 */
public class Dbase extends SQLiteOpenHelper {
    Context ctx;
    /**
     * Starts as null, but every reader logs through it, so it must be assigned before any reader
     * runs.
     */
    private Logger logger = null;

    // Doubles single quotes so a value can sit inside a quoted SQL literal.
    private static String EscapeSqlLiteral(String sValue) {
        // A null argument stays null, and string concatenation then writes the four letters null,
        // so the query matches the literal text 'null'.
        return sValue == null ? null : sValue.replace("'", "''");
    }

    public List<FileUploader> GetListFileUploader() {
        String SQL;
        List<FileUploader> mFUploader = null;
        Integer count;
        int i;
        logger.info("GetListFileUploader...");

        ConfigStorage cpStor = new ConfigStorage(ctx);

        SQL = "SELECT * From FileUploader ORDER BY ID";
        String jStr = GetDataToJson(SQL);
        Gson gson = new Gson();
        // The anonymous subclass keeps the generic element type at runtime, so Gson builds
        // FileUploader objects rather than maps.
        Type listType = new TypeToken<ArrayList<FileUploader>>() {
        }.getType();
        mFUploader = gson.fromJson(jStr, listType);
        count = mFUploader.size();
        i = count.intValue();
        if (mFUploader != null) {
            for (i = 0; i < mFUploader.size(); i++) {
                logger.info("FUploader=" + i + ",UID=" + mFUploader.get(i).UID);
                logger.info("RETR.FU=" + i + ",FileStatus=" + mFUploader.get(i).FileStatus);
                logger.info("RETR.FU=" + i + ",URIString=" + mFUploader.get(i).URIString);
                logger.info("RETR.FU=" + i + ",FNOnServer=" + mFUploader.get(i).FNOnServer);
                logger.info("RETR.FU=" + i + ",Try=" + mFUploader.get(i).Try);
            }
        }
        return mFUploader;
    }


    public List<Kas> GetListKasByGroupIdAndWargaId(String sGroupId, long lWargaId) {
        String SQL;
        Integer count;
        int i;
        List<Kas> mKas = null;
        // The warga id is a long and is placed unquoted, so it needs no escaping.
        SQL = "SELECT * From Kas WHERE KasGroupId='" + EscapeSqlLiteral(sGroupId) + "' AND KasWargaId=" + lWargaId;
        String jStr = GetDataToJson(SQL);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Kas>>() {
        }.getType();
        mKas = gson.fromJson(jStr, listType);
        count = mKas.size();
        i = count.intValue();
        logger.info("GetListKasByGroupIdAndWargaId.Kas.Count=" + count.toString());

        // Returns null, not an empty list, when nothing matches, unlike GetListKasByGroupId, which
        // returns the empty list.
        if (i <= 0) return null;
        else return mKas;
    }

    public List<Kas> GetListKasByGroupId(String sGroupId) {
        String SQL;
        Integer count;
        int i;
        List<Kas> mKas = null;
        SQL = "SELECT * From Kas WHERE KasGroupId='" + EscapeSqlLiteral(sGroupId) + "'";
        String jStr = GetDataToJson(SQL);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Kas>>() {
        }.getType();
        mKas = gson.fromJson(jStr, listType);
        count = mKas.size();
        i = count.intValue();
        logger.info("GetListKasByGroupId.Kas.Count=" + count.toString());

        if (i <= 0)
            return mKas;
        else return mKas;
    }

    /**
     * Returns only the first matching row. With no ORDER BY, which row comes first among
     * duplicates is up to SQLite.
     */
    public Kas GetKasBy(String sGroupId, String sId) {
        String SQL;
        Integer count;
        int i;
        List<Kas> mKas = null;
        SQL = "SELECT * From Kas WHERE KasGroupId='" + EscapeSqlLiteral(sGroupId) + "' AND KasId='" + EscapeSqlLiteral(sId) + "'";
        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Kas>>() {
        }.getType();
        mKas = gson.fromJson(jStr, listType);
        count = mKas.size();
        i = count.intValue();
        logger.info("GetKasBy.Kas.Count=" + count.toString());

        if (i <= 0)
            return null;
        else return mKas.get(0);
    }

    public Kas GetKasById(String sId) {
        String SQL;
        Integer count;
        int i;
        List<Kas> mKas = null;
        SQL = "SELECT * From Kas WHERE KasId='" + EscapeSqlLiteral(sId) + "'";
        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Kas>>() {
        }.getType();
        mKas = gson.fromJson(jStr, listType);
        count = mKas.size();
        i = count.intValue();
        logger.info("GetKasBy.Kas.Count=" + count.toString());

        if (i <= 0)
            return null;
        else return mKas.get(0);
    }

    public WSDData GetWSDData() {
        String SQL;
        Integer count;
        int i;
        List<WSDData> mKas = null;
        ConfigStorage cpStor = new ConfigStorage(ctx);
        // The filter value comes from the stored profile email, so the result follows whichever
        // profile ConfigStorage currently holds.
        SQL = "SELECT * From WSDData WHERE WSDEmail='" + EscapeSqlLiteral(cpStor.GetMyProfile().Email) + "'";
        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<WSDData>>() {
        }.getType();
        mKas = gson.fromJson(jStr, listType);
        count = mKas.size();
        i = count.intValue();
        logger.info("GetWSD.Count=" + count.toString());

        if (i <= 0)
            return null;
        else return mKas.get(0);
    }

    public WSDData GetWSDDataByOwner(String sOwnerEmail) {
        String SQL;
        Integer count;
        int i;
        List<WSDData> mKas = null;
        SQL = "SELECT * From WSDData WHERE WSDOwnerEmail='" + EscapeSqlLiteral(sOwnerEmail) + "'";
        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<WSDData>>() {
        }.getType();
        mKas = gson.fromJson(jStr, listType);
        count = mKas.size();
        i = count.intValue();
        logger.info("GetWSDDataByOwner.Count=" + count.toString());

        if (i <= 0)
            return null;
        else return mKas.get(0);
    }

    public List<CPMaster> GetListCPMaster() {
        String SQL;
        Integer count;
        int i;
        List<CPMaster> lCPMaster = null;
        SQL = "SELECT * From CPMaster ORDER BY CPName";
        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<CPMaster>>() {
        }.getType();
        lCPMaster = gson.fromJson(jStr, listType);
        count = lCPMaster.size();
        i = count.intValue();
        logger.info("GetListCPMaster.Count=" + count.toString());

        return lCPMaster;
    }

    public List<CPZone> GetListZoneByGroupId(String sGroupId) {
        String SQL;
        Integer count;
        int i;
        List<CPZone> lCPZone = null;


        SQL = "SELECT * From CPZone WHERE GroupId='" + EscapeSqlLiteral(sGroupId) + "'";
        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<CPZone>>() {
        }.getType();
        lCPZone = gson.fromJson(jStr, listType);
        count = lCPZone.size();
        i = count.intValue();
        logger.info("GetListZoneByGroupId.CPZone.Count=" + count.toString());

        return lCPZone;
    }

    /**
     * Loads and decodes every matching row only to return the list size.
     */
    public int GetCountZoneByGroupId(String sGroupId) {
        String SQL;
        Integer count;
        int i;
        List<CPZone> lCPZone = null;


        SQL = "SELECT * From CPZone WHERE GroupId='" + EscapeSqlLiteral(sGroupId) + "'";
        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<CPZone>>() {
        }.getType();
        lCPZone = gson.fromJson(jStr, listType);
        count = lCPZone.size();
        i = count.intValue();
        logger.info("GetCountZoneByGroupId.CPZone.Count=" + count.toString());

        return i;
    }

    public Integer GetKasCountByGroupId(String sGroupId) {
        String SQL;
        Integer count;
        int i;
        List<Kas> mKas = null;
        SQL = "SELECT * From Kas WHERE KasGroupId='" + EscapeSqlLiteral(sGroupId) + "'";
        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Kas>>() {
        }.getType();
        mKas = gson.fromJson(jStr, listType);
        count = mKas.size();
        i = count.intValue();

        logger.info("GetListKasByGroupId.Kas.Count=" + count.toString());
        // Callers get 0 for an empty table, never null.
        if (i <= 0)
            return 0;
        else if (mKas != null) return count;
        else return 0;

    }


    public List<RssSource> GetListRSSSource() {
        String SQL;
        Integer count;
        int i;
        List<RssSource> mRssSource = null;

        SQL = "SELECT * From RssSource";
        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<RssSource>>() {
        }.getType();
        mRssSource = gson.fromJson(jStr, listType);
        count = mRssSource.size();
        i = count.intValue();
        logger.info("GetListRSSSource.Count=" + count.toString());

        return mRssSource;
    }

    public String GetListRSSLang(String sRssAddress) {
        String SQL;
        Integer count;
        int i;
        List<RssSource> mRssSource = null;

        SQL = "SELECT * From RssSource WHERE RssAddress='" + EscapeSqlLiteral(sRssAddress) + "'";
        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<RssSource>>() {
        }.getType();
        mRssSource = gson.fromJson(jStr, listType);
        count = mRssSource.size();
        i = count.intValue();
        logger.info("GetListRSSSource.Count=" + count.toString());
        // Falls back to "en" when the address has no row. Otherwise the language of the first
        // matching row wins.
        if (i <= 0)
            return "en";
        else
            return mRssSource.get(0).RssLang;
    }


    public List<KasTrx> GetListKasTrxByKasId(String sKasId) {
        String SQL;
        Integer count;
        int i;
        List<KasTrx> mKas = null;
        SQL = "SELECT * From KasTrx WHERE KasTrxKasId='" + EscapeSqlLiteral(sKasId) + "' ORDER by KasTrxId";
        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<KasTrx>>() {
        }.getType();
        mKas = gson.fromJson(jStr, listType);
        count = mKas.size();
        i = count.intValue();
        logger.info("GetListKasTrxByKasId.KasTrx.Count=" + count.toString());

        return mKas;
    }

    /**
     * Returns -1 when no row has this UID, 1 as soon as any row is delivered, and 0 otherwise.
     * Each row's FileStatus is dereferenced, so the column needs a value.
     */
    public int IsFileDelivered(String sUID) {
        String SQL;
        Integer count;
        int i;
        List<FileUploader> mFu = null;

        ConfigStorage cpStor = new ConfigStorage(ctx);
        SQL = "SELECT * From FileUploader WHERE UID='" + EscapeSqlLiteral(sUID) + "'";

        String jStr = GetDataToJson(SQL);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<FileUploader>>() {
        }.getType();
        mFu = gson.fromJson(jStr, listType);
        count = mFu.size();
        i = count.intValue();
        if (i <= 0)
            return -1;

        if (mFu != null) {

            for (i = 0; i < mFu.size(); i++) {
                logger.info("FUploader=" + i + ",UID=" + mFu.get(i).UID);
                logger.info("RETR.Msg=" + i + ",Status=" + mFu.get(i).FileStatus);
                logger.info("RETR.Msg=" + i + ",Try=" + mFu.get(i).Try);
                if (mFu.get(i).FileStatus.equals(MessageDetails.STATUS_DELIVERED))
                    return 1;
            }
        }

        return 0;
    }

    public List<MessageDetails> GetListChatMsgPendingGroup() {
        String SQL;
        Integer count;
        int i;
        List<MessageDetails> mMessageDetails = new ArrayList<MessageDetails>();

        // Try is compared with <=, so a message is still pending on attempt MAX_FCM_TRY itself.
        // Oldest messages come first by MsgDate.
        SQL = "SELECT * From ChatMsg WHERE (FileStatus='STATUS_DELIVERED' AND MsgStatus<>'STATUS_DELIVERED' AND MsgStatus<>'STATUS_NOTDELIVERED_PERMANENT' AND Try<=" + FcmManager.MAX_FCM_TRY + " AND IsGroupMsg='YES' AND IsOutgoing='YES') ORDER BY MsgDate";

        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<MessageDetails>>() {
        }.getType();
        mMessageDetails = gson.fromJson(jStr, listType);
        count = mMessageDetails.size();
        i = count.intValue();
        logger.info("GetListChatMsgPendingGroup.MessageDetails.Count=" + count.toString());
        if (i > 0) {
            for (i = 0; i < mMessageDetails.size(); i++) {
                // WTo, WFrom and XGroup come only from the Json column, so every row needs
                // parseable Json here.
                MessageDetails msg = gson.fromJson(mMessageDetails.get(i).Json, MessageDetails.class);
                mMessageDetails.get(i).WTo = msg.WTo;
                mMessageDetails.get(i).WFrom = msg.WFrom;
                mMessageDetails.get(i).XGroup = msg.XGroup;

                logger.info("RETR.Msg=" + i + ",MsgText=" + mMessageDetails.get(i).MsgText);
                logger.info("RETR.Msg=" + i + ",Try=" + mMessageDetails.get(i).Try);
                logger.info("RETR.Msg=" + i + ",MsgStatus=" + mMessageDetails.get(i).MsgStatus);
                logger.info("RETR.Msg=" + i + ",FileStatus=" + mMessageDetails.get(i).FileStatus);
                if (mMessageDetails.get(i).XGroup != null) {
                    logger.info("RETR.Msg=" + i + ",Group.ID=" + mMessageDetails.get(i).XGroup.GroupId);
                    logger.info("RETR.Msg=" + i + ",Group.Name=" + mMessageDetails.get(i).XGroup.GroupName);
                }
            }
        }
        return mMessageDetails;
    }


    public List<Feed> GetListFeedPending() {
        String SQL;
        Integer count;
        int i;
        List<Feed> mFeed = null;
        // Only outgoing feeds with Reloop='YES' whose file is already delivered are returned,
        // oldest CreateDate first. The Try limit is inclusive.
        SQL = "SELECT * From Feed WHERE (FileStatus='STATUS_DELIVERED' AND FeedStatus<>'STATUS_DELIVERED' AND FeedStatus<>'STATUS_NOTDELIVERED_PERMANENT' AND Try<=" + FcmManager.MAX_FCM_TRY + " AND IsOutgoing='YES' AND Reloop='YES') ORDER BY CreateDate";

        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Feed>>() {
        }.getType();
        mFeed = gson.fromJson(jStr, listType);
        count = mFeed.size();
        i = count.intValue();
        if (i > 0) {
            for (i = 0; i < mFeed.size(); i++) {
                // WFrom is filled from the Json column, which must decode to a Feed object for
                // every row.
                Feed f = gson.fromJson(mFeed.get(i).Json, Feed.class);
                mFeed.get(i).WFrom = f.WFrom;

                logger.info("RETR.Msg=" + i + ",Json=" + mFeed.get(i).Json);
                logger.info("RETR.Msg=" + i + ",GroupName=" + mFeed.get(i).FeedGroupName);
                logger.info("RETR.Msg=" + i + ",Try=" + mFeed.get(i).Try);
                logger.info("RETR.Msg=" + i + ",Reloop=" + mFeed.get(i).Reloop);
                logger.info("RETR.Msg=" + i + ",MsgStatus=" + mFeed.get(i).FeedStatus);
            }
        }
        return mFeed;
    }

    public List<Guest> GetListGuestPending() {
        String SQL;
        Integer count;
        int i;
        List<Guest> mGuest = null;

        // Unlike the chat and feed queries, no file status is checked, only NetStatus, the
        // inclusive Try limit, IsOutgoing and Reloop.
        SQL = "SELECT * From Guest WHERE (NetStatus<>'STATUS_DELIVERED' AND NetStatus<>'STATUS_NOTDELIVERED_PERMANENT' AND Try<=" + FcmManager.MAX_FCM_TRY + " AND IsOutgoing='YES' AND Reloop='YES') ORDER BY GuestDT";

        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Guest>>() {
        }.getType();
        mGuest = gson.fromJson(jStr, listType);
        count = mGuest.size();
        i = count.intValue();
        if (i > 0) {
            for (i = 0; i < mGuest.size(); i++) {
                Guest f = gson.fromJson(mGuest.get(i).Json, Guest.class);
                mGuest.get(i).WTo = f.WTo;
                mGuest.get(i).WGroup = f.WGroup;

                logger.info("RETR.Guest.Pending=" + i + ",Json=" + mGuest.get(i).Json);
                logger.info("RETR.GuestPending=" + i + ",Try=" + mGuest.get(i).Try);
                logger.info("RETR.GuestPending=" + i + ",Reloop=" + mGuest.get(i).Reloop);
                logger.info("RETR.GuestPending=" + i + ",NetStatus=" + mGuest.get(i).NetStatus);
            }
        }
        return mGuest;
    }


    public List<Guest> GetListGuest() {
        String SQL;
        Integer count;
        int i;
        List<Guest> mGuest = null;
        SQL = "SELECT * From Guest ORDER BY GuestDT";

        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Guest>>() {
        }.getType();
        mGuest = gson.fromJson(jStr, listType);
        count = mGuest.size();
        i = count.intValue();
        logger.info("GetListGuest.Guest.Count=" + count.toString());
        if (i > 0) {
            for (i = 0; i < mGuest.size(); i++) {
                Guest f = gson.fromJson(mGuest.get(i).Json, Guest.class);
                mGuest.get(i).WTo = f.WTo;
                mGuest.get(i).WGroup = f.WGroup;
            }
        }
        return mGuest;
    }


    public int GetGuestCountLastXHour(String sGroupId, int nHour) {
        String SQL;
        Integer count;
        List<Guest> mGuest = null;

        // This pattern is zero-padded from year down to seconds, so comparing the strings in SQL
        // orders them the same as the times.
        SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        // The multiplication is done in int. nHour=24 gives 86,400,000 ms, and the product stays
        // in int range only for nHour up to 596.
        long lStartDt = System.currentTimeMillis() - (nHour * 60 * 60 * 1000);
        date.setTime(lStartDt);
        String sDtFrom = defaultFormat.format(date);
        String sDtTo = defaultFormat.format(new Date());

        // "ALL" drops the group filter. A null group id throws on equals.
        if (sGroupId.equals("ALL")) {
            // Both bounds are strict, so a row stamped exactly at either end is not counted.
            SQL = "SELECT * From GuestTemp WHERE GuestDT > '" + sDtFrom + "' AND GuestDT < '" + sDtTo + "' ORDER BY GuestDT";
        } else
            SQL = "SELECT * From GuestTemp WHERE GuestGroupId='" + EscapeSqlLiteral(sGroupId) + "' AND GuestDT > '" + sDtFrom + "' AND GuestDT < '" + sDtTo + "' ORDER BY GuestDT";


        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Guest>>() {
        }.getType();
        mGuest = gson.fromJson(jStr, listType);
        count = mGuest.size();
        logger.info("GetGuestCount.Guest.Count=" + count.toString());
        return count;
    }

    /**
     * Counts every guest row in the group that has any AckDT, with no time limit.
     */
    public int GetGuestScoreByGroupId(String sGroupId) {
        String SQL;
        Integer count;
        int i;
        int nIsecureCount = 0;
        List<Guest> mGuest = null;
        SQL = "SELECT * From Guest WHERE GuestGroupId='" + EscapeSqlLiteral(sGroupId) + "' ORDER BY GuestDT";

        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Guest>>() {
        }.getType();
        mGuest = gson.fromJson(jStr, listType);
        count = mGuest.size();
        logger.info("GetGuestScoreByGroupId.Guest.Count=" + count.toString());
        for (i = 0; i < mGuest.size(); i++) {
            if (mGuest.get(i).AckDT != null)
            {
                nIsecureCount = nIsecureCount + 1;
            }
        }
        logger.info("GetGuestScoreByGroupId.Guest.isecure=" + nIsecureCount);
        return nIsecureCount;
    }


    /**
     * Reads GuestTemp, not Guest, within the last nHour hours. It counts only rows acknowledged
     * within half an hour as judged by IsLessThanHalfHour.
     */
    public int GetGuestScoreByGroupIdLastXHour(String sGroupId, int nHour) {
        String SQL;
        Integer count;
        int i;
        int nIsecureCount = 0;
        List<Guest> mGuest = null;

        SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        long lStartDt = System.currentTimeMillis() - (nHour * 60 * 60 * 1000);
        date.setTime(lStartDt);
        String sDtFrom = defaultFormat.format(date);
        String sDtTo = defaultFormat.format(new Date());


        SQL = "SELECT * From GuestTemp WHERE GuestGroupId='" + EscapeSqlLiteral(sGroupId) + "' AND GuestDT > '" + sDtFrom + "' AND GuestDT < '" + sDtTo + "' ORDER BY GuestDT";


        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Guest>>() {
        }.getType();
        mGuest = gson.fromJson(jStr, listType);
        count = mGuest.size();
        logger.info("GetGuestScoreByGroupId.Guest.Count=" + count.toString());
        for (i = 0; i < mGuest.size(); i++) {
            if (mGuest.get(i).AckDT != null)
                if (IsLessThanHalfHour(mGuest.get(i).GuestDT, mGuest.get(i).AckDT))
                {
                nIsecureCount = nIsecureCount + 1;
            }
        }
        logger.info("GetGuestScoreByGroupId.Guest.isecure=" + nIsecureCount);
        return nIsecureCount;
    }


    /**
     * True only when the ack time is not before the guest time and less than 30 whole minutes
     * after it. For example, 10:00:00 to 10:29:59 is true, and 10:00:00 to 10:30:00 is false.
     */
    private boolean IsLessThanHalfHour(String sGuestDT, String sAckDT) {
        long lgDT = 0;
        long lAck = 0;
        SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date dg = defaultFormat.parse(sGuestDT);
            lgDT = dg.getTime();
            Date dk = defaultFormat.parse(sAckDT);
            lAck = dk.getTime();
        } catch (ParseException e) {
            // A parse failure leaves the affected time at 0. A guest time of 0 fails the check
            // below, and an ack time of 0 fails the order check, so bad input gives false.
            e.printStackTrace();
        }
        // Guest times at or above this bound are rejected before any comparison.
        if (lgDT >= 10000000000000L) {
            return false;
        }
        // An ack that precedes the guest time is never counted, so the abs below only ever sees a
        // non-negative difference.
        if (lgDT > lAck) return false;
        // Equal times give a diff of 0 and return true at the next check.
        if (lgDT <= 0) return false;
        long diff = Math.abs(lAck - lgDT);
        if (diff < 60 * 1000) return true;
        else if (diff < 2 * 60 * 1000) return true;
        else if (diff < 50 * 60 * 1000) {
            // The division is integer division before the widening to double, so 29 min 59 s
            // becomes 29 and still counts.
            double dDiff = diff / (60 * 1000);
            if (dDiff < (double) 30) return true;
            else return false;
        } else if (diff < 90 * 60 * 1000) return false;
        else if (diff < 1 * 24 * 60 * 60 * 1000) return false;
        else if (diff < 2 * 24 * 60 * 60 * 1000) return false;
        else return false;


    }

    /**
     * Each row's Json must decode to a Guest, because WTo and WGroup are read from the result
     * without a null check.
     */
    public List<Guest> GetListGuestByWargaId(String sWargaId) {
        String SQL;
        Integer count;
        int i;
        List<Guest> mGuest = null;
        SQL = "SELECT * From Guest WHERE GuestToWargaId='" + EscapeSqlLiteral(sWargaId) + "' ORDER BY GuestDT";

        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Guest>>() {
        }.getType();
        mGuest = gson.fromJson(jStr, listType);
        count = mGuest.size();
        i = count.intValue();

        if (i > 0) {
            for (i = 0; i < mGuest.size(); i++) {
                Guest f = gson.fromJson(mGuest.get(i).Json, Guest.class);
                mGuest.get(i).WTo = f.WTo;
                mGuest.get(i).WGroup = f.WGroup;
            }
        }
        return mGuest;
    }

    /**
     * Returns the number of matching rows, not a list. "ALL" counts the whole table, and a null
     * group id throws on equals.
     */
    public int GetListGuestByGroupId(String sGroupId) {
        String SQL;
        Integer count = 0;
        int i;
        List<Guest> mGuest = null;


        if (sGroupId.equals("ALL"))
            SQL = "SELECT * From Guest ";
        else
            SQL = "SELECT * From Guest WHERE GuestGroupId='" + EscapeSqlLiteral(sGroupId) + "' ORDER BY GuestDT";


        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Guest>>() {
        }.getType();
        mGuest = gson.fromJson(jStr, listType);
        count = mGuest.size();
        i = count.intValue();


        logger.info("GetListGuestByGroupId.Guest.GroupId=" + sGroupId + ",Count=" + count.toString());

        return count;

    }

    /**
     * This is the only guest reader that tolerates Json decoding to null; such rows keep their
     * WGroup unset.
     */
    public List<Guest> GetListGuestTempByGroupId(String sGroupId) {
        String SQL;
        Integer count;
        int i;
        List<Guest> mGuestTemp = null;

        SQL = "SELECT * From GuestTemp WHERE GuestGroupId='" + EscapeSqlLiteral(sGroupId) + "' ORDER BY GuestDT";


        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Guest>>() {
        }.getType();
        mGuestTemp = gson.fromJson(jStr, listType);
        count = mGuestTemp.size();
        i = count.intValue();


        logger.info("GetListGuestByGroupId.Guest.GroupId=" + sGroupId + ",Count=" + count.toString());
        if (i > 0) {
            for (i = 0; i < mGuestTemp.size(); i++) {
                Guest f = gson.fromJson(mGuestTemp.get(i).Json, Guest.class);

                if (f != null) {
                    mGuestTemp.get(i).WGroup = f.WGroup;
                }
            }
        }
        return mGuestTemp;
    }

    public Guest GetGuestByUID(String uid) {
        String SQL;
        Integer count;
        int i;
        List<Guest> mGuest = null;
        SQL = "SELECT * From Guest WHERE UID='" + EscapeSqlLiteral(uid) + "' ORDER BY GuestDT";

        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Guest>>() {
        }.getType();
        mGuest = gson.fromJson(jStr, listType);
        count = mGuest.size();
        i = count.intValue();

        logger.info("GetGuestByUID=" + uid + ",Count=" + count.toString());
        if (i <= 0) return null;

        else {
            // WGroup is decoded for every row, but only the first, oldest by GuestDT, is returned.
            for (i = 0; i < mGuest.size(); i++) {
                Guest f = gson.fromJson(mGuest.get(i).Json, Guest.class);
                mGuest.get(i).WGroup = f.WGroup;
            }
            return mGuest.get(0);
        }

    }

    public Guest GetGuestByGuestNumber(String sGuestNumber) {
        String SQL;
        Integer count;
        int i;
        List<Guest> mGuest = null;
        // Sorted newest first, so the returned row is the latest visit for this number.
        SQL = "SELECT * From Guest WHERE GuestNumber='" + EscapeSqlLiteral(sGuestNumber) + "' ORDER BY GuestDT DESC";

        String jStr = GetDataToJson(SQL);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Guest>>() {
        }.getType();
        mGuest = gson.fromJson(jStr, listType);
        count = mGuest.size();
        i = count.intValue();

        logger.info("GetGuestByGuestNumber=" + sGuestNumber + ",Count=" + count.toString());
        if (i <= 0) return null;

        else {
            for (i = 0; i < mGuest.size(); i++) {
                Guest f = gson.fromJson(mGuest.get(i).Json, Guest.class);
                mGuest.get(i).WGroup = f.WGroup;
            }
            return mGuest.get(0);
        }

    }
}
