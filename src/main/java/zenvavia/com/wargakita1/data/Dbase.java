package zenvavia.com.wargakita1.data;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Owns the local SQLite schema. Creation order in onCreate matters only where one statement refers
 * to another table; no foreign keys are declared, so the tables are otherwise independent.
 */
public class Dbase extends SQLiteOpenHelper {

    /**
     * Stored in the database file by SQLiteOpenHelper. Opening a file with a lower stored version
     * takes the upgrade path instead of onCreate. Opening one with a higher stored version takes
     * the downgrade path. The value must stay at least 1.
     */
    private static int DB_VER = 137;

    /**
     * The id columns declared as int(11) PRIMARY KEY are not rowid aliases, because SQLite gives
     * that treatment only to a column typed exactly INTEGER. Ids are therefore never assigned here
     * and must come from the inserted values. If one is left out, SQLite stores NULL in the key
     * column, and several such rows can coexist. varchar(n) lengths are not enforced; a longer
     * string is stored whole.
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
     * Rows are keyed by WStatusId and tied to a member only through WargaId. Nothing in the schema
     * removes them when that member's Warga row is deleted.
     */
    String strsqlCreateWargaStatus = "CREATE TABLE IF NOT EXISTS `WargaStatus` (" +
            "  `WStatusId` int(11)," +
            "  `WargaId` int(11) NOT NULL," +
            "  `StatusText` varchar(1024) NOT NULL DEFAULT 'EMPTY'," +
            "  `StatusImage` varchar(256) DEFAULT 'EMPTY'," +
            "  `StatusDate` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  PRIMARY KEY (`WStatusId`))";

    String strsqlCreateWargaStatusSeen = "CREATE TABLE IF NOT EXISTS `WargaStatusSeen` (" +
            "  `WSeenId` int(11)," +
            "  `WargaId` int(11) NOT NULL," +
            "  `Seen` varchar(5) NOT NULL DEFAULT 'NO'," +
            "  `StatusDate` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  PRIMARY KEY (`WSeenId`))";

    /**
     * Indexes the Guest table, so it can only run once that table exists.
     */
    String strIndex_idx_GuestToWargaId =  "CREATE INDEX IF NOT EXISTS idx_GuestToWargaId ON 'Guest' (GuestToWargaId)";

    /**
     * Column-for-column copy of Warga, so rows can move between the two tables with the same
     * column list. Any column added to Warga has to be added here as well to keep that true.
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

    String strsqlCreateLinkWarga = "CREATE TABLE IF NOT EXISTS `LinkWarga` (" +
            "  `ID` int(11)," +
            "  `WargaId` int(11)," +
            "  `LinkedWargaId` int(11)," +
            "  `IsApproved` varchar(5) NOT NULL DEFAULT 'NO'," +
            "  PRIMARY KEY (`ID`))";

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
     * Same shape as TGroup except that it has no EnableFeaSecurity column. Copying rows between
     * the two tables needs an explicit column list; a column-for-column copy of all TGroup columns
     * has one value too many.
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

    String strsqlCreateSOSGroupLink = "CREATE TABLE IF NOT EXISTS `SOSGroupLink` (" +
            "  `EGroupLinkId` int(11)," +
            "  `EGroupId` int(11)," +
            "  `ELinkedGroupId` int(11)," +
            "  `Status` varchar(16)," +
            "  `GroupName` varchar(64)," +
            "  PRIMARY KEY (`EGroupLinkId`))";

    String strsqlCreateRssSource = "CREATE TABLE IF NOT EXISTS `RssSource` (" +
            "  `RssAddrId` int(11)," +
            "  `RssAddress` varchar(256) NOT NULL DEFAULT 'EMPTY'," +
            "  `RssProvider` varchar(256) ," +
            "  `RssLang` varchar(10) ," +
            "  PRIMARY KEY (`RssAddrId`))";

    String strsqlCreateKas = "CREATE TABLE IF NOT EXISTS `Kas` (" +
            "  `KasId` int(11)," +
            "  `KasWargaId` int(11)," +
            "  `KasGroupId` int(11)," +
            "  `KasName` varchar(64) NOT NULL DEFAULT 'Cash Account'," +
            "  `KasDT` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  `KasAsOfDT` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "  `Balance` int(11)," +
            "  PRIMARY KEY (`KasId`))";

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
     * FeedId is an INTEGER PRIMARY KEY AUTOINCREMENT, so ids are assigned locally and never reused
     * after a delete. UID is NOT NULL UNIQUE: inserting a second row with the same UID fails with
     * a constraint error unless the insert names a conflict strategy. The same UID rule applies to
     * ChatMsg, FileUploader, Guest, GuestTemp and TCheckPoint.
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
     * GroupId and Email are each NOT NULL UNIQUE, so the table holds at most one row per GroupId
     * and at most one row per Email. A new message for an existing group or email must update or
     * replace that row rather than add one. GroupId is text here, while other tables declare it as
     * int(11).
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
     * Email is NOT NULL UNIQUE, so each email keeps a single row holding its latest position.
     * Latitude and Longitude are stored as text.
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
     * Timestamp columns declared with DEFAULT CURRENT_TIMESTAMP receive UTC text in the form
     * "YYYY-MM-DD HH:MM:SS" when the insert omits them. For example, a message written at 14:05:09
     * in UTC+7 stores "... 07:05:09".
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
     * GuestToWargaId and GuestGroupId are NOT NULL with no default, so every insert must supply
     * both. GuestId is assigned locally by AUTOINCREMENT.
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

    String strsqlCreateWSDData = "CREATE TABLE IF NOT EXISTS `WSDData` (" +
            "  `WSDId` int(11)," +
            "  `WSDEmail` varchar(64)," +
            "  `WSDName` varchar(64)," +
            "  `WSDOwnerEmail` varchar(64)," +
            "  `WSDOwnerName` varchar(64)," +
            "  `WSDSendToGroupIds` varchar(64)," +
            "  PRIMARY KEY (`WSDId`))";

    /**
     * Unlike most tables here, CPZone, TCheckPoint, CPMaster and TRuntime have no IF NOT EXISTS.
     * Running one of these statements against a database that already holds the table throws, so
     * they can only run once per table unless it is dropped first.
     */
    String strsqlCPZone = "CREATE TABLE `CPZone` (\n" +
            "  `CPZoneId` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  `GroupId` int(11) DEFAULT 0,\n" +
            "  `NumOfCP` int(11) DEFAULT 0,\n" +
            "  `TargetCP` int(11),\n" +
            "  `ZoneDesc` varchar(64) NOT NULL)";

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

