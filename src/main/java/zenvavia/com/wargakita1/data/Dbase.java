/*
 * Keeps the app's local SQLite database as a SQLiteOpenHelper: onCreate runs the schema strings
 * below, and onUpgrade drops every table, recreates them and forces a new login. Writes mainly go
 * through ExecuteSQL, which opens the database, runs one statement and closes it again. Reads
 * mainly go through GetDataToJson, which turns a query's rows into a JSON array that Gson maps
 * onto model classes such as Warga, TGroup, Guest and MessageDetails. Several methods keep paired
 * tables in step: Guest with GuestTemp, ChatMsg with Snippet, and FileUploader with ChatMsg and
 * Feed. Outgoing chat, feed, guest and upload rows carry Try, Reloop and status columns, and the
 * *Pending queries use them to pick rows for resending. The people list is built on a background
 * thread and handed to DataManager on the main thread.
 */
package zenvavia.com.wargakita1.data;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import zenvavia.com.wargakita1.cloud.FcmManager;
import zenvavia.com.wargakita1.cloud.Tracker;
import zenvavia.com.wargakita1.model.CPMaster;
import zenvavia.com.wargakita1.model.CPZone;
import zenvavia.com.wargakita1.model.CheckPoint;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.FileUploader;
import zenvavia.com.wargakita1.model.Guest;
import zenvavia.com.wargakita1.model.IuranSet;
import zenvavia.com.wargakita1.model.IuranStatus;
import zenvavia.com.wargakita1.model.Kas;
import zenvavia.com.wargakita1.model.KasTrx;
import zenvavia.com.wargakita1.model.LinkWarga;
import zenvavia.com.wargakita1.model.MGuestPurpose;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.RssSource;
import zenvavia.com.wargakita1.model.SOSGroupLink;
import zenvavia.com.wargakita1.model.Snippet;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.TRuntime;
import zenvavia.com.wargakita1.model.WSDData;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.WargaPropGroup;
import zenvavia.com.wargakita1.model.WargaStatus;
import zenvavia.com.wargakita1.model.WargaStatusSeen;
import zenvavia.com.wargakita1.utils.ALogger;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import me.leolin.shortcutbadger.ShortcutBadger;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class Dbase extends SQLiteOpenHelper {

    /**
     * Version passed to SQLiteOpenHelper. When it is higher than the installed database's version,
     * onUpgrade runs and wipes every local table.
     */
    private static int DB_VER = 137;

    /**
     * Local copy of people (warga). WarId is declared int(11) PRIMARY KEY, which in SQLite is not
     * the rowid alias, so a row's key is only the WarId the insert supplies, as AddWarga and
     * AddLinkWarga do. LastSeen defaults to the insert time and leads the sort in
     * GetListWargaThread.
     */
    String strsqlCreateWarga = "CREATE TABLE IF NOT EXISTS `Warga` (" +
            "  `WarId` int(11)," +
            "  `Name` varchar(64) NOT NULL," +
            "  `Photo` varchar(128) NOT NULL DEFAULT 'EMPTY'," +
            "  `Email` varchar(128) NOT NULL DEFAULT 'EMPTY'," +
            "  `FCMID` varchar(512) NOT NULL DEFAULT 'EMPTY'," +
            "  `Password` varchar(32)," +
            "   `Status` varchar(32) NOT NULL DEFAULT 'INIT'," +
            "   `Address` varchar(128)," +
            "   `Nickname` varchar(64)," +
            "   `Vehicle` varchar(64)," +
            "   `Phone` varchar(64)," +
            "   `IceIdentity` varchar(64)," +
            "   `Description` varchar(256)," +
            "   `Level` varchar(32)," +
            "   `LastSeen` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "   `NFCID` varchar(64)," +
            "   `SignupStatus` varchar(16)," +
            "   `AppVer` int(11)," +
            "  `Unread` int(11)," +
            "  `IsRatingEnabled` varchar(5)," +
            "  `RatingValue` int(11)," +
            "  `ListFamilyId` varchar(16)," +
            "  PRIMARY KEY (`WarId`))";

    /**
     * Status posts per person, joined on WargaId. SyncWargaStatusSeen compares each StatusDate
     * with the matching WargaStatusSeen row to detect new or changed posts.
     */
    String strsqlCreateWargaStatus = "CREATE TABLE IF NOT EXISTS `WargaStatus` (" +
            "  `WStatusId` int(11)," +
            "  `WargaId` int(11) NOT NULL," +
            "  `StatusText` varchar(1024) NOT NULL DEFAULT 'EMPTY'," +
            "  `StatusImage` varchar(256) DEFAULT 'EMPTY'," +
            "  `StatusDate` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  PRIMARY KEY (`WStatusId`))";

    /**
     * Per-person seen flag for statuses. SyncWargaStatusSeen creates or resets a row to Seen='NO'
     * when it finds a new or changed StatusDate, and MarkSeenWargaStatus sets it to 'YES'.
     */
    String strsqlCreateWargaStatusSeen = "CREATE TABLE IF NOT EXISTS `WargaStatusSeen` (" +
            "  `WSeenId` int(11)," +
            "  `WargaId` int(11) NOT NULL," +
            "  `Seen` varchar(5) NOT NULL DEFAULT 'NO'," +
            "  `StatusDate` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  PRIMARY KEY (`WSeenId`))";

    /**
     * Serves GetListGuestByWargaId, which filters Guest by GuestToWargaId once for every person
     * while the people list is built.
     */
    String strIndex_idx_GuestToWargaId =  "CREATE INDEX IF NOT EXISTS idx_GuestToWargaId ON 'Guest' (GuestToWargaId)";

    /**
     * Same columns as Warga. GetListWargaTemp reads from it, so rows here never mix with the main
     * Warga rows.
     */
    String strsqlCreateWargaTemp = "CREATE TABLE IF NOT EXISTS `WargaTemp` (" +
            "  `WarId` int(11)," +
            "  `Name` varchar(64) NOT NULL," +
            "  `Photo` varchar(128) NOT NULL DEFAULT 'EMPTY'," +
            "  `Email` varchar(128) NOT NULL DEFAULT 'EMPTY'," +
            "  `FCMID` varchar(512) NOT NULL DEFAULT 'EMPTY'," +
            "  `Password` varchar(32)," +
            "   `Status` varchar(32) NOT NULL DEFAULT 'INIT'," +
            "   `Address` varchar(128)," +
            "   `Nickname` varchar(64)," +
            "   `Vehicle` varchar(64)," +
            "   `Phone` varchar(64)," +
            "   `IceIdentity` varchar(64)," +
            "   `Description` varchar(256)," +
            "   `Level` varchar(32)," +
            "   `LastSeen` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "   `NFCID` varchar(64)," +
            "   `SignupStatus` varchar(16)," +
            "   `AppVer` int(11)," +
            "  `Unread` int(11)," +
            "  `IsRatingEnabled` varchar(5)," +
            "  `RatingValue` int(11)," +
            "  `ListFamilyId` varchar(16)," +
            "  PRIMARY KEY (`WarId`))";

    /**
     * Direct person-to-person links. WargaId is the local user and LinkedWargaId the other person,
     * as written by AddLinkWarga and removed by DeleteLinkWarga.
     */
    String strsqlCreateLinkWarga = "CREATE TABLE IF NOT EXISTS `LinkWarga` (" +
            "  `ID` int(11)," +
            "  `WargaId` int(11)," +
            "  `LinkedWargaId` int(11)," +
            "  `IsApproved` varchar(5) NOT NULL DEFAULT 'NO'," +
            "  PRIMARY KEY (`ID`))";

    /**
     * Groups the user knows about. GroupType also carries membership states: UpdateGroupAccepted
     * sets ACCEPTED, and IsGroupPending checks for the pending outgoing value. IsFeedOnly is read
     * as a number, and a NULL counts as not feed-only.
     */
    String strsqlCreateTGroup = "CREATE TABLE IF NOT EXISTS `TGroup` (\n" +
            "  `GroupId` int(11),\n" +
            "  `PICEmail` varchar(128) NOT NULL,\n" +
            "  `PICName` varchar(128) NOT NULL,\n" +
            "  `Creator` varchar(128) NOT NULL,\n" +
            "  `CreateDate` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
            "  `GroupName` varchar(128) NOT NULL,\n" +
            "  `GroupAddress` varchar(256) NOT NULL,\n" +
            "  `GroupPhoto` varchar(128) NOT NULL,\n" +
            "  `GroupType` varchar(64) NOT NULL DEFAULT 'BUSINESS',\n" +
            "  `GroupPhone` varchar(20) ,\n" +
            "  `GroupIceIdentity` varchar(64) ,\n" +
            "  `GroupDescription` varchar(256) ,\n" +
            "  `GroupJoinMode` varchar(16) NOT NULL DEFAULT 'RESTRICTED',\n" +
            "  `Unread` int(11)," +
            "  `SecureLevel` varchar(10) NOT NULL DEFAULT '0.00'," +
            "  `EnableFeaSecurity` varchar(5) NOT NULL DEFAULT 'YES'," +
            "  `IsFeedOnly` int(11)," +
            "  PRIMARY KEY (`GroupId`)\n" +
            ") ";

    /**
     * Same layout as TGroup without EnableFeaSecurity. GetListGroupSearchTemp returns its rows as
     * TGroup objects.
     */
    String strsqlCreateTGroupTemp = "CREATE TABLE IF NOT EXISTS `TGroupTemp` (\n" +
            "  `GroupId` int(11),\n" +
            "  `PICEmail` varchar(128) NOT NULL,\n" +
            "  `PICName` varchar(128) NOT NULL,\n" +
            "  `Creator` varchar(128) NOT NULL,\n" +
            "  `CreateDate` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
            "  `GroupName` varchar(128) NOT NULL,\n" +
            "  `GroupAddress` varchar(256) NOT NULL,\n" +
            "  `GroupPhoto` varchar(128) NOT NULL,\n" +
            "  `GroupType` varchar(64) NOT NULL DEFAULT 'BUSINESS',\n" +
            "  `GroupPhone` varchar(20) ,\n" +
            "  `GroupIceIdentity` varchar(64) ,\n" +
            "  `GroupDescription` varchar(256) ,\n" +
            "  `GroupJoinMode` varchar(16) NOT NULL DEFAULT 'RESTRICTED',\n" +
            "  `Unread` int(11)," +
            "  `SecureLevel` varchar(10) NOT NULL DEFAULT '0.00'," +
            "  `IsFeedOnly` int(11)," +
            "  PRIMARY KEY (`GroupId`)\n" +
            ") ";

    /**
     * Membership of a person in a group, with role flags. The flags hold the text 'YES' or 'NO',
     * and the permission checks below compare against 'YES' exactly, so any other spelling counts
     * as no.
     */
    String strsqlCreateLinkGroup = "CREATE TABLE IF NOT EXISTS `LinkGroup` (" +
            "  `ID` int(11)," +
            "  `WargaId` int(11)," +
            "  `GroupId` int(11)," +
            "  `Position` varchar(64) NOT NULL DEFAULT 'MEMBER'," +
            "  `IsAdmin` varchar(8) NOT NULL DEFAULT 'NO'," +
            "  `IsCanAddGuest` varchar(5) NOT NULL DEFAULT 'NO'," +
            "  `IsCanPatrol` varchar(5) NOT NULL DEFAULT 'NO'," +
            "  `PrivacySetting` varchar(12) NOT NULL DEFAULT 'PUBLIC'," +
            "  PRIMARY KEY (`ID`))";

    /**
     * Links between groups, returned whole by GetListSOSLinkGroup.
     */
    String strsqlCreateSOSGroupLink = "CREATE TABLE IF NOT EXISTS `SOSGroupLink` (" +
            "  `EGroupLinkId` int(11)," +
            "  `EGroupId` int(11)," +
            "  `ELinkedGroupId` int(11)," +
            "  `Status` varchar(16)," +
            "  `GroupName` varchar(64)," +
            "  PRIMARY KEY (`EGroupLinkId`))";

    /**
     * Feed sources. GetListRSSLang looks up RssLang by RssAddress and falls back to en.
     */
    String strsqlCreateRssSource = "CREATE TABLE IF NOT EXISTS `RssSource` (" +
            "  `RssAddrId` int(11)," +
            "  `RssAddress` varchar(256) NOT NULL DEFAULT 'EMPTY'," +
            "  `RssProvider` varchar(256) ," +
            "  `RssLang` varchar(10) ," +
            "  PRIMARY KEY (`RssAddrId`))";

    /**
     * Cash accounts per group and person. AddKas leaves Balance and KasAsOfDT to their defaults,
     * and UpdateKasAsOfDT later sets both together.
     */
    String strsqlCreateKas = "CREATE TABLE IF NOT EXISTS `Kas` (" +
            "  `KasId` int(11)," +
            "  `KasWargaId` int(11)," +
            "  `KasGroupId` int(11)," +
            "  `KasName` varchar(64) NOT NULL DEFAULT 'Cash Account'," +
            "  `KasDT` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  `KasAsOfDT` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  `Balance` int(11)," +
            "  PRIMARY KEY (`KasId`))";

    /**
     * Entries of one cash account, tied to Kas through KasTrxKasId and listed in KasTrxId order.
     */
    String strsqlKasTrx = "CREATE TABLE IF NOT EXISTS `KasTrx` (" +
            "  `KasTrxId` int(11)," +
            "  `KasTrxDesc` varchar(128) NOT NULL DEFAULT 'Transaction Info'," +
            "  `KasTrxDebit` int(11)," +
            "  `KasTrxCredit` int(11)," +
            "  `KasTrxDT` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  `KasTrxKasId` int(11)," +
            "  `Balance` int(11)," +
            "  `KasPhoto` varchar(128)," +
            "  PRIMARY KEY (`KasTrxId`))";

    /**
     * Group feed posts. FeedId is SQLite's autoincrement rowid and UID is UNIQUE, so inserting a
     * second post with the same UID fails and ExecuteSQL returns false. FileStatus, FeedStatus,
     * Try, Reloop and IsOutgoing decide what GetListFeedPending selects.
     */
    String strsqlCreateFeed = "CREATE TABLE IF NOT EXISTS `Feed` (\n" +
            "  `FeedId` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  `UID` varchar(64) NOT NULL UNIQUE," +
            "  `FeedTitle` varchar(128) NOT NULL,\n" +
            "  `FeedText` varchar(2048) NOT NULL,\n" +
            "  `CreateDate` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
            "  `FeedLocalFile` varchar(128),\n" +
            "  `FileStatus` varchar(32) NOT NULL DEFAULT 'IN_PROGRESS'," +
            "  `DownloadId` int(11)," +
            "  `FeedFileType` varchar(32) DEFAULT 'image',\n" +
            "  `FeedPhoto` varchar(256),\n" +
            "  `FeedType` varchar(32) NOT NULL,\n" +
            "  `FeedGroupId` int(11) NOT NULL,\n" +
            "  `FeedGroupName` varchar(128) NOT NULL,\n" +
            "  `Json` varchar(4086)," +
            "  `Try` int(11) DEFAULT 0," +
            "  `IsOutgoing` varchar(8)," +
            "  `FeedStatus` varchar(32)," +
            "  `Reloop` varchar(8) DEFAULT 'NO'," +
            "  `GroupPhoto` varchar(128) NOT NULL DEFAULT 'noimage.jpg'," +
            "  `FeedReserved` varchar(1024)" +
            ") ";

    /**
     * One summary row per conversation for the chat list. AddSnippet writes the same key, a group
     * id or an email, into both GroupId and Email, and both columns are UNIQUE, so each key can
     * appear once. A newly inserted row gets Unread=1 from the default.
     */
    String strsqlSnippet = "CREATE TABLE IF NOT EXISTS `Snippet` (" +
            "  `MsgId` int(11)," +
            "  `Pic` varchar(512) ," +
            "  `Name` varchar(128) ," +
            "  `MsgText` varchar(128) ," +
            "  `MsgDate` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  `IsGroupMsg` varchar(8) DEFAULT 'NO'," +
            "  `GroupId` varchar(11) NOT NULL UNIQUE," +
            "  `Email` varchar(64) NOT NULL UNIQUE," +
            "  `IsOutgoing` varchar(8)," +
            "  `MsgStatus` varchar(32) NOT NULL DEFAULT 'IN_PROGRESS'," +
            "  `GroupSenderName` varchar(64)," +
            "  `UID` varchar(64)," +
            "  `Unread` int(11) NOT NULL DEFAULT 1," +
            "  PRIMARY KEY (`MsgId`))";

    /**
     * Last known location per person. Email is UNIQUE, and AddTracker inserts or updates by it.
     */
    String strsqlTracker = "CREATE TABLE IF NOT EXISTS `Tracker` (" +
            "  `TrackerId` int(11)," +
            "  `Latitude` varchar(64) ," +
            "  `Longitude` varchar(64) ," +
            "  `Name` varchar(64) ," +
            "  `Color` varchar(32) ," +
            "  `TrackDate` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  `Email` varchar(64) NOT NULL UNIQUE," +
            "  PRIMARY KEY (`TrackerId`))";


    /**
     * Private and group chat messages. UID is UNIQUE. MsgStatus and FileStatus start at
     * IN_PROGRESS and move through the STATUS_* values, while Try, Reloop and IsOutgoing select
     * rows for GetListChatMsgPending and GetListChatMsgPendingGroup. Json keeps the full message,
     * so sender, receiver and group can be restored after reading.
     */
    String strsqlChatMsg = "CREATE TABLE IF NOT EXISTS `ChatMsg` (" +
            "  `MsgId` int(11)," +
            "  `UID` varchar(64) NOT NULL UNIQUE," +
            "  `MsgDate` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  `MsgText` varchar(2048) ," +
            "  `MsgStatus` varchar(32) NOT NULL DEFAULT 'IN_PROGRESS'," +
            "  `FileStatus` varchar(32) NOT NULL DEFAULT 'IN_PROGRESS'," +
            "  `DownloadId` int(11)," +
            "  `FileMime` varchar(16) ," +
            "  `FileDownloadLink` varchar(256)," +
            "  `FileLocalPath` varchar(256)," +
            "  `IsOutgoing` varchar(8)," +
            "  `IsGroupMsg` varchar(8) DEFAULT 'NO'," +
            "  `IsFile` varchar(8)," +
            "  `Json` varchar(4086)," +
            "  `GroupId` varchar(11)," +
            "  `Email` varchar(64)," +
            "  `Reloop` varchar(8) DEFAULT 'NO'," +
            "  `Try` int(11) DEFAULT 0," +
            "  `PrevMsgText` varchar(64) ," +
            "  `PrevMsgUID` varchar(64) ," +
            "  PRIMARY KEY (`MsgId`))";

    /**
     * Upload queue for attachments. A row shares its UID with the ChatMsg or Feed row that carries
     * the file, and FileUploaderUpdateStatus keeps all three in step.
     */
    String strsqlCreateFileUploader = "CREATE TABLE IF NOT EXISTS `FileUploader` (" +
            "  `ID` int(11)," +
            "  `UID` varchar(64) NOT NULL UNIQUE," +
            "  `URIString` varchar(256)," +
            "  `FNOnServer` varchar(256)," +
            "  `Mime` varchar(64)," +
            "  `FileStatus` varchar(32) NOT NULL DEFAULT 'IN_PROGRESS'," +
            "  `Try` int(11) DEFAULT 0," +
            "  PRIMARY KEY (`ID`))";

    /**
     * Guest visits, with an autoincrement GuestId and a UNIQUE UID. RemoveGuest,
     * DeleteGuestOutLastXHour, CleanGuest and CleanDB3Mo delete from this table only.
     */
    String strsqlCreateGuest = "CREATE TABLE IF NOT EXISTS `Guest` (" +
            "  `GuestId` INTEGER PRIMARY KEY AUTOINCREMENT," +
            "  `UID` varchar(64) NOT NULL UNIQUE," +
            "  `GuestName` varchar(64) NOT NULL DEFAULT 'No Name'," +
            "  `GuestPurpose` varchar(64) NOT NULL DEFAULT 'Bertamu'," +
            "  `GuestPersonalId` varchar(64) NOT NULL DEFAULT 'Bertamu'," +
            "  `GuestNumber` varchar(16) NOT NULL DEFAULT '00'," +
            "  `NetStatus` varchar(32) ," +
            "  `GuestDT` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  `GuestGroupId` int(11) NOT NULL," +
            "  `GuestToWargaId` int(11) NOT NULL," +
            "  `GuestStatus` varchar(32) ," +
            "  `AckDT` timestamp ," +
            "  `CheckOutDT` timestamp ," +
            "  `GuestCreator` varchar(64) ," +
            "  `GuestPhoto` varchar(128) ," +
            "  `GuestPhotoLocal` varchar(128) ," +
            "  `Json` varchar(2048) ," +
            "  `Try` int(11) DEFAULT 0," +
            "  `IsOutgoing` varchar(8)," +
            "  `Reloop` varchar(8) DEFAULT 'NO')";

    /**
     * Copy of Guest, written alongside it by AddGuest and UpdateGuest. GetGuestCountLastXHour and
     * GetGuestScoreByGroupIdLastXHour count from here, and the guest cleanup methods never touch
     * this table.
     */
    String strsqlCreateGuestTemp = "CREATE TABLE IF NOT EXISTS `GuestTemp` (" +
            "  `GuestId` INTEGER PRIMARY KEY AUTOINCREMENT," +
            "  `UID` varchar(64) NOT NULL UNIQUE," +
            "  `GuestName` varchar(64) NOT NULL DEFAULT 'No Name'," +
            "  `GuestPurpose` varchar(64) NOT NULL DEFAULT 'Bertamu'," +
            "  `GuestPersonalId` varchar(64) NOT NULL DEFAULT 'Bertamu'," +
            "  `GuestNumber` varchar(16) NOT NULL DEFAULT '00'," +
            "  `NetStatus` varchar(32) ," +
            "  `GuestDT` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  `GuestGroupId` int(11) NOT NULL," +
            "  `GuestToWargaId` int(11) NOT NULL," +
            "  `GuestStatus` varchar(32) ," +
            "  `AckDT` timestamp ," +
            "  `CheckOutDT` timestamp ," +
            "  `GuestCreator` varchar(64) ," +
            "  `GuestPhoto` varchar(128) ," +
            "  `GuestPhotoLocal` varchar(128) ," +
            "  `Json` varchar(2048) ," +
            "  `Try` int(11) DEFAULT 0," +
            "  `IsOutgoing` varchar(8)," +
            "  `Reloop` varchar(8) DEFAULT 'NO')";

    /**
     * Per-user rows, looked up by WSDEmail (the local user's email) or by WSDOwnerEmail.
     */
    String strsqlCreateWSDData = "CREATE TABLE IF NOT EXISTS `WSDData` (" +
            "  `WSDId` int(11)," +
            "  `WSDEmail` varchar(64)," +
            "  `WSDName` varchar(64)," +
            "  `WSDOwnerEmail` varchar(64)," +
            "  `WSDOwnerName` varchar(64)," +
            "  `WSDSendToGroupIds` varchar(64)," +
            "  PRIMARY KEY (`WSDId`))";

    /**
     * Checkpoint zones. Unlike most schemas here it has no IF NOT EXISTS, so it only succeeds on a
     * database without the table; onCreate runs it only on a new file or after the drops in
     * onUpgrade. UpdateCPZoneNumCP and RemoveCPMaster keep NumOfCP as a counter.
     */
    String strsqlCPZone = "CREATE TABLE `CPZone` (\n" +
            "  `CPZoneId` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  `GroupId` int(11) DEFAULT 0,\n" +
            "  `NumOfCP` int(11) DEFAULT 0,\n" +
            "  `TargetCP` int(11),\n" +
            "  `ZoneDesc` varchar(64) NOT NULL)";

    /**
     * Checkpoint scans, also created without IF NOT EXISTS. The time-window queries compare
     * LastCheck as text against 'yyyy-MM-dd HH:mm:ss' strings, so stored values need that layout.
     */
    String strsqlCheckPoint = "CREATE TABLE `TCheckPoint` (\n" +
            "  `ChkPointId` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  `ChkPointName` varchar(64) NOT NULL,\n" +
            "  `ChkPointDesc` varchar(64) NOT NULL,\n" +
            "  `LastCheck` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
            "  `LastCheckUserName` varchar(32) NOT NULL,\n" +
            "  `GroupName` varchar(32) NOT NULL DEFAULT 'UNKNOWN',\n" +
            "  `UID` varchar(64) NOT NULL UNIQUE,\n" +
            "  `NetStatus` varchar(50) NOT NULL DEFAULT 'STATUS_INPROGRESS',\n" +
            "  `Json` varchar(4086),\n" +
            "  `Try` int(11) DEFAULT 0,\n" +
            "  `IsOutgoing` varchar(50) NOT NULL DEFAULT 'YES',\n" +
            "  `Reloop` varchar(8) DEFAULT 'NO'," +
            "  `GroupId` int(11) )";

    /**
     * Checkpoint definitions per zone and group. AddCPMaster skips a name already present in the
     * same zone.
     */
    String strsqlCPMaster =  "CREATE TABLE `CPMaster` (\n" +
            "  `CPId` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  `CPName` varchar(64),\n" +
            "  `CPZone` varchar(64),\n" +
            "  `GroupId` int(11) DEFAULT 0)";

    /**
     * Log of runtime messages. AddRuntime writes to it and DeleteRuntime empties it completely.
     */
    String strsqlRuntime = "CREATE TABLE `TRuntime` (\n" +
            "  `RuntimeId` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  `Class` varchar(256) DEFAULT 'msglog',\n" +
            "  `RunDate` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
            "  `Message` varchar(1024) NOT NULL)";

    /**
     * Dues settings per year, with one amount column per month; the December column is named Dece.
     */
    String strsqlCreateIuranSet = "CREATE TABLE IF NOT EXISTS `IuranSet` (" +
            "  `IuranSetId` int(11)," +
            "  `Year` int(11)," +
            "  `Jan` int(7)," +
            "  `Feb` int(7)," +
            "  `Mar` int(7)," +
            "  `Apr` int(7)," +
            "  `May` int(7)," +
            "  `Jun` int(7)," +
            "  `Jul` int(7)," +
            "  `Aug` int(7)," +
            "  `Sep` int(7)," +
            "  `Oct` int(7)," +
            "  `Nov` int(7)," +
            "  `Dece` int(7)," +
            "  `Name` varchar(128)," +
            "  `GroupId` int(11)," +
            "  `KasId` int(11)," +
            "  `KolektorWargaId` int(11)," +
            "  `PICWargaId` int(11)," +
            "  PRIMARY KEY (`IuranSetId`))";

    /**
     * Dues status per person, year and group. UpdateIuranStatusPaid rewrites all twelve month
     * columns of the row matching WargaId, GroupId and Year.
     */
    String strsqlCreateIuranStatus = "CREATE TABLE IF NOT EXISTS `IuranStatus` (" +
            "  `IuranId` int(11)," +
            "  `WargaId` int(11)," +
            "  `Year` int(11)," +
            "  `Jan` int(7)," +
            "  `Feb` int(7)," +
            "  `Mar` int(7)," +
            "  `Apr` int(7)," +
            "  `May` int(7)," +
            "  `Jun` int(7)," +
            "  `Jul` int(7)," +
            "  `Aug` int(7)," +
            "  `Sep` int(7)," +
            "  `Oct` int(7)," +
            "  `Nov` int(7)," +
            "  `Dece` int(7)," +
            "  `GroupId` int(11)," +
            "  `KasId` int(11)," +
            "  `KolektorWargaId` int(11)," +
            "  `PICWargaId` int(11)," +
            "  `SetId` int(11)," +
            "  `IsActive` varchar(5)," +
            "  PRIMARY KEY (`IuranId`))";

    /**
     * Selectable guest purposes per group, read by GetListMGuestPurposeByGroupId.
     */
    String strsqlCreateMGuestPurpose = "CREATE TABLE IF NOT EXISTS `MGuestPurpose` (" +
            "  `MguestPurposeId` int(11)," +
            "  `GroupId` int(11)," +
            "  `PurposeEntry` varchar(128)," +
            "  PRIMARY KEY (`MguestPurposeId`))";

    /**
     * Shared result of the background people-list load. GetListWarga and GetListWargaNoUIUpdate
     * return this field right after starting their thread, so the caller gets the list from an
     * earlier load, or this initial empty list. The fresh list reaches the screen through
     * RefillListWarga.
     */
    List<Warga> lw = new ArrayList<>();

    /**
     * ConfigStorage and broadcasts need this context. ExecuteSQL and GetDataToJson do nothing when
     * it is null.
     */
    Context ctx;
    private Logger logger = null;
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60*1000;
    private static final int HOUR_MILLIS = 60*60*1000;
    private static final int DAY_MILLIS = 24*60*60*1000;
    /**
     * Limit used by IsPassiveUsersFull. A group with this many passive members or more counts as
     * full.
     */
    private static int MAX_PASSIVE_USERS = 10;

    /**
     * Opens the database file by name at DB_VER. The logger field starts null, so the check always
     * creates it here. onCreate and onUpgrade need it, and SQLiteOpenHelper calls them later, on
     * the first getWritableDatabase.
     */
    public Dbase(Context context) {
        super(context, "nwargakita_dbo.db", null, DB_VER);
        if (logger == null) {
            logger = ALogger.getLogger(Dbase.class);
        }
        ctx = context;

    }

    /**
     * Runs once when the database file is first created, and again from onUpgrade after every
     * table is dropped. The schemas declare no foreign keys, so the table order here does not
     * matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(strsqlCreateWarga);
        logger.info("Warga Created.");
        db.execSQL(strsqlCreateTGroup);
        logger.info("TGroup Created.");
        db.execSQL(strsqlCreateTGroupTemp);
        logger.info("TGroupTemp Created.");
        db.execSQL(strsqlCreateFeed);
        logger.info("Feed Created.");
        db.execSQL(strsqlCreateLinkGroup);
        logger.info("Feed Created.");
        db.execSQL(strsqlChatMsg);
        logger.info("ChatMsg Created.");
        db.execSQL(strsqlCreateFileUploader);
        logger.info("FileUploader Created.");
        db.execSQL(strsqlCheckPoint);
        logger.info("TCheckPoint Created.");
        db.execSQL(strsqlCreateWargaTemp);
        logger.info("WargaTemp Created.");
        db.execSQL(strsqlCreateLinkWarga);
        logger.info("LinkWarga Created.");
        db.execSQL(strsqlCreateGuest);
        logger.info("Guest Created.");
        db.execSQL(strsqlCreateKas);
        logger.info("Kas Created.");
        db.execSQL(strsqlKasTrx);
        logger.info("KasTrx Created.");
        db.execSQL(strsqlCPZone);
        logger.info("CPZone Created.");
        db.execSQL(strsqlCreateWSDData);
        logger.info("WSDData Created.");
        db.execSQL(strsqlSnippet);
        logger.info("Snippet Created.");
        db.execSQL(strsqlTracker);
        logger.info("TrackerThread Created.");
        db.execSQL(strsqlCreateRssSource);
        logger.info("RssSource Created.");
        db.execSQL(strsqlCreateSOSGroupLink);
        logger.info("SOSLink Created.");
        db.execSQL(strsqlCreateIuranStatus);
        logger.info("IuranStatus Created.");
        db.execSQL(strsqlCreateIuranSet);
        logger.info("IuranSet Created.");
        db.execSQL(strsqlCreateMGuestPurpose);
        logger.info("MGuestPurpose Created.");
        db.execSQL(strsqlCreateGuestTemp);
        logger.info("MGuestPurpose Created.");
        db.execSQL(strsqlRuntime);
        logger.info("TRuntime Created.");
        db.execSQL(strsqlCPMaster);
        logger.info("CPMaster Created.");
        db.execSQL(strsqlCreateWargaStatus);
        logger.info("WargaStatus Created.");
        db.execSQL(strsqlCreateWargaStatusSeen);
        logger.info("WargaStatusSeen Created.");


        // Comes after the Guest table is created, because CREATE INDEX on a table that does not
        // exist fails.
        db.execSQL(strIndex_idx_GuestToWargaId);
        logger.info("INDEX : dx_GuestToWargaId Created.");

    }


    // ---- from Dbase.2 ----

    // Logging for this class



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS Warga");
        // Every version change drops all tables, whatever oldVersion is. Locally stored messages,
        // guests, groups and people are all lost.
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
        db.execSQL("DROP TABLE IF EXISTS Tracker");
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

        // DROP TABLE Guest above already removes this index in SQLite, so IF EXISTS keeps this
        // statement from failing.
        db.execSQL("DROP INDEX IF EXISTS idx_GuestToWargaId");

        // Recreates the empty schema inside the transaction that SQLiteOpenHelper opens around
        // onUpgrade.
        onCreate(db);
        logger.info("Tables DROPPED. OnUpgrade.");

        // With every table empty, the stored login is cleared and a new login is forced on the
        // next start.
        ConfigStorage config = new ConfigStorage(ctx);
        config.SetLoggedIn(false);
        config.SetForceLogin(true);
    }


    /**
     * Runs one statement without arguments on a freshly obtained writable database, then closes
     * it. It returns false when there is no context or SQLite throws. The error is only logged,
     * and most callers ignore the result.
     */
    public boolean ExecuteSQL(String Query)
    {
        if (ctx == null)return false;

        String Response = "";

        boolean Result = true;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // A 1500-character statement is logged as its first 1024 characters followed by ...>.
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
        // The database is closed after every statement; the next call reopens it through
        // getWritableDatabase.
        db.close();
        return Result;
    }


    /**
     * Same as ExecuteSQL, but Args are bound to the ? placeholders, so bound values need no
     * quoting or escaping. Callers pass String.valueOf of each field, which stores a null field as
     * the text null.
     */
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


    /**
     * Runs a query and returns its rows as a JSON array string, one object per row, mapping each
     * column name to the column's text value, for Gson to map onto a model class. Returns [] when
     * there is no context or no rows. On an SQL or JSON error it returns the rows collected so
     * far. Every value is read with getString, so numbers arrive as strings and Gson converts them
     * into numeric fields.
     */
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

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and the result is [].
            cursor.moveToFirst();
            JSONObject obj = null;
            int iCountColumn = cursor.getColumnCount();

            // One JSON object per row, keyed by column name
            while (cursor.isAfterLast() == false) {

                obj = new JSONObject();
                int i;
                for (i = 0; i < iCountColumn; i++) {

                    // A NULL column yields a null string, and JSONObject.put with null removes the
                    // key, so the model field keeps its default. When a join returns two columns
                    // with the same name, the later column overwrites the earlier one.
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

        // The database is closed on every path once the cursor has been read.
        if (db != null)db.close();
        return s_data_array.toString();
    }







    /**
     * Returns all TGroupTemp rows as TGroup objects. An empty table gives an empty list, never
     * null.
     */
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


    /**
     * Purposes for one group. GroupId goes into the SQL unquoted, so it has to be a plain number
     * string.
     */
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

    /**
     * Stamps the guest's status with the current local time. GUEST_STATUS_ACK also sets AckDT, and
     * GUEST_STATUS_OUT also sets CheckOutDT. Any other status leaves the statement text empty. The
     * same change is written to GuestTemp, whose AckDT the time-window scoring reads.
     */
    public void UpdateGuest(String UID, String Stat) {

        String String = "";

        // Same text layout as every date column here. Comparing these strings in SQL orders them
        // in time because the fields run from year down to second.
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


    /**
     * Makes a guest eligible for GetListGuestPending again. It sets NetStatus back to in progress,
     * Try to 0, and Reloop and IsOutgoing to YES, which are the conditions that query tests.
     */
    public void UpdateGuestResend(String UID) {

        String Query = "UPDATE Guest SET NetStatus='" + MessageDetails.STATUS_INPROGRESS + "',Try=0,Reloop='YES',IsOutgoing='YES' WHERE UID='" + UID + "'";
        this.ExecuteSQL(Query);

    }


    /**
     * Updates the editable profile fields of the Warga row with the same Email. All values are
     * bound, so quotes in names or addresses need no escaping. A null field is stored as the text
     * null.
     */
    public void UpdateWarga(Warga Profile) {

        String Query = "UPDATE Warga SET Nickname=?,Phone=?,Photo=?,IceIdentity=?,Address=?,Vehicle=?,Description=?,NFCID=?,RatingValue=?,ListFamilyId=? WHERE Email=?";
        this.ExecuteSQL(Query, new Object[]{
                String.valueOf(Profile.Nickname), String.valueOf(Profile.Phone), String.valueOf(Profile.Photo),
                String.valueOf(Profile.IceIdentity), String.valueOf(Profile.Address), String.valueOf(Profile.Vehicle),
                String.valueOf(Profile.Description), String.valueOf(Profile.NFCID), String.valueOf(Profile.RatingValue),
                String.valueOf(Profile.ListFamilyId), String.valueOf(Profile.Email)});

    }


    /**
     * Stores a new push token for the person. WarId goes in unquoted as a number.
     */
    public void UpdateFCMIDWarga(String WarId, String FCMId) {

        String Query = "UPDATE Warga SET FCMID='" + FCMId + "' WHERE WarId=" + WarId;
        this.ExecuteSQL(Query);

    }


    /**
     * Updates the group's profile fields, matched on GroupId, with every value bound.
     */
    public void UpdateGroup(TGroup Profile) {

        String Query = "UPDATE TGroup SET GroupName=?,GroupPhone=?,GroupPhoto=?,GroupAddress=?,GroupIceIdentity=?,GroupDescription=?,EnableFeaSecurity=? WHERE GroupId=?";
        this.ExecuteSQL(Query, new Object[]{
                String.valueOf(Profile.GroupName), String.valueOf(Profile.GroupPhone), String.valueOf(Profile.GroupPhoto),
                String.valueOf(Profile.GroupAddress), String.valueOf(Profile.GroupIceIdentity), String.valueOf(Profile.GroupDescription),
                String.valueOf(Profile.EnableFeaSecurity), String.valueOf(Profile.GroupId)});

    }


    /**
     * True only when the TGroup row exists and IsFeedOnly is above 0. A missing row or a NULL
     * column gives false.
     */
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

    /**
     * The mute flag is kept only in ConfigStorage; nothing is written to TGroup.
     */
    public void UpdateGroupMuteBriker(String GroupId, int IsMute) {
        ConfigStorage config = new ConfigStorage(ctx);
        TGroup g = new TGroup();
        g.GroupId = GroupId;
        g.IsMuteBriker = IsMute;

        config.SetGroupMuteBriker(GroupId, IsMute);


    }


    /**
     * Writes the feed-only flag both to TGroup and to ConfigStorage, so IsGroupFeedOnly and code
     * that reads ConfigStorage see the same value.
     */
    public void UpdateGroupFeedOnly(String GroupId, int IsOnly) {
        String Query = "UPDATE TGroup SET IsFeedOnly=" + IsOnly + " WHERE GroupId=" + GroupId;
        this.ExecuteSQL(Query);


        ConfigStorage config = new ConfigStorage(ctx);
        TGroup g = new TGroup();
        g.GroupId = GroupId;
        g.IsFeedOnly = IsOnly;

        config.SetGroupFeedOnly(GroupId, IsOnly);


    }


    /**
     * Sets the security feature flag and the group type in one statement.
     */
    public void UpdateGroupFeaSec(String GroupId, String EnableFeaSec, String GroupType) {

        String Query = "UPDATE TGroup SET EnableFeaSecurity='" + EnableFeaSec + "',GroupType='" + GroupType + "' WHERE GroupId=" + GroupId;
        this.ExecuteSQL(Query);

    }


    /**
     * Moves the account's as-of date and balance together. Balance goes in unquoted and has to be
     * numeric.
     */
    public void UpdateKasAsOfDT(String KasId, String AsOfDt, String Balance) {

        String Query = "UPDATE Kas SET KasAsOfDT='" + AsOfDt + "',Balance=" + Balance + " WHERE KasId=" + KasId;
        this.ExecuteSQL(Query);

    }


    /**
     * Adds a membership row, storing IsAdmin as YES or NO from the boolean. A single quote in
     * Position is doubled, as the existing comment says. Afterwards ConfigStorage is flagged so
     * the people data gets renewed.
     */
    public void AddLinkGroup(String WargaId, String GroupId, String Position, boolean IsAdmin, String IsCanAddGuest, String IsCanPatrol) {
        String Adm = "NO";
        if (IsAdmin) Adm = "YES";

        // Single quotes in the position are doubled for the SQL literal
        String Query = "INSERT INTO LinkGroup (WargaId,GroupId,Position,IsAdmin,IsCanAddGuest,IsCanPatrol) VALUES ('" + WargaId + "','" + GroupId + "','" + Position.replace("'", "''") + "','" + Adm + "','" + IsCanAddGuest + "','" + IsCanPatrol + "')";
        this.ExecuteSQL(Query);

        ConfigStorage config = new ConfigStorage(ctx);
        config.SetRenewDataWargaNeeded(true);

    }

    /**
     * Rewrites the flags of an existing membership, matched by WargaId and GroupId, with Position
     * bound. When no such membership exists, nothing is added.
     */
    public void UpdateLinkGroup(String WargaId, String GroupId, String Position, boolean IsAdmin, String IsCanAddGuest, String IsCanPatrol) {
        String Adm = "NO";
        if (IsAdmin) Adm = "YES";

        String Query = "UPDATE LinkGroup SET WargaId=" + WargaId + ",GroupId=" + GroupId + ",Position=?,IsAdmin='" + Adm + "',IsCanAddGuest='" + IsCanAddGuest + "',IsCanPatrol='" + IsCanPatrol + "' WHERE WargaId=" + WargaId + " AND GroupId=" + GroupId;
        this.ExecuteSQL(Query, new Object[]{String.valueOf(Position)});

    }

    /**
     * Sets how this member appears in the group; the GetWargaPrivacyForThisGroup methods read it
     * back.
     */
    public void UpdateLinkGroupPrivacy(String WargaId, String GroupId, String PrivacySetting) {


        String Query = "UPDATE LinkGroup SET PrivacySetting='" + PrivacySetting + "' WHERE WargaId=" + WargaId + " AND GroupId=" + GroupId;
        this.ExecuteSQL(Query);

    }

    /**
     * Removes one membership, then checks whether the person still belongs to any group. If not,
     * the Warga row is deleted only when DelWarga is true, but DataManager.WargaDelete runs either
     * way. WargaId has to parse as a long, or NumberFormatException is thrown after the link is
     * already gone.
     */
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

    /**
     * Inserts a person with Status INIT after Clean runs on the object; all values are bound. A
     * WarId already present violates the primary key, so the insert fails. ConfigStorage is then
     * flagged so the people list refreshes.
     */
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


    /**
     * Unlinks a person from the local user, whose WarId comes from the stored profile. The
     * person's Warga row is deleted too when they belong to no group; DataManager is not told
     * here.
     */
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

    /**
     * Writes both the link row and the person's Warga row. The Warga insert stores IsApproved in
     * the Status column. When the person already exists, that insert fails on WarId and only the
     * link is added.
     */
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


    /**
     * Describes a person's memberships as one line per group in the form Position@GroupName. For
     * example, ADMIN in North Block and MEMBER in Choir give ADMIN@North Block\nMEMBER@Choir\n.
     * Returns an empty string when the person has no memberships.
     */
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

    /**
     * Filters the given list in place to guests the local user may see. It keeps guests addressed
     * to the user and guests in groups where the user can add guests or is admin. Returns false
     * and leaves the list untouched when it is null or empty, otherwise true. Each guest costs up
     * to two queries.
     */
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

        // The caller's own list object is cleared and refilled, so the filtered result reaches the
        // caller without a return value.
        Guests.clear();
        for (int i = 0; i < GuestTemp.size(); i++) {
            Guests.add(GuestTemp.get(i));
        }
        logger.info("IsCanSeeGuetsForThisWarga.New Count=" + Guests.size() + "\n");

        return true;
    }

    /**
     * Removes at most one guest: the first whose GuestId equals Id.
     */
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


    /**
     * Returns member Wid's PrivacySetting in the group, or OPEN when no membership row exists. A
     * membership without an explicit setting returns PUBLIC, the column default.
     */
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


    /**
     * Same lookup as the overload above, keyed by the profile's WarId.
     */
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


    /**
     * Same lookup for the local user, using the WarId from ConfigStorage's profile.
     */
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


    /**
     * Returns the person's Name, or UNKNOWN when no row has this WarId.
     */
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

    /**
     * Returns the stored person, or null when there is none; WarId goes in unquoted.
     */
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

    /**
     * Returns the first status row for the person, or null when they have none.
     */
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


    /**
     * A person without a WargaStatusSeen row counts as seen, so nothing shows as new until
     * SyncWargaStatusSeen creates a row. Once a row exists, only Seen='YES' counts as seen.
     */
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







    /**
     * Counts group members whose Email contains uPSV; SQLite's LIKE ignores ASCII case. The group
     * is full at MAX_PASSIVE_USERS: with the limit of 10, nine members give false and ten give
     * true.
     */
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



    /**
     * Looks up a person by Email and returns null when none matches. The email goes inside the
     * quotes as given.
     */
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



    // ---- from Dbase.3 ----

    private static String sqlText(String value) {
        // Wraps a value in single quotes and doubles any quote inside it, for use as an SQL
        // literal. For example, O'Neil becomes 'O''Neil'. A null becomes the literal 'null'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Finds a group member by card id, or returns null. GroupId is compared as a quoted string,
     * but LinkGroup.GroupId has integer affinity, so SQLite turns '12' into 12 before comparing
     * and the match still works.
     */
    public Warga GetWargaByCardIdAndGroupId(String CardId, String GroupId) {
        final String SELECT_USER_PRE = "SELECT * FROM Warga INNER JOIN LinkGroup ON Warga.WarId=LinkGroup.WargaId";
        final String SELECT_USER = SELECT_USER_PRE + " WHERE Warga.NFCID=" + sqlText(CardId) + " AND LinkGroup.GroupId=" + sqlText(GroupId);
        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> users = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        users = gson.fromJson(data, type);
        Warga user = null;
        Integer size = users.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
        } else {
            user = users.get(0);
        }
        return user;
    }

    /**
     * Finds a person by card id across all groups and returns the first match, or null.
     */
    public Warga GetWargaByCardId(String CardId) {
        final String SELECT_USER_PRE = "SELECT * FROM Warga";
        final String SELECT_USER = SELECT_USER_PRE + " WHERE Warga.NFCID=" + sqlText(CardId);
        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> users = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        users = gson.fromJson(data, type);
        Warga user = null;
        Integer size = users.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
        } else {
            user = users.get(0);
        }
        return user;
    }

    /**
     * Starts a new thread that reloads the people list, then returns at once with the current
     * value of lw, which holds the result of an earlier load. The thread appends an END_OF_DATA
     * entry, stores the new list in lw and passes it to RefillListWarga for DataManager. Each call
     * starts another thread without waiting for one already running.
     */
    public List<Warga> GetListWarga(final boolean me_with) {

        logger.info("GetListWarga.TIMEX.INFO.RUN...");

        Runnable task2run = new Runnable() {
            @Override
            public void run() {
                // -- DO SOMETHING IN BACKGROUND -- //
                lw = GetListWargaThread(me_with);

                logger.info("GetListWarga.TIMEX.PASS 1...");
                // Sentinel entry marking the end of the list
                Warga warga = new Warga();
                warga.Email = "END_OF_DATA";
                warga.Name = "";
                warga.Address = "";
                warga.WarId = 99999999;

                // lw now refers to the new list, so the next caller of GetListWarga receives this
                // one, END_OF_DATA entry included.
                lw.add(warga);

                RefillListWarga(lw);
                logger.info("GetListWarga.TIMEX.PASS 2...");
            }

        };

        Thread thread = new Thread(task2run);
        thread.start();

        return lw;
    }

    /**
     * The shared list is cleared and refilled in place, so anyone holding that list object sees
     * the new contents; this runs on the main thread, where the people list reads it during
     * layout. If the list is null it is left alone, but WargaRefill still runs.
     */
    private static void RefillListWarga(final List<Warga> fresh) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (DataManager.ListWarga != null) {
                    DataManager.ListWarga.clear();
                    DataManager.ListWarga.addAll(fresh);
                }
                DataManager.WargaRefill();
            }
        });
    }

    /**
     * Runs the same reload as GetListWarga, including the refill of DataManager.ListWarga and the
     * WargaRefill call, and also logs the elapsed seconds.
     */
    public List<Warga> GetListWargaNoUIUpdate(final boolean me_with) {

        logger.info("GetListWargaNoUIUpdate.TIMEX.START...");
        final long nStartTime = System.nanoTime();

        Runnable task2run = new Runnable() {
            @Override
            public void run() {
                // -- DO SOMETHING IN BACKGROUND -- //
                lw = GetListWargaThread(me_with);

                // Sentinel entry marking the end of the list
                Warga warga = new Warga();
                warga.Email = "END_OF_DATA";
                warga.Name = "";
                warga.Address = "";
                warga.WarId = 99999999;

                lw.add(warga);

                RefillListWarga(lw);
                long nEndTime = System.nanoTime();
                // Converts nanoseconds to seconds: 1,500,000,000 ns is logged as 1.5.
                double differenceSeconds = ((double) nEndTime - nStartTime) / 1000000000.0;
                String differenceSecondsStr = Double.toString(differenceSeconds);
                logger.info("GetListWargaNoUIUpdate.TIMEX.END.DURATION:" + differenceSecondsStr + " seconds");
            }

        };

        Thread thread = new Thread(task2run);
        thread.start();

        return lw;
    }

    /**
     * Builds the people list on the calling thread: everyone except the local user, newest
     * LastSeen first, each with their guests attached. With no other people it returns the local
     * user plus any pending invitations from ConfigStorage. Otherwise pending invitations go to
     * the front, and the local user is put first when me_with is true. The list is then reordered
     * so people with guests follow the first entry.
     */
    public List<Warga> GetListWargaThread(final boolean me_with) {

        ConfigStorage cs = new ConfigStorage(ctx);
        Warga myself = cs.GetMyProfile();
        List<Warga> listtemp = new ArrayList<>();

        final String SELECT_USER_PRE = "SELECT WarId,Name,Email,Password,Photo,FCMID,Address,Phone,Nickname,IceIdentity,Description,Vehicle,LastSeen,NFCID,Level,SignupStatus,IsRatingEnabled,RatingValue,ListFamilyId " +
                "FROM Warga LEFT JOIN WargaStatus ON Warga.WarId=WargaStatus.WargaId WHERE WarId<>";

        // The local user's WarId is left out of the query; me_with decides later whether they are
        // put back at the front.
        final String SELECT_USER = SELECT_USER_PRE + cs.GetMyProfile().WarId +
                " ORDER BY LastSeen DESC, WargaStatus.StatusDate DESC, Address ASC,Name ASC";

        String data = GetDataToJson(SELECT_USER);

        Gson gson = new Gson();
        List<Warga> users = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        users = gson.fromJson(data, type);
        Integer size = users.size();
        if (size <= 0) {
            logger.info("RETR.Warga.Count=" + size.toString());

            // This is only 1 warga
            users.add((cs.GetMyProfile()));

            // See if there is any pending invitation
            List<Warga> listPending = cs.GetPendingWfromtoToDisplay();
            if (listPending != null) {
                users.addAll(listPending);
            }
            return users;

        } else {
            logger.info("RETR.Warga.Count=" + size.toString());

            for (int i = 0; i < size; i++) {
                // ListWpg is cleared and not reloaded here; only the group member lists fill in
                // group roles.
                users.get(i).ListWpg = null;
                // One Guest query per person, which the GuestToWargaId index serves.
                List<Guest> listGuest = GetListGuestByWargaId(Long.toString(users.get(i).WarId));
                if (listGuest != null && listGuest.size() > 0) {
                    users.get(i).ListGuest = listGuest;
                } else {
                    users.get(i).ListGuest = null;
                }
            }

            if (users.size() <= 0) {
                users.add((cs.GetMyProfile()));
                return users;
            } else {
                List<Warga> lf = cs.GetPendingWfromtoToDisplay();
                if (lf != null) {
                    // Each pending entry is inserted at index 0, so their order reverses: pending
                    // [A, B] ends up as B, A, then the stored people.
                    for (int i = 0; i < lf.size(); i++) {
                        users.add(0, lf.get(i));
                        logger.info("lf.added=lfl.Name" + lf.get(i).Name);
                    }
                }

                // Inserted after the pending entries, so the local user ends up at index 0.
                if (me_with) {
                    users.add(0, myself);
                    List<Guest> listGuest = GetListGuestByWargaId(Long.toString(users.get(0).WarId));
                    if (listGuest != null && listGuest.size() > 0) {
                        users.get(0).ListGuest = listGuest;
                    } else {
                        users.get(0).ListGuest = null;
                    }
                }
            }

            // Keep the first entry on top, then entries with guests, then the rest
            for (int i = 0; i < users.size(); i++) {
                // Worked order for [Me, P, Q(guests), R, S(guests)]: [Me], then [Me, P], [Me, Q,
                // P], [Me, Q, P, R], [Me, S, Q, P, R]. Each guest holder goes to index 1, so later
                // ones land before earlier ones.
                if (i == 0) {
                    listtemp.add(0, users.get(i));
                } else {
                    if (users.get(i).ListGuest != null) {
                        listtemp.add(1, users.get(i));
                    } else {
                        listtemp.add(users.get(i));
                    }
                }
            }
        }

        return listtemp;
    }

    /**
     * Reads everyone except the local user on the calling thread, ordered by Address then Name. It
     * attaches no guests or pending invitations and does not sort by LastSeen. With me_with the
     * local user is put first, but only when other people exist.
     */
    public List<Warga> GetListWargaImmed(final boolean me_with) {

        ConfigStorage cs = new ConfigStorage(ctx);
        Warga myself = cs.GetMyProfile();

        final String SELECT_USER_PRE = "SELECT WarId,Name,Email,Password,Photo,FCMID,Address,Phone,Nickname,IceIdentity,Description,Vehicle,LastSeen,NFCID,Level,IsRatingEnabled,RatingValue,ListFamilyId " +
                "FROM Warga WHERE WarId<>";

        final String SELECT_USER = SELECT_USER_PRE + cs.GetMyProfile().WarId + " ORDER BY Address ASC,Name ASC";

        String data = GetDataToJson(SELECT_USER);

        Gson gson = new Gson();
        List<Warga> users = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        users = gson.fromJson(data, type);
        Integer size = users.size();
        if (size <= 0) {
            logger.info("GetListWargaImmed.Warga.Count=" + size.toString());
            return users;
        } else {
            logger.info("GetListWargaImmed.Warga.Count=" + size.toString());

            if (me_with) {
                users.add(0, myself);
            }
            return users;
        }
    }

    /**
     * Attaches each person's guests in place. People without guests get null rather than an empty
     * list.
     */
    public void WargaAttachGuest(List<Warga> warga_list) {
        int size = warga_list.size();
        for (int i = 0; i < size; i++) {
            List<Guest> listGuest = GetListGuestByWargaId(Long.toString(warga_list.get(i).WarId));
            if (listGuest != null && listGuest.size() > 0) {
                warga_list.get(i).ListGuest = listGuest;
            } else {
                warga_list.get(i).ListGuest = null;
            }
        }
    }

    /**
     * Links in which this person is the linked side. The quoted WarId is converted by integer
     * affinity for the comparison.
     */
    private List<LinkWarga> GetListLinkWargaById(long WarId) {
        final String SELECT_USER_PRE = "SELECT * FROM LinkWarga WHERE LinkedWargaId='";
        final String SELECT_USER = SELECT_USER_PRE + WarId + "'";
        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<LinkWarga> contacts = null;

        Type type = new TypeToken<ArrayList<LinkWarga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            logger.info("RETR.LinkWarga.Count=" + size.toString());
        }
        return contacts;
    }

    /**
     * Reads WargaTemp without the local user, ordered by Address and Name, and clears ListWpg on
     * each entry.
     */
    public List<Warga> GetListWargaTemp() {

        final String SELECT_USER_PRE = "SELECT WarId,Name,Email,Password,Photo,FCMID,Address,Phone,Nickname,IceIdentity,Description,Vehicle,LastSeen,NFCID,Level,IsRatingEnabled,RatingValue,ListFamilyId " +
                "FROM WargaTemp WHERE WarId<>";

        ConfigStorage cs = new ConfigStorage(ctx);
        long myId = cs.GetMyProfile().WarId;
        final String SELECT_USER = SELECT_USER_PRE + myId + " ORDER BY Address,Name";


        String data = GetDataToJson(SELECT_USER);

        Gson gson = new Gson();
        List<Warga> contacts = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
        } else {
            for (int i = 0; i < size; i++) {
                contacts.get(i).ListWpg = null;
            }
        }
        return contacts;
    }

    /**
     * People who have a dues status row. Because of the join, a person with several IuranStatus
     * rows, for example for two years, appears once per row.
     */
    public List<Warga> GetListWargaForKolektor() {
        ConfigStorage cs = new ConfigStorage(ctx);
        cs.GetMyProfile();

        final String SELECT_USER_PRE = "SELECT WarId,Name,Email,Password,Photo,FCMID,Address,Phone,Nickname,IceIdentity,Description,Vehicle,LastSeen,NFCID,Level,IsRatingEnabled,RatingValue,ListFamilyId " +
                "FROM Warga JOIN IuranStatus ON Warga.WarId=IuranStatus.WargaId";

        final String SELECT_USER = SELECT_USER_PRE;

        String data = GetDataToJson(SELECT_USER);

        Gson gson = new Gson();
        List<Warga> contacts = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
        } else {
            for (int i = 0; i < size; i++) {
                contacts.get(i).ListWpg = null;
            }
        }
        return contacts;
    }


    /**
     * True when some member of the group has the local user's Email. The comparison uses Java's
     * equals, so letter case must match exactly.
     */
    public boolean IsMyselfInGroup(String GroupId) {
        ConfigStorage cs = new ConfigStorage(ctx);
        Warga MyProfile = cs.GetMyProfile();

        final String SELECT_USER_PRE = "SELECT Warga.WarId,Warga.FCMID,Warga.Name,Warga.Email FROM Warga INNER JOIN LinkGroup ON Warga.WarId=LinkGroup.WargaId";

        final String SELECT_USER = SELECT_USER_PRE + " WHERE LinkGroup.GroupId=" + sqlText(GroupId);

        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> contacts = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
            return false;
        } else {
            for (int i = 0; i < size; i++) {
                if (contacts.get(i).Email.equals(MyProfile.Email)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True when any Warga row has exactly this Email.
     */
    public boolean IsWargaExist(String Email) {
        ConfigStorage cs = new ConfigStorage(ctx);
        cs.GetMyProfile();

        final String SELECT_USER_PRE = "SELECT WarId,Email FROM Warga";
        final String SELECT_USER = SELECT_USER_PRE + " WHERE Email=" + sqlText(Email);
        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> contacts = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Counts group members, leaving out the local user unless me_with is true. The count is the
     * size of the fully decoded list.
     */
    public int GetCountWargaInGroup(boolean me_with, String GroupId) {

        ConfigStorage cs = new ConfigStorage(ctx);
        Warga MyProfile = cs.GetMyProfile();

        String SELECT_USER_PRE = "SELECT * FROM Warga INNER JOIN LinkGroup ON Warga.WarId=LinkGroup.WargaId";
        String SELECT_USER = "";
        if (!me_with) {

            SELECT_USER = SELECT_USER_PRE +
                    " WHERE LinkGroup.GroupId=" + sqlText(GroupId) +
                    " AND Warga.WarId<>'" + MyProfile.WarId + "'";
        } else {
            SELECT_USER = SELECT_USER_PRE +
                    " WHERE LinkGroup.GroupId=" + sqlText(GroupId);
        }

        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> contacts = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        return contacts.size();
    }

    /**
     * Passive members of the group (Email containing uPSV) whose FCMID column holds the local
     * user's email. Returns null instead of an empty list when none match.
     */
    public List<Warga> GetListPassiveWargaInGroup(String GroupId) {
        ConfigStorage cs = new ConfigStorage(ctx);

        final String SELECT_USER_PRE = "SELECT * FROM Warga INNER JOIN LinkGroup ON Warga.WarId=LinkGroup.WargaId";

        final String SELECT_USER = SELECT_USER_PRE +
                " WHERE LinkGroup.GroupId=" + sqlText(GroupId) + " AND Warga.Email LIKE '%uPSV%' AND FCMID=" + sqlText(cs.GetMyProfile().Email);

        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> contacts = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
        } else {
            return contacts;
        }
        return null;
    }

    /**
     * Members of the group, with or without the local user. Each member gets their full list of
     * group roles through GetListWargaPropGroupByWargaID, one extra query per member. ListWpg ends
     * up null for someone whose memberships have no matching TGroup row.
     */
    public List<Warga> GetListWargaInGroup(boolean me_with, String GroupId) {
        ConfigStorage cs = new ConfigStorage(ctx);
        Warga MyProfile = cs.GetMyProfile();

        final String SELECT_USER_PRE_ALL = "SELECT * FROM Warga INNER JOIN LinkGroup ON Warga.WarId=LinkGroup.WargaId";

        String SELECT_USER;
        if (!me_with) {
            SELECT_USER = SELECT_USER_PRE_ALL + " WHERE LinkGroup.GroupId=" + sqlText(GroupId) + " AND Warga.WarId<>'" + MyProfile.WarId + "'";
        } else {
            SELECT_USER = SELECT_USER_PRE_ALL + " WHERE LinkGroup.GroupId=" + sqlText(GroupId);
        }

        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> users = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        users = gson.fromJson(data, type);
        Integer size = users.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
        } else {
            for (int i = 0; i < size; i++) {
                List<WargaPropGroup> listWPG = GetListWargaPropGroupByWargaID(users.get(i).WarId);
                users.get(i).ListWpg = listWPG;
            }
        }
        return users;
    }


    /**
     * Group members including the local user; only WarId, FCMID and Name are read, plus each
     * member's group roles.
     */
    public List<Warga> GetListWargaInGroupWithMe(String GroupId) {
        ConfigStorage cs = new ConfigStorage(ctx);
        cs.GetMyProfile();
        final String SELECT_USER_PRE = "SELECT Warga.WarId,Warga.FCMID,Warga.Name FROM Warga INNER JOIN LinkGroup ON Warga.WarId=LinkGroup.WargaId";
        final String SELECT_USER = SELECT_USER_PRE + " WHERE LinkGroup.GroupId=" + sqlText(GroupId);
        String data = GetDataToJson(SELECT_USER);
        Gson gson = new Gson();
        List<Warga> contacts = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            logger.info("RETR.Friend.Count=" + size.toString());
        } else {
            for (int i = 0; i < size; i++) {
                List<WargaPropGroup> listWPG = GetListWargaPropGroupByWargaID(contacts.get(i).WarId);
                contacts.get(i).ListWpg = listWPG;
            }
        }
        return contacts;
    }

    /**
     * Groups ordered by the date of their latest chat snippet and then by name, each with an
     * unread count, followed by incoming invitations from ConfigStorage. Returns null whenever the
     * result would be empty, so callers test for null rather than size 0.
     */
    public List<TGroup> GetListGroup() {

        // Snippet.GroupId holds a group id for group conversations and an email for private ones,
        // and it is UNIQUE, so each group joins to at most one row. Groups without a snippet have
        // a NULL MsgDate, which SQLite sorts last in DESC order.
        final String SELECT_TYPE = "SELECT TGroup.* From TGroup LEFT JOIN Snippet ON TGroup.GroupId=Snippet.GroupId ORDER BY Snippet.MsgDate DESC, TGroup.GroupName";
        String data = GetDataToJson(SELECT_TYPE);

        Gson gson = new Gson();
        List<TGroup> listType = null;
        Type type = new TypeToken<ArrayList<TGroup>>() {
        }.getType();
        listType = gson.fromJson(data, type);
        Integer size = listType.size();
        logger.info("RETR.TGroup.Count=" + size.toString());
        // With no stored group, incoming invitations are still listed.
        if (size <= 0 && new ConfigStorage(ctx).GetPendingWfromtoToDisplayGroup() == null) {
            return null;
        } else {

            // GET PENDING WFROM_WTO
            ConfigStorage cs = new ConfigStorage(ctx);
            List<TGroup> listPending = cs.GetPendingWfromtoToDisplayGroup();

            for (int i = 0; i < listType.size(); i++) {
                // GroupId has to parse as a long; this costs one ChatMsg query per group.
                int Unread = GetUnreadMessageGroup(Long.parseLong(listType.get(i).GroupId));
                listType.get(i).Unread = Unread;
            }

            if (listPending != null) {
                for (int i = 0; i < listPending.size(); i++) {
                    // Only incoming invitations are appended. They come after the unread counts
                    // are set, so they keep whatever Unread value they arrived with.
                    if (listPending.get(i).GroupType.equals(Constant.GROUP_INVITE_PENDING_INCOMING))
                        listType.add(listPending.get(i));
                }
                logger.info("RETR.TGroup.Pending.Count=" + listPending.size());
            }

            return listType.size() > 0 ? listType : null;
        }
    }

    /**
     * Groups whose PIC has this email, or null when there are none.
     */
    public List<TGroup> GetListMyGroup(String Email) {

        final String SELECT_TYPE = "SELECT TGroup.* From TGroup WHERE PICEmail=" + sqlText(Email);
        String data = GetDataToJson(SELECT_TYPE);

        Gson gson = new Gson();
        List<TGroup> listType = null;
        Type type = new TypeToken<ArrayList<TGroup>>() {
        }.getType();
        listType = gson.fromJson(data, type);
        Integer size = listType.size();
        logger.info("RETR.GetListMyGroup.Count=" + size.toString());
        if (size <= 0) {
            return null;
        } else {
            return listType;
        }
    }

    // SOSGroupLink
    public List<SOSGroupLink> GetListSOSLinkGroup() {


        // Every row of the table, or null when it is empty.
        final String SELECT_TYPE = "SELECT * From SOSGroupLink";
        String data = GetDataToJson(SELECT_TYPE);

        Gson gson = new Gson();
        List<SOSGroupLink> listType = null;
        Type type = new TypeToken<ArrayList<SOSGroupLink>>() {
        }.getType();
        listType = gson.fromJson(data, type);
        Integer size = listType.size();
        logger.info("RETR.SOSGroupLink.Count=" + size.toString());
        if (size <= 0) {
            return null;
        } else {
            return listType;
        }
    }

    /**
     * Dues rows for the person, or null when there are none.
     */
    public List<IuranStatus> GetListIuranStatus(Warga FromWarga) {
        final String SELECT_TYPE = "SELECT * From IuranStatus WHERE WargaId=" + FromWarga.WarId;
        String data = GetDataToJson(SELECT_TYPE);
        Gson gson = new Gson();
        List<IuranStatus> listType = null;
        Type type = new TypeToken<ArrayList<IuranStatus>>() {
        }.getType();
        listType = gson.fromJson(data, type);
        Integer size = listType.size();
        logger.info("RETR.GetIuranStatus.Count=" + size.toString());
        if (size <= 0) {
            return null;
        } else {
            return listType;
        }
    }


    /**
     * All dues settings, or null when the table is empty.
     */
    public List<IuranSet> GetListIuranSet() {
        final String SELECT_TYPE = "SELECT * From IuranSet";
        String data = GetDataToJson(SELECT_TYPE);
        Gson gson = new Gson();
        List<IuranSet> listType = null;
        Type type = new TypeToken<ArrayList<IuranSet>>() {
        }.getType();
        listType = gson.fromJson(data, type);
        Integer size = listType.size();
        logger.info("RETR.GetListIuranSet.Count=" + size.toString());
        if (size <= 0) {
            return null;
        } else {
            return listType;
        }
    }

    /**
     * Only logs each person's WarId and Name; returns nothing and changes nothing.
     */
    public void ShowListWarga()
    {
        final String SELECT_TYPE = "SELECT * From Warga";
        String data = GetDataToJson(SELECT_TYPE);
        Gson gson = new Gson();
        List<Warga> listType = null;
        Type type = new TypeToken<ArrayList<Warga>>() {
        }.getType();
        listType = gson.fromJson(data, type);
        Integer size = listType.size();
        logger.info("RETR.Warga.Count=" + size.toString());
        if (size <= 0) {
            return;
        } else {
            for (int i=0; i < listType.size();i++)
            {
                logger.info("RETR.Warga.WarId=" + listType.get(i).WarId);
                logger.info("RETR.Warga.Name=" + listType.get(i).Name);
            }


        }
    }

    /**
     * A person's memberships joined with their group names. Returns null, not an empty list, when
     * there are none. DeleteLinkGroup and DeleteLinkWarga read that null as the person having no
     * group left.
     */
    public List<WargaPropGroup> GetListWargaPropGroupByWargaID(long WargaID) {

        String SELECT_QUERY = "SELECT Warga.WarId,LinkGroup.Position,TGroup.GroupName,TGroup.GroupId,LinkGroup.IsAdmin,LinkGroup.IsCanAddGuest,LinkGroup.IsCanPatrol from Warga \n" +
                "INNER JOIN LinkGroup ON LinkGroup.WargaId = Warga.WarId \n" +
                "INNER JOIN TGroup ON LinkGroup.GroupId=TGroup.GroupId WHERE Warga.WarId='" + WargaID + "'";

        String data = GetDataToJson(SELECT_QUERY);
        Gson gson = new Gson();
        List<WargaPropGroup> contacts = null;
        Type type = new TypeToken<ArrayList<WargaPropGroup>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            return null;
        } else {
            return contacts;
        }
    }

    /**
     * The single membership for this person and group, or null.
     */
    public WargaPropGroup GetPropGroup(long WargaID, long GroupID) {
        String SELECT_QUERY = "SELECT Warga.WarId,LinkGroup.WargaId,LinkGroup.Position,TGroup.GroupName,TGroup.GroupId,LinkGroup.IsAdmin,LinkGroup.IsCanAddGuest,LinkGroup.IsCanPatrol from Warga \n" +
                "INNER JOIN LinkGroup ON LinkGroup.WargaId = Warga.WarId \n" +
                "INNER JOIN TGroup ON LinkGroup.GroupId=TGroup.GroupId WHERE Warga.WarId=" + WargaID + " AND LinkGroup.GroupId=" + GroupID;
        String data = GetDataToJson(SELECT_QUERY);
        Gson gson = new Gson();
        List<WargaPropGroup> contacts = null;
        Type type = new TypeToken<ArrayList<WargaPropGroup>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        if (size <= 0) {
            return null;
        } else {
            return contacts.get(0);
        }
    }

    /**
     * True when the local user's membership in the group has IsCanPatrol='YES' or IsAdmin='YES'.
     * False when there is no membership.
     */
    public boolean IsMySelfCanPatrolForThisGroup(String GroupId) {

        ConfigStorage cs = new ConfigStorage(ctx);

        String SELECT_QUERY = "SELECT " +
                "Warga.WarId,LinkGroup.Position,TGroup.GroupName,LinkGroup.IsAdmin,LinkGroup.IsCanPatrol from Warga \n" +
                "INNER JOIN LinkGroup ON LinkGroup.WargaId = Warga.WarId INNER JOIN TGroup ON LinkGroup.GroupId=TGroup.GroupId WHERE LinkGroup.GroupId=" + sqlText(GroupId) +
                " AND LinkGroup.WargaId=" + cs.GetMyProfile().WarId;

        String data = GetDataToJson(SELECT_QUERY);
        Gson gson = new Gson();
        List<WargaPropGroup> contacts = null;
        Type type = new TypeToken<ArrayList<WargaPropGroup>>() {
        }.getType();
        contacts = gson.fromJson(data, type);
        Integer size = contacts.size();
        logger.info("RETR.IsMySelfCanPatrolForThisGroup.Count=" + size.toString());

        if (size <= 0) {
            return false;
        } else {
            logger.info("IsMySelfCanPatrolForThisGroup.IsCanPatrol=" + contacts.get(0).IsCanPatrol);

            if (contacts.get(0).IsCanPatrol.equals("YES"))
                return true;

            // If he is an admin
            if (contacts.get(0).IsAdmin.equals("YES")) {
                return true;
            } else {
                return false;
            }
        }
    }

    // ---- from Dbase.4 ----

    public List<Warga> GetListCanScanUsers(String GroupId)
    {
        // Selects group members with IsCanPatrol='YES'; admins without that flag are not included.
        // Returns null when no member qualifies.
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
            // WargaId arrives through the JSON as a string and has to parse as a long.
            irow.WarId=Long.parseLong(Data.get(i).WargaId);
            json = GetDataToJson("SELECT * FROM Warga WHERE WarId='"+irow.WarId+"'");
            List<Warga> Data1 = gson.fromJson(json, new TypeToken<ArrayList<Warga>>() {
            }.getType());

            // A member whose Warga row is missing is skipped. The returned objects carry only
            // WarId and Name.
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

        // Checks only IsCanAddGuest, so an admin without that flag gets false here.
        // IsCanSeeGuetsForThisWarga still admits admins through IsMySelfAdminForThisGroup.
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
        // True only when the local user's membership in the group has IsAdmin='YES'.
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

    /**
     * Deletes a group and the local data tied to it: the TGroup row, members' Warga rows that
     * nothing else needs, the local user's membership and the group's chat messages. The Warga
     * delete has to run before the LinkGroup delete, because its subqueries find members through
     * LinkGroup. Other members' LinkGroup rows for the group remain, and the group's Snippet row
     * is not removed here.
     */
    public void RemoveGroup(TGroup OGroup,Warga IMyProfile)
    {
        String Q="";
        Q="DELETE FROM TGroup WHERE GroupId="+OGroup.GroupId;
        ExecuteSQL(Q);
        // A member's Warga row goes only when no other group or link holds it, as in DeleteLinkGroup;
        // my own row stays.
        ExecuteSQL("DELETE FROM Warga WHERE WarId IN (SELECT WargaId FROM LinkGroup WHERE GroupId=?) AND WarId NOT IN " +
                "(SELECT WargaId FROM LinkGroup WHERE GroupId<>?) AND WarId NOT IN (SELECT LinkedWargaId FROM LinkWarga) AND WarId<>?",
                new Object[]{OGroup.GroupId, OGroup.GroupId, IMyProfile.WarId});
        // Only the local user's membership row for this group is deleted.
        Q="DELETE FROM LinkGroup WHERE (WargaId="+IMyProfile.WarId+" AND GroupId="+OGroup.GroupId+")";
        ExecuteSQL(Q);

        Q="DELETE FROM ChatMsg WHERE GroupId="+OGroup.GroupId;
        ExecuteSQL(Q);

    }

    /**
     * Deletes from Guest only; the GuestTemp copy remains.
     */
    public void RemoveGuest(String UID)
    {
        String Q="DELETE FROM Guest WHERE UID='"+UID+"'";
        ExecuteSQL(Q);
    }

    /**
     * FeedId is quoted, but SQLite converts it for the integer key, so '5' matches 5.
     */
    public void RemoveFeed(String FeedId)
    {
        String Q="DELETE FROM Feed WHERE FeedId='"+FeedId+"'";
        ExecuteSQL(Q);
    }

    /**
     * Marks the group as accepted through its GroupType.
     */
    public void UpdateGroupAccepted(String GroupId)
    {
        String Q="UPDATE TGroup SET GroupType='ACCEPTED' WHERE GroupId="+GroupId;
        ExecuteSQL(Q);
    }

    /**
     * Inserts the group after Clean, with every value quoted. When IsLinkDone is false, the local
     * user is also linked to it as ADMIN with IsAdmin YES. If the GroupId already exists, the
     * group insert fails but the link insert still runs.
     */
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

    /**
     * Inserts an account. KasAsOfDT takes the current-timestamp default, and Balance stays NULL
     * until UpdateKasAsOfDT sets it.
     */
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
    /**
     * Empties the runtime log.
     */
    public void DeleteRuntime()
    {
        String Q="DELETE FROM TRuntime";
        ExecuteSQL(Q);
    }

    /**
     * Logs one message. Clean runs after Class and Message are set, and RunDate is whatever the
     * object holds after Clean.
     */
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


    /**
     * All runtime messages, oldest first.
     */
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


    /**
     * True when a TGroup row with this GroupId exists.
     */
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

    /**
     * Number of groups, counted by decoding every row.
     */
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

    /**
     * The group with this id, or null.
     */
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

    /**
     * True when the stored GroupType equals GROUP_JOIN_PENDING_OUTGOING. False when the group has
     * no row.
     */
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

    /**
     * All feed posts, newest first. Each post's sender is restored from its Json column. Gson
     * returns null for empty Json, and such posts keep WFrom unset.
     */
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

    /**
     * Counts CheckPoint feed posts whose text equals FeedText exactly.
     */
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

    /**
     * One feed post by its autoincrement id, or null.
     */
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

    /**
     * The three most recent scans across all groups. Returns an empty list, not null, when there
     * are none.
     */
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

    /**
     * Counts scans with this description plus CheckPoint feed posts with the same text; for
     * example, 4 scans and 1 post give 5.
     */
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

    /**
     * Deletes checked-out guests who arrived more than xHour hours ago. At 15:00 with xHour 3 the
     * cutoff is 12:00, and only rows with GuestStatus GUEST_STATUS_OUT before it are deleted.
     * Dates compare correctly as text because the layout runs from year down to second.
     */
    public void DeleteGuestOutLastXHour(int xHour)
    {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date DateFrom = new Date();
        DateFrom.setTime(System.currentTimeMillis() - xHour*HOUR_MILLIS);
        String FromDate = dt.format(DateFrom);
        Date DateTo = new Date();
        String ToDate = dt.format(DateTo);

        String Q="DELETE FROM Guest WHERE GuestStatus='GUEST_STATUS_OUT' AND GuestDT < '"+FromDate+"'";
        ExecuteSQL(Q);
    }

    /**
     * Counts the group's scans in the window from xHour hours ago (excluded) up to now (included).
     * ChkPointDesc ALL counts every description. When at least one scan is found, the current time
     * is saved through SetSLDated.
     */
    public int GetListTCheckPointLastXHour(String ChkPointDesc,int xHour,String GroupId)
    {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date DateFrom = new Date();
        DateFrom.setTime(System.currentTimeMillis() - xHour*HOUR_MILLIS);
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
    /**
     * All scans for the group, newest first.
     */
    public List<CheckPoint> GetListTCheckPointAll(String GroupId)
    {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date DateFrom = new Date();
        DateFrom.setTime(System.currentTimeMillis() - HOUR_MILLIS);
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

    /**
     * Stores a chat message and then updates its conversation snippet through AddSnippet. Text
     * containing the audio or video call request phrase is stored as exactly that phrase, and any
     * other text is dropped. PrevMsgText is quote-escaped, and a null PrevMsgText is stored as the
     * text null.
     */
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
            Q += "'" + EscapeSqlLiteral(OMsg.PrevMsgText) + "',";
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
            Q += "'" + EscapeSqlLiteral(OMsg.PrevMsgText) + "',";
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
            Q += "'" + EscapeSqlLiteral(OMsg.PrevMsgText) + "',";
            Q += "'" + OMsg.PrevMsgUID + "'";

            Q += ")";
        }


        // A UID that already exists makes this insert fail, but AddSnippet still runs.
        ExecuteSQL(Q);

        AddSnippet(OMsg);

    }

    /**
     * All snippets, newest first, for the conversation list.
     */
    public List<Snippet> SnippetGetAll()
    {
        String Q = "SELECT * From Snippet ORDER by MsgDate DESC";
        String json = GetDataToJson(Q);
        Gson gson = new Gson();


        List<Snippet> Data = gson.fromJson(json, new TypeToken<ArrayList<Snippet>>() {
        }.getType());
        return Data;

    }

    /**
     * True when a group snippet exists. GroupId goes in unquoted, and the text affinity of
     * Snippet.GroupId turns the number into text for the comparison.
     */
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

    /**
     * True when a private snippet exists for this email.
     */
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

    /**
     * Creates or updates a conversation's summary row. For a group message the key is the group
     * id, picture and name come from XGroup, and the text gets the sender's name and > as a
     * prefix. For a private message the key is the other person's email, taken from WTo when
     * outgoing and from WFrom when incoming. An existing row is updated instead of inserted, and
     * Unread rises by one only for incoming messages.
     */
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
            // Example: the group message hi from a sender named X is stored as X> hi.
            GroupPic = OSnippet.WFrom.Name+"> ";

            ConfigStorage storage=new ConfigStorage(ctx);
            // Compared by display name, so another member with the same name as the local user
            // also shows as You>.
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
        // The same key fills both GroupId and Email, so each UNIQUE column holds one row per
        // conversation.
        Q+="'"+IMEI+"',";
        Q+="'"+IMEI+"',";
        Q+="'"+OSnippet.IsOutgoing+"',";
        Q+="'"+OSnippet.MsgStatus+"',";
        Q+="'"+GroupPic+"',";
        Q+="'"+OSnippet.UID+"'";
        Q+=")";

        // The INSERT built above stays in Q and runs only when neither kind of row exists;
        // otherwise Q is replaced by an UPDATE.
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
                // For an incoming message the unread counter rises by one; outgoing messages leave
                // it as it is.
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
                // Private rows keep the plain text without a sender prefix, since GroupPic stays
                // empty for them.
                Q="UPDATE Snippet SET Unread=Unread+1,MsgText='"+OSnippet.MsgText+"',MsgDate='"+OSnippet.MsgDate+"',IsOutgoing='"+OSnippet.IsOutgoing+"',MsgStatus='"+OSnippet.MsgStatus+"',GroupSenderName='"+GroupPic+"',UID='"+OSnippet.UID+"' WHERE Email='"+IMEI+"'";
                ExecuteSQL(Q);
            }
            else
            {
                Q="UPDATE Snippet SET MsgText='"+OSnippet.MsgText+"',MsgDate='"+OSnippet.MsgDate+"',IsOutgoing='"+OSnippet.IsOutgoing+"',MsgStatus='"+OSnippet.MsgStatus+"',GroupSenderName='"+GroupPic+"',UID='"+OSnippet.UID+"' WHERE Email='"+IMEI+"'";
                ExecuteSQL(Q);
            }

        }



        // A newly inserted row takes Unread=1 from the column default.
        if((!IsGroupExist)&&(!IsPrivateExist))
        {
            ExecuteSQL(Q);
            logger.info("AddSnippet");
        }
    }

    /**
     * Resets a group conversation's unread counter to 0.
     */
    public void SnippetSetGroupRead(String GroupId)
    {

        String Q = "UPDATE Snippet SET Unread=0 WHERE GroupId='" + GroupId + "'";
        ExecuteSQL(Q);
    }

    /**
     * Removes only the group's snippet; its chat messages remain.
     */
    public void SnippetRemoveGroup(String GroupId)
    {

        String Q= "DELETE FROM Snippet WHERE GroupId='"+GroupId+"'";
        ExecuteSQL(Q);
    }
    /**
     * Resets a private conversation's unread counter to 0.
     */
    public void SnippetSetPeivateRead(String Email)
    {

        String Q = "UPDATE Snippet SET Unread=0 WHERE Email='" + Email + "'";
        ExecuteSQL(Q);
    }
    /**
     * Removes only the private snippet; the messages remain.
     */
    public void SnippetRemovePrivate(String Email)
    {

        String Q= "DELETE FROM Snippet WHERE Email='"+Email+"'";
        ExecuteSQL(Q);
    }

    // ---- from Dbase.5 ----

    public void RemoveChatMsg(String UserId,String Email) {
        // Deletes the message with this UID and then every message whose Email matches, in two
        // statements.
        String SQL = "DELETE FROM ChatMsg WHERE UID='"+UserId+"'";
        ExecuteSQL(SQL);
        SQL = "DELETE FROM ChatMsg WHERE Email='"+Email+"'";
        ExecuteSQL(SQL);
    }

    /**
     * Deletes every ChatMsg row stored with this Email.
     */
    public void RemovePrivateChatMsg(String WargaEmail) {
        String SQL = "DELETE FROM ChatMsg WHERE Email='"+WargaEmail+"'";
        ExecuteSQL(SQL);
    }

    /**
     * Deletes one message by UID.
     */
    public void RemoveChatMsgByUID(String UID1) {
        String SQL = "DELETE FROM ChatMsg WHERE UID='"+UID1+"'";
        ExecuteSQL(SQL);
    }

    /**
     * Clears the group's messages and its snippet, so the group leaves the conversation list.
     */
    public void RemoveGroupChatMsg(String GroupId) {
        String SQL = "DELETE FROM ChatMsg WHERE GroupId='"+GroupId+"'";
        ExecuteSQL(SQL);
        SQL = "DELETE FROM Snippet WHERE GroupId='"+GroupId+"'";
        ExecuteSQL(SQL);
    }

    /**
     * Queues an upload. FileStatus starts at IN_PROGRESS and Try at 0 from the column defaults.
     */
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

    /**
     * Records an upload result. The FileUploader row's Try rises by one, and the same FileStatus
     * is copied to the ChatMsg and Feed rows with this UID. The pending-send queries pick a
     * message or post only once its FileStatus is STATUS_DELIVERED. Since Try starts at 0, a row
     * drops out of GetListFileUploadPending after MAX_FCM_TRY + 1 updates.
     */
    public void FileUploaderUpdateStatus(String UID,String FileStatus) {
        String SQL = "UPDATE FileUploader SET FileStatus='"+FileStatus+"',Try=Try+1 WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
        SQL = "UPDATE ChatMsg SET FileStatus='"+FileStatus+"' WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
        SQL = "UPDATE Feed SET FileStatus='"+FileStatus+"' WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    /**
     * Records a send result and counts the attempt; the snippet whose latest UID is this message
     * gets the same status. Once Try passes MAX_FCM_TRY, the pending queries no longer select the
     * message.
     */
    public void ChatMsgUpdateMessageStatus(String UID,String MsgStatus) {
        String SQL = "UPDATE ChatMsg SET MsgStatus='"+MsgStatus+"',Try=Try+1 WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
        SQL = "UPDATE Snippet SET MsgStatus='"+MsgStatus+"' WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    /**
     * Replaces the message's stored Json.
     */
    public void ChatMsgUpdateJson(String UID,String Json) {
        String SQL = "UPDATE ChatMsg SET Json='"+Json+"' WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    /**
     * Saves the download id so ChatMsgUpdateDownloadSuccess can find the row by it.
     */
    public void ChatMsgSetDownloadId(String UID, long DownloadId) {
        ExecuteSQL("UPDATE ChatMsg SET DownloadId="+DownloadId+" WHERE UID='"+UID+"'");
    }

    /**
     * Marks every message with this download id as downloaded and records where its file was
     * saved.
     */
    public void ChatMsgUpdateDownloadSuccess(long DownloadId,String FileLocalPath) {
        ExecuteSQL("UPDATE ChatMsg SET FileStatus='"+MessageDetails.STATUS_DOWNLOADED+"', FileLocalPath='"+FileLocalPath+"' WHERE DownloadId="+DownloadId);
    }

    /**
     * Puts a message back in the send queue with in-progress status, Try 0 and Reloop YES, which
     * GetListChatMsgPending requires.
     */
    public void ChatMsgUpdateMessageHandOverToDB(String UID) {
        String SQL = "UPDATE ChatMsg SET MsgStatus='"+MessageDetails.STATUS_INPROGRESS+"',Try=0,Reloop='YES' WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    /**
     * Same reset, but only for a message that has permanently failed; other statuses are left
     * alone.
     */
    public void ChatMsgTryAgain(String UID) {
        String SQL = "UPDATE ChatMsg SET MsgStatus='"+MessageDetails.STATUS_INPROGRESS+"',Try=0,Reloop='YES' WHERE MsgStatus='"+MessageDetails.STATUS_NOTDELIVERED_PERMANENT+"' AND UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    /**
     * Same reset for a feed post that has permanently failed.
     */
    public void FeedTryAgain(String UID) {
        String SQL = "UPDATE Feed SET FeedStatus='"+MessageDetails.STATUS_INPROGRESS+"',Try=0,Reloop='YES' WHERE FeedStatus='"+MessageDetails.STATUS_NOTDELIVERED_PERMANENT+"' AND UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    /**
     * Marks the local user's delivered private messages to this person as read. The conversation's
     * snippet is set to read whatever its previous status.
     */
    public void ChatMsgUpdateMessageOutgoingRead(String Email1) {
        String SQL = "UPDATE ChatMsg SET MsgStatus='"+MessageDetails.STATUS_INBOUND_READ+"' WHERE Email='"+Email1+"' AND IsOutgoing='YES' AND IsGroupMsg='NO' AND MsgStatus='"+MessageDetails.STATUS_DELIVERED+"'";
        ExecuteSQL(SQL);
        String SQL2 = "UPDATE Snippet SET MsgStatus='"+MessageDetails.STATUS_INBOUND_READ+"' WHERE Email='"+Email1+"'";
        ExecuteSQL(SQL2);
    }

    /**
     * Returns the stored text, or an empty string when the UID is unknown.
     */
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

    /**
     * Appends MsgText to the message's stored text. Example: stored It's and MsgText ok become
     * It''s and ok in the SQL, and It'sok is stored.
     */
    public void ChatMsgUpdateMessageText(String UID,String MsgText) {
        if (MsgText!=null) MsgText=MsgText.replace("'","''");
        // The stored text is read back unescaped, so it has to be escaped again
        String Stored=GetChatMsgTextByUID(UID);
        if (Stored!=null) Stored=Stored.replace("'","''");
        String Appended=Stored+MsgText;
        String SQL = "UPDATE ChatMsg SET MsgText='"+Appended+"' WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    /**
     * SecureLevel is stored as text, with 0.00 as the column default.
     */
    public void UpdateGroupSecureLevel(String GroupId, String SecureLevel) {
        String SQL = "UPDATE TGroup SET SecureLevel='"+SecureLevel+"' WHERE GroupId="+GroupId;
        ExecuteSQL(SQL);
    }

    /**
     * Marks as read every message whose UID starts with UID, because LIKE with a trailing %
     * matches prefixes as well as the exact value. Uses db.update directly instead of ExecuteSQL.
     */
    public void ChatMsgUpdateMessageReadEx(String UID) {
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("MsgStatus", MessageDetails.STATUS_INBOUND_READ);
        db.update("ChatMsg", cv, "UID like '"+UID+"%'", null);
    }

    /**
     * Puts a feed post back in the send queue, meeting GetListFeedPending's conditions.
     */
    public void FeedUpdateMessageHandOverToDB(String UID) {
        String SQL = "UPDATE Feed SET FeedStatus='"+MessageDetails.STATUS_INPROGRESS+"',Try=0,Reloop='YES' WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    /**
     * Records a post's send result and counts the attempt toward MAX_FCM_TRY.
     */
    public void FeedUpdateStatus(String UID,String Status) {
        String SQL = "UPDATE Feed SET FeedStatus='"+Status+"',Try=Try+1 WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    /**
     * Sets only the post's file status; Try is unchanged.
     */
    public void FeedUpdateFileStatus(String UID1, String FeedStatus) {
        String SQL = "UPDATE Feed SET FileStatus='"+FeedStatus+"' WHERE UID='"+UID1+"'";
        ExecuteSQL(SQL);
    }

    /**
     * Records where the post's file is stored on the device.
     */
    public void FeedSetLocalFileSuri(String UID1, String FeedLocalFile) {
        ExecuteSQL("UPDATE Feed SET FeedLocalFile='"+FeedLocalFile+"' WHERE UID='"+UID1+"'");
    }

    /**
     * Records a guest's send result and counts the attempt toward MAX_FCM_TRY.
     */
    public void GuestUpdateStatus(String UID, String NetStatus) {
        String SQL = "UPDATE Guest SET NetStatus='"+NetStatus+"',Try=Try+1 WHERE UID='"+UID+"'";
        ExecuteSQL(SQL);
    }

    /**
     * Saves the post's download id for FeedUpdateDownloadSuccess.
     */
    public void FeedSetDownloadId(String UID, long DownloadId) {
        ExecuteSQL("UPDATE Feed SET DownloadId="+DownloadId+" WHERE UID='"+UID+"'");
    }

    /**
     * Marks posts with this download id as downloaded and records the local file path.
     */
    public void FeedUpdateDownloadSuccess(long DownloadId,String FeedLocalFile) {
        ExecuteSQL("UPDATE Feed SET FileStatus='"+MessageDetails.STATUS_DOWNLOADED+"', FeedLocalFile='"+FeedLocalFile+"' WHERE DownloadId="+DownloadId);
    }

    /**
     * Private messages with this person, in table order. Each sender is restored from Json, and
     * runs of messages from one sender are marked through XGroup.GroupIceIdentity. The first
     * message of a run is HEAD, the following ones CHILD, and the last one TAIL once a different
     * sender appears. Lists with fewer than two messages are returned without marks.
     */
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
        md = g.fromJson(MsgList.get(0).Json, MessageDetails.class);
        if (md != null) MsgList.get(0).WFrom = md.WFrom;
        for (int i = 0;i<MsgList.size();i++) {
            // Trace for senders A, A, A, B: at i=1 row 1 becomes CHILD and row 0 HEAD; at i=2 row
            // 2 becomes CHILD; at i=3 B differs, so row 2 becomes TAIL. A lone message gets no
            // mark, and a run that reaches the end of the list keeps CHILD on its last row.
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
                    // A missing sender or email closes an open run the same way a new sender does.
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

    /**
     * Same marking of sender runs for the group's messages, with the elapsed time logged.
     */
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
            md = g.fromJson(MsgList.get(0).Json, MessageDetails.class);
            if (md != null) MsgList.get(0).WFrom = md.WFrom;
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

    /**
     * Counts the group's unread incoming messages by decoding every matching row.
     */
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

    /**
     * Counts unread private messages from this person.
     */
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

    /**
     * Counts every unread ChatMsg row. GetAllUnreadMessages counts from Snippet instead.
     */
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

    /**
     * Sums the Unread counters of all snippets; counters 2, 1 and 4 give 7. SyncWargaStatusSeen
     * uses this for the launcher badge.
     */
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

    /**
     * Builds conversation entries from ChatMsg rather than Snippet: one group message per GroupId,
     * followed by the private entries from GetListPrivateChatMsgSnippet. Under GROUP BY, SQLite
     * fills bare columns from some row of each group, not necessarily the newest. The objects
     * added are the ones decoded from Json, not the table rows.
     */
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
                // AddDistinctGroupId adds md when the list is empty or when any entry has a
                // different GroupId. It skips md only when every entry has the same GroupId.
                AddDistinctGroupId(MsgList2,md);
            }
        }
        //Combine with another snippet
        List<MessageDetails> MsgList3 = new ArrayList<>();
        MsgList3 = GetListPrivateChatMsgSnippet();
        for (int i=0;i<MsgList3.size();i++) MsgList2.add(MsgList3.get(i));
        return MsgList2;
    }

    /**
     * Private counterpart: one message per Email, decoded from Json and passed through
     * AddDistinctEmail.
     */
    public List<MessageDetails> GetListPrivateChatMsgSnippet() {
        List<MessageDetails> MsgList2 = new ArrayList<>();
        List<MessageDetails> MsgList=new ArrayList<>();
        String SQL = "SELECT * From ChatMsg WHERE IsGroupMsg='NO' GROUP BY Email ORDER BY MsgDate DESC ";
        String Json1=GetDataToJson(SQL);
        MessageDetails md;

        MsgList = new Gson().fromJson(Json1, new TypeToken<ArrayList<MessageDetails>>(){}.getType());
        Integer ListSize=MsgList.size();
        logger.info("GetListPrivateChatMsgSnippet.Count="+ListSize.toString());

        // An empty result gives a new empty list, never null.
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

    /**
     * Adds M when LMsgs is empty or when at least one entry has another GroupId. For an incoming
     * message it also stores the group's unread count on M.XGroup. Example: with [G1], an M in G1
     * is skipped; with [G1, G2] it is added because G2 differs.
     */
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

    /**
     * Same rule as AddDistinctGroupId, keyed by Email. The unread count goes on M.WFrom, which an
     * incoming message must carry.
     */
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

    /**
     * Private outgoing messages waiting to be sent: file delivered, not delivered and not
     * permanently failed, Try within MAX_FCM_TRY and Reloop YES. Returned oldest first, with WTo
     * and WFrom restored from Json.
     */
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

    /**
     * Uploads still to try: not delivered, not permanently failed and Try at most MAX_FCM_TRY, in
     * queue order.
     */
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

    // ---- from Dbase.6 ----

    // Doubles single quotes so a value can sit inside a quoted SQL literal.
    private static String EscapeSqlLiteral(String sValue) {
        // A null stays null, which then shows up as the text null inside the quotes. Example:
        // O'Neil becomes O''Neil.
        return sValue == null ? null : sValue.replace("'", "''");
    }

    /**
     * Every queued upload in ID order, with each row's fields logged.
     */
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


    /**
     * Accounts of one person in one group, or null when there are none.
     */
    public List<Kas> GetListKasByGroupIdAndWargaId(String sGroupId, long lWargaId) {
        String SQL;
        Integer count;
        int i;
        List<Kas> mKas = null;
        SQL = "SELECT * From Kas WHERE KasGroupId='" + EscapeSqlLiteral(sGroupId) + "' AND KasWargaId=" + lWargaId;
        String jStr = GetDataToJson(SQL);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Kas>>() {
        }.getType();
        mKas = gson.fromJson(jStr, listType);
        count = mKas.size();
        i = count.intValue();
        logger.info("GetListKasByGroupIdAndWargaId.Kas.Count=" + count.toString());

        if (i <= 0) return null;
        else return mKas;
    }

    /**
     * Accounts of the group; an empty list when there are none.
     */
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
     * One account by group and id, or null.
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

    /**
     * One account by id across all groups, or null.
     */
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

    /**
     * The row for the local user's email, or null.
     */
    public WSDData GetWSDData() {
        String SQL;
        Integer count;
        int i;
        List<WSDData> mKas = null;
        ConfigStorage cpStor = new ConfigStorage(ctx);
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

    /**
     * The row owned by this email, or null.
     */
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

    /**
     * Every checkpoint definition, ordered by name.
     */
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

    /**
     * Zones of the group; an empty list when there are none.
     */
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
     * Number of zones in the group.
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

    /**
     * Number of accounts in the group, or 0 when there are none.
     */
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
        if (i <= 0)
            return 0;
        else if (mKas != null) return count;
        else return 0;

    }


    /**
     * Every feed source.
     */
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

    /**
     * Language of the source with this address, or en when the address is unknown.
     */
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
        if (i <= 0)
            return "en";
        else
            return mRssSource.get(0).RssLang;
    }


    /**
     * Entries of one account in id order.
     */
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
     * Upload state for a UID: -1 when no queue row exists, 1 when a row is STATUS_DELIVERED,
     * otherwise 0.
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

    /**
     * Group outgoing messages waiting to be sent, with sender, receiver and group restored from
     * Json. Unlike the private query, it does not require Reloop YES.
     */
    public List<MessageDetails> GetListChatMsgPendingGroup() {
        String SQL;
        Integer count;
        int i;
        List<MessageDetails> mMessageDetails = new ArrayList<MessageDetails>();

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


    /**
     * Outgoing feed posts waiting to be sent, under the same conditions as private chat messages.
     * Returned oldest first, with the sender restored from Json.
     */
    public List<Feed> GetListFeedPending() {
        String SQL;
        Integer count;
        int i;
        List<Feed> mFeed = null;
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

    /**
     * Outgoing guests waiting to be sent. No file condition applies, only NetStatus, Try,
     * IsOutgoing and Reloop. WTo and WGroup come from Json.
     */
    public List<Guest> GetListGuestPending() {
        String SQL;
        Integer count;
        int i;
        List<Guest> mGuest = null;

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


    /**
     * All guests, oldest first, with WTo and WGroup taken from each row's Json.
     */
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


    /**
     * Counts GuestTemp arrivals strictly between nHour hours ago and now; sGroupId ALL counts
     * every group. With nHour 2 at 10:00, the window runs from 08:00 to 10:00 with both ends
     * excluded.
     */
    public int GetGuestCountLastXHour(String sGroupId, int nHour) {
        String SQL;
        Integer count;
        List<Guest> mGuest = null;

        SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        long lStartDt = System.currentTimeMillis() - (nHour * HOUR_MILLIS);
        date.setTime(lStartDt);
        String sDtFrom = defaultFormat.format(date);
        String sDtTo = defaultFormat.format(new Date());

        if (sGroupId.equals("ALL")) {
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
     * Counts the group's guests that have been acknowledged, meaning AckDT is set.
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
     * Counts the group's GuestTemp guests from the last nHour hours that were acknowledged within
     * half an hour of arrival, as judged by IsLessThanHalfHour.
     */
    public int GetGuestScoreByGroupIdLastXHour(String sGroupId, int nHour) {
        String SQL;
        Integer count;
        int i;
        int nIsecureCount = 0;
        List<Guest> mGuest = null;

        SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        long lStartDt = System.currentTimeMillis() - (nHour * HOUR_MILLIS);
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
     * True when AckDT falls less than 30 whole minutes after GuestDT. The branches reduce to this:
     * below 50 minutes the gap is truncated to whole minutes and compared with 30, and every
     * longer gap is false. Example: arrival 10:00:00 and ack 10:29:59 give 29 minutes, so true;
     * ack 10:30:00 gives 30, so false. An arrival that cannot be parsed, or an ack before arrival,
     * gives false.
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
            e.printStackTrace();
        }
        if (lgDT >= 10000000000000L) {
            return false;
        }
        if (lgDT > lAck) return false;
        if (lgDT <= 0) return false;
        long diff = Math.abs(lAck - lgDT);
        if (diff < MINUTE_MILLIS) return true;
        else if (diff < 2 * MINUTE_MILLIS) return true;
        else if (diff < 50 * MINUTE_MILLIS) {
            // Integer division runs before the widening to double, so a gap of 29.9 minutes
            // becomes 29.0.
            double dDiff = diff / MINUTE_MILLIS;
            if (dDiff < (double) 30) return true;
            else return false;
        } else if (diff < 90 * MINUTE_MILLIS) return false;
        else if (diff < 1 * DAY_MILLIS) return false;
        else if (diff < 2 * DAY_MILLIS) return false;
        else return false;


    }

    /**
     * Guests addressed to this person, oldest first; an empty list when there are none.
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
     * Number of guests in the group, or in all groups for ALL.
     */
    public int GetListGuestByGroupId(String sGroupId) {
        String SQL;
        Integer count = 0;
        int i;
        List<Guest> mGuest = null;


        // ALL drops both the group filter and the ordering; only the count is used.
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
     * GuestTemp rows of the group. Only WGroup is restored from Json, and rows with empty Json
     * keep it unset.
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

    /**
     * The first guest with this UID, or null.
     */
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
            for (i = 0; i < mGuest.size(); i++) {
                Guest f = gson.fromJson(mGuest.get(i).Json, Guest.class);
                mGuest.get(i).WGroup = f.WGroup;
            }
            return mGuest.get(0);
        }

    }

    /**
     * The descending order makes this return the newest guest with this number; null when there is
     * none.
     */
    public Guest GetGuestByGuestNumber(String sGuestNumber) {
        String SQL;
        Integer count;
        int i;
        List<Guest> mGuest = null;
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

    // ---- from Dbase.7 ----

    public List<Guest> GetListGuestForCheckOutById(String groupId)
    {
        // Guests of the group who have not checked out, oldest first.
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

    /**
     * Inserts a feed post with the title and text quote-escaped. A UID that already exists fails
     * on the UNIQUE column.
     */
    public void AddFeed(Feed f) {
        f.Clean();
        ExecuteSQL("INSERT INTO Feed (UID,FeedTitle,FeedText,CreateDate,FeedPhoto,FeedType,FeedGroupId,FeedGroupName,GroupPhoto,Json,IsOutgoing,FeedLocalFile,FeedFileType,FileStatus) " +
                "VALUES ('"+ f.UID + "','" + EscapeSqlLiteral(f.FeedTitle) + "','" + EscapeSqlLiteral(f.FeedText) + "','" + f.CreateDate + "','" + f.FeedPhoto + "','" +
                f.FeedType + "','" + f.FeedGroupId + "','" + f.FeedGroupName + "','" + f.GroupPhoto + "','" + f.Json + "','" + f.IsOutgoing + "','"+
                f.FeedLocalFile + "','" + f.FeedFileType + "','" + f.FileStatus + "')");
    }

    /**
     * Replaces the group's CheckPoint feed post with one titled Last Check Point. It lists the
     * three latest scans, one per line as Name - Desc ( LastCheck ). Those scans come from all
     * groups, since GetList3CheckPoint does not filter by group.
     */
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
        // Only posts of type CheckPoint are deleted; the new post is stored with f.FeedType.
        ExecuteSQL("DELETE FROM Feed WHERE FeedType='CheckPoint' AND FeedGroupId=" + f.FeedGroupId);
        logger.info("AddJoinFeed.st=" + st);
        f.FeedTitle = "Last Check Point";
        f.FeedText = st;
        ExecuteSQL("INSERT INTO Feed (UID,FeedTitle,FeedText,CreateDate,FeedPhoto,FeedType,FeedGroupId,FeedGroupName,GroupPhoto,Json,IsOutgoing,FeedLocalFile,FeedFileType,FileStatus) " +
                "VALUES ('"+ f.UID + "','" + EscapeSqlLiteral(f.FeedTitle) + "','" + EscapeSqlLiteral(f.FeedText) + "','" + f.CreateDate + "','" + f.FeedPhoto + "','" +
                f.FeedType + "','" + f.FeedGroupId + "','" + f.FeedGroupName + "','" + f.GroupPhoto + "','" + f.Json + "','" + f.IsOutgoing + "','"+
                f.FeedLocalFile + "','" + f.FeedFileType + "','" + f.FileStatus + "')");
    }

    /**
     * Zone names are checked across all groups, so a name used by one group is refused for every
     * other group.
     */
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

    /**
     * Checks name and zone together. The rows are decoded as CPZone only to count them.
     */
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

    /**
     * Stores a scan, with name and description quote-escaped.
     */
    public void AddCheckPoint(CheckPoint cp) {
        cp.Clean();
        ExecuteSQL("INSERT INTO TCheckPoint (ChkPointName,ChkPointDesc,LastCheckUserName,UID,GroupName,LastCheck,GroupId) " +
                "VALUES ('"+ EscapeSqlLiteral(cp.ChkPointName) + "','" + EscapeSqlLiteral(cp.ChkPointDesc) + "','" + cp.LastCheckUserName + "','" + cp.UID + "','" + cp.GroupName + "','" +
                cp.LastCheck + "','" + cp.GroupId + "')");
    }

    /**
     * Inserts the zone only when no zone in any group has this name.
     */
    public void AddZone(CPZone cpz){
        cpz.Clean();
        if (IsZoneNameExist(cpz.ZoneDesc) == false){
            ExecuteSQL("INSERT INTO CPZone (ZoneDesc,GroupId) VALUES ('"+ cpz.ZoneDesc + "','" + cpz.GroupId + "')");
        }
    }

    /**
     * Inserts the definition only when its name is new within its zone.
     */
    public void AddCPMaster(CPMaster cp){
        cp.Clean();
        if (IsCPMasterExist(cp.CPName, cp.CPZone) == false){
            ExecuteSQL("INSERT INTO CPMaster (CPName,CPZone,GroupId) VALUES ('"+ cp.CPName + "','" + cp.CPZone + "','" + cp.GroupId + "')");
        }
    }

    /**
     * Deletes the zone with this name in the group; its definitions in CPMaster remain.
     */
    public void RemoveZone(String zoneName, String groupId) {
        ExecuteSQL("DELETE FROM CPZone WHERE ZoneDesc='" + zoneName + "' AND GroupId=" + groupId);
    }

    /**
     * Deletes the definition and lowers the zone's NumOfCP by one, never below 0.
     */
    public void RemoveCPMaster(CPMaster cpm) {
        ExecuteSQL("DELETE FROM CPMaster WHERE CPName='" + cpm.CPName + "' AND CPZone='" + cpm.CPZone + "' AND GroupId=" + cpm.GroupId);
        //Decrease NumOfCP
        ExecuteSQL("UPDATE CPZone SET NumOfCP=NumOfCP-1 WHERE ZoneDesc='" + cpm.CPZone + "' AND GroupId=" + cpm.GroupId + " AND NumOfCP>0");
    }

    /**
     * Raises NumOfCP for every zone with this name, in whichever group.
     */
    public void UpdateCPZoneNumCP(String zoneSelected){
        ExecuteSQL("UPDATE CPZone SET NumOfCP=NumOfCP+1 WHERE ZoneDesc='" + zoneSelected + "'");
    }

    /**
     * Sets TargetCP for every zone with this name.
     */
    public void UpdateCPZoneTargetCP(CPZone czone){
        ExecuteSQL("UPDATE CPZone SET TargetCP=" + czone.TargetCP + " WHERE ZoneDesc='" + czone.ZoneDesc + "'");
    }

    /**
     * Adds a guest only once per UID. The lookup runs before Clean, and an existing UID returns
     * without writing. The row goes to both Guest and GuestTemp, and then DataManager attaches it
     * to person w.
     */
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
                EscapeSqlLiteral(g.GuestName) + "','" +  EscapeSqlLiteral(g.GuestPurpose) + "','" + g.UID + "','" +
                EscapeSqlLiteral(g.GuestPersonalId) + "','" +  g.GuestNumber + "','" + g.GuestPhoto + "','" +
                g.GuestPhotoLocal + "','" + g.GuestCreator + "','" + g.IsOutgoing + "','" + g.Json + "')");

        //Insert into GuestTemp.
        ExecuteSQL("INSERT INTO GuestTemp (GuestStatus,GuestToWargaId,GuestGroupId,GuestDT,GuestName,GuestPurpose," +
                "UID,GuestPersonalId,GuestNumber,GuestPhoto,GuestPhotoLocal,GuestCreator,IsOutgoing,Json) " +
                "VALUES ('"+ g.GuestStatus + "','" + g.GuestToWargaId + "','" + g.GuestGroupId + "','" + g.GuestDT + "','" +
                EscapeSqlLiteral(g.GuestName) + "','" +  EscapeSqlLiteral(g.GuestPurpose) + "','" + g.UID + "','" +
                EscapeSqlLiteral(g.GuestPersonalId) + "','" +  g.GuestNumber + "','" + g.GuestPhoto + "','" +
                g.GuestPhotoLocal + "','" + g.GuestCreator + "','" + g.IsOutgoing + "','" + g.Json + "')");
        DataManager.WargaAddGuest(w, g);
    }

    /**
     * Returns the guest as read before the update, so the returned object still holds the old
     * photo fields. NetStatus becomes STATUS_NOTDELIVERED, and DataManager refills the people
     * list.
     */
    public Guest UpdateGuestPhoto(String uid, String localPath, String url){
        Guest g = GetGuestByUID(uid);
        ExecuteSQL("UPDATE Guest SET GuestPhoto='" + url + "',GuestPhotoLocal='" + localPath + "', NetStatus='" + MessageDetails.STATUS_NOTDELIVERED + "' WHERE UID='" + uid + "'");
        DataManager.WargaRefill();
        return g;
    }


    /**
     * Turns a 'yyyy-MM-dd HH:mm:ss' time into relative text. Examples: 30 s gives just now, 75 s a
     * minute ago, 12 minutes 12 minutes ago, 70 minutes an hour ago, 5 hours 5 hours ago, 30 hours
     * yesterday, and 80 hours 3 days ago. A future time or text that cannot be parsed gives null.
     */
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
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " hours ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "yesterday";
        } else {
            return diff / DAY_MILLIS + " days ago";
        }
    }

    /**
     * Deletes guests who arrived more than day days ago, counting from the current time of day.
     * Setting DATE to days-day relies on the lenient Calendar: on the 3rd with day 5 it rolls back
     * into the previous month, exactly five days earlier. Only Guest is cleaned, not GuestTemp.
     */
    public void CleanGuest(int day){
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        int days = cal.get(Calendar.DATE);
        cal.set(Calendar.DATE, days-day);
        String currentDateTimeString = dateFormat.format(cal.getTime());
        ExecuteSQL("DELETE FROM Guest WHERE GuestDT < '" + currentDateTimeString + "'");
    }

    /**
     * Deletes chat messages, feed posts, guests and scans dated three calendar months ago or
     * earlier, including the boundary second. GuestTemp, Snippet and the other tables are kept.
     */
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

    /**
     * At most 15 trackers, in no particular order.
     */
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
        // Inserts when the email has no tracker yet. Otherwise only the date and coordinates are
        // updated, so Name and Color keep their first values.
        if (IsTrackerExist(tar.Email) == false){
            ExecuteSQL("INSERT INTO Tracker (Latitude,Longitude,Name,Color,TrackDate,Email) VALUES ('" + tar.Latitude + "','" + tar.Longitude + "','" + tar.Name + "','" + tar.Color +
                    "','" + tar.TrackDate + "','" + tar.Email + "')");
        }
        else {
            ExecuteSQL("UPDATE Tracker SET TrackDate='" + tar.TrackDate + "',Latitude='" + tar.Latitude + "',Longitude='" + tar.Longitude + "' WHERE Email='" +
                    tar.Email + "'");
        }

    }

    /**
     * Removes one person's tracker.
     */
    public void RemoveTrackerByEmail(String email){
        ExecuteSQL("DELETE FROM Tracker WHERE Email='" + email + "'");
    }
    //PUrpose: Remove/Delete all tracker.
    public void RemoveTracker(){
        ExecuteSQL("DELETE FROM Tracker");
    }

    /**
     * Overwrites all twelve month columns at once, so the object must carry every month's current
     * value, not only the one that changed.
     */
    public void UpdateIuranStatusPaid(IuranStatus ios){
        ExecuteSQL("UPDATE IuranStatus" +
                " SET Jan=" + ios.Jan + ",Feb=" + ios.Feb + ",Mar=" + ios.Mar + ",Apr=" + ios.Apr + ",May=" + ios.May + ",Jun=" + ios.Jun +
                ",Jul=" + ios.Jul + ",Aug=" + ios.Aug + ",Sep=" + ios.Sep + ",Oct=" + ios.Oct + ",Nov=" + ios.Nov + ",Dece=" + ios.Dece +
                " WHERE WargaId=" + ios.WargaId + " AND GroupId=" + ios.GroupId + " AND Year=" + ios.Year);
    }

    /**
     * Compares every status with its seen row. A person without a seen row gets one with Seen NO,
     * and a changed StatusDate resets the row to NO. Changes for people other than the local user
     * are counted. When there are any, the launcher badge is set to unread snippets plus unread
     * feed plus that count, and the main screen is asked to redraw. Example: snippets summing to
     * 5, 1 unread feed item and 2 changed statuses give a badge of 8.
     */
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

                // WargaId comes back as a string and has to parse as a long.
                if (myId != Long.parseLong(ws.WargaId)){
                    newmsg++;
                }
                logger.info("SyncWargaStatusSeen.UPDATE.WID=" + ws.WargaId);
                continue;
            }

            // Dates are compared as strings, so any difference in the text, even in format alone,
            // counts as a new status.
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


    /**
     * Marks the person's current status as seen.
     */
    public void MarkSeenWargaStatus(String wargaId){
        ExecuteSQL("UPDATE WargaStatusSeen SET Seen='YES' WHERE WargaId=" + wargaId);
    }

    /**
     * Finds the status person's seen row by WargaId string equality. Returns null when there is
     * none or the list is null or empty.
     */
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

    /**
     * Updates the status row and resets its seen row to NO. Only rows that already exist change,
     * so a person without rows gets none from this method.
     */
    public void UpdateMyStatus(WargaStatus w){
        ExecuteSQL("UPDATE WargaStatus SET StatusDate='" + w.StatusDate + "',StatusText='" + EscapeSqlLiteral(w.StatusText) + "',StatusImage='" + w.StatusImage + "' WHERE WargaId=" + w.WargaId);
        ExecuteSQL("UPDATE WargaStatusSeen SET StatusDate='" + w.StatusDate + "',Seen='NO' WHERE WargaId=" + w.WargaId);
    }

    /**
     * Wraps the request code in the BroadcastData and sends it to receivers of
     * BCASTACTION_WARGAKITA. sendBroadcast returns at once, and receivers handle it later.
     */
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