    String strsqlCPMaster =  "CREATE TABLE `CPMaster` (\n" +
            "  `CPId` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  `CPName` varchar(64),\n" +
            "  `CPZone` varchar(64),\n" +
            "  `GroupId` int(11) DEFAULT 0)";

    /**
     * Class defaults to 'msglog' when an insert leaves it out. Message is NOT NULL with no
     * default, so every insert must supply it.
     */
    String strsqlRuntime = "CREATE TABLE `TRuntime` (\n" +
            "  `RuntimeId` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  `Class` varchar(256) DEFAULT 'msglog',\n" +
            "  `RunDate` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
            "  `Message` varchar(1024) NOT NULL)";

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

    String strsqlCreateMGuestPurpose = "CREATE TABLE IF NOT EXISTS `MGuestPurpose` (" +
            "  `MguestPurposeId` int(11)," +
            "  `GroupId` int(11)," +
            "  `PurposeEntry` varchar(128)," +
            "  PRIMARY KEY (`MguestPurposeId`))";

    List<Warga> lw = new ArrayList<>();

    Context ctx;
    private Logger logger = null;
    /**
     * Millisecond units kept as int. The largest, DAY_MILLIS, is 24*60*60*1000 = 86,400,000, well
     * below Integer.MAX_VALUE (2,147,483,647). Multiplying it by 25 or more days overflows int
     * unless it is widened to long first.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60*1000;
    private static final int HOUR_MILLIS = 60*60*1000;
    private static final int DAY_MILLIS = 24*60*60*1000;
    private static int MAX_PASSIVE_USERS = 10;

    /**
     * The file is not opened here; onCreate runs on the first getWritableDatabase or
     * getReadableDatabase call. All instances share the one file name, so they see the same
     * tables.
     */
    public Dbase(Context context) {
        super(context, "nwargakita_dbo.db", null, DB_VER);
        if (logger == null) {
            logger = ALogger.getLogger(Dbase.class);
        }
        ctx = context;

    }

    /**
     * Runs only when the database file has no stored version yet, i.e. on a fresh install or after
     * the app data is cleared. Existing databases at an older DB_VER never pass through here, so a
     * table added only to this method will not exist on those devices. SQLiteOpenHelper wraps this
     * call in a transaction: if any statement throws, every table created so far is rolled back
     * and the version stays unset, so the next open runs the whole method again.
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


        // Must stay after the Guest table is created; placed earlier, CREATE INDEX fails because
        // Guest does not exist yet, and the whole creation rolls back.
        db.execSQL(strIndex_idx_GuestToWargaId);
        logger.info("INDEX : dx_GuestToWargaId Created.");

    }

}
