// Part of the stand-in for the app's backend (see StandInServer): the web service behind
// https://server.example/nwargakita/wsfunc/<code>.php, its uploaded files and report pages.
// Written from the client's calls (cloud/Http.java, cloud/MsgProc.java, NetService's Svc*
// methods): every ws_ code the client sends is answered from the data kept here.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WebService {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String DELIVERED = "STATUS_DELIVERED";
    static final String MODEL = "class zenvavia.com.wargakita1.model.";
    static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dece"};
    static final String MONTH_COLS = "Jan=0,Feb=0,Mar=0,Apr=0,May=0,Jun=0,Jul=0,Aug=0,Sep=0,Oct=0,Nov=0,Dece=0";

    // Tables, with the client's column names (data/Dbase.java) and its defaults.
    final Table warga = new Table("WarId", "WarId,Name,Photo=EMPTY,Email=EMPTY,FCMID=EMPTY,Password,Status=INIT,"
            + "Address,Nickname,Vehicle,Phone,IceIdentity,Description,Level=USER,LastSeen,NFCID,SignupStatus=INIT,"
            + "AppVer=1,Unread=0,IsRatingEnabled=NO,RatingValue=1,ListFamilyId");
    final Table wargaStatus = new Table("WStatusId", "WStatusId,WargaId,StatusText=EMPTY,StatusImage=EMPTY,StatusDate");
    final Table linkWarga = new Table("ID", "ID,WargaId,LinkedWargaId,IsApproved=NO");
    final Table group = new Table("GroupId", "GroupId,PICEmail,PICName,Creator,CreateDate,GroupName,GroupAddress,"
            + "GroupPhoto,GroupType=BUSINESS,GroupPhone,GroupIceIdentity,GroupDescription,GroupJoinMode=RESTRICTED,"
            + "Unread=0,SecureLevel=0.00,EnableFeaSecurity=YES,IsFeedOnly=0");
    final Table linkGroup = new Table("ID", "ID,WargaId,GroupId,Position=MEMBER,IsAdmin=NO,IsCanAddGuest=NO,"
            + "IsCanPatrol=NO,PrivacySetting=PUBLIC");
    final Table sosLink = new Table("EGroupLinkId", "EGroupLinkId,EGroupId,ELinkedGroupId,Status,GroupName");
    final Table rss = new Table("RssAddrId", "RssAddrId,RssAddress,RssProvider,RssLang");
    final Table kas = new Table("KasId", "KasId,KasWargaId,KasGroupId,KasName=Cash Account,KasDT,KasAsOfDT,Balance=0");
    final Table kasTrx = new Table("KasTrxId", "KasTrxId,KasTrxDesc,KasTrxDebit=0,KasTrxCredit=0,KasTrxDT,"
            + "KasTrxKasId,Balance,KasPhoto");
    final Table feed = new Table(null, "UID,FeedTitle,FeedText,CreateDate,FeedFileType=image,FeedPhoto,FeedType,"
            + "FeedGroupId,FeedGroupName,Json,IsOutgoing=NO,FeedStatus=" + DELIVERED + ",GroupPhoto=noimage.jpg,FeedReserved");
    final Table guest = new Table(null, "UID,GuestName,GuestPurpose,GuestPersonalId,GuestNumber,NetStatus=" + DELIVERED
            + ",GuestDT,GuestGroupId,GuestToWargaId,GuestStatus,AckDT,CheckOutDT,GuestCreator,GuestPhoto,Json,IsOutgoing=NO");
    final Table wio = new Table("WIOId", "WIOId,WIOWargaId,WIOName,WIODT,WIOGuardId,WIOGuardName,WIOGroupId,WIOIsOut,"
            + "ChatMsg,PrimaryGroupId");
    final Table wsd = new Table("WSDId", "WSDId,WSDEmail,WSDName,WSDOwnerEmail,WSDOwnerName,WSDSendToGroupIds");
    final Table zone = new Table(null, "GroupId,NumOfCP=0,TargetCP=0,ZoneDesc");
    final Table checkPoint = new Table(null, "ChkPointName,ChkPointDesc,LastCheck,LastCheckUserName,GroupName,UID,"
            + "NetStatus=" + DELIVERED + ",IsOutgoing=NO,GroupId");
    final Table cpMaster = new Table(null, "CPName,CPZone,GroupId");
    final Table iuranSet = new Table("IuranSetId", "IuranSetId,Year," + MONTH_COLS + ",Name,GroupId,KasId,"
            + "KolektorWargaId,PICWargaId");
    final Table iuranStatus = new Table("IuranId", "IuranId,WargaId,Year," + MONTH_COLS + ",GroupId,KasId,"
            + "KolektorWargaId,PICWargaId,SetId,IsActive=YES");

    static final String[] LOGIN_COLS = ("WarId,Name,Photo,Email,FCMID,Password,Address,Nickname,Phone,IceIdentity,"
            + "Description,Vehicle,NFCID,SignupStatus,Level,AppVer,RatingValue,IsRatingEnabled,ListFamilyId").split(",");
    final String[] groupTempCols;

    final Map<String, String> sessions = new HashMap<>();         // SessionID -> WarId
    final Map<String, byte[]> files = new HashMap<>();            // FileName -> bytes
    final Map<String, String> mimes = new HashMap<>();
    final Map<String, Long> lastNotice = new HashMap<>();

    // per request, under the lock
    private Map<String, String> q;
    private Map<String, String> rd;
    private List<Map<String, String>> rows;
    private Map<String, String> me;

    WebService() {
        List<String> l = new ArrayList<>();
        for (String c : group.cols) if (!c.equals("EnableFeaSecurity")) l.add(c);
        groupTempCols = l.toArray(new String[0]);
        // The news the app reads aloud: this stand-in's own feed of the groups' posts (rssFeed).
        rss.insert("RssAddress", "http://media.example/nwargakita/rss/news.xml", "RssProvider", "WargaKita", "RssLang", "in");
    }

    synchronized String handle(String code, String body) {
        q = new HashMap<>();
        try {
            JsonElement e = JsonParser.parseString(body);
            JsonObject o = e.isJsonArray() ? e.getAsJsonArray().get(0).getAsJsonObject() : e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> en : o.entrySet()) q.put(en.getKey(), str(en.getValue()));
        } catch (RuntimeException ex) {
            // a body that is no JSON leaves every field empty
        }
        rd = new LinkedHashMap<>();
        Table.set(rd, "ReqId", f("ReqId"), "ReqCode", code, "RespCode", "OK", "ErrorCode", "", "ErrorMsg", "",
                "SessionID", "", "Data1", "", "NewInsertId", "");
        rows = null;
        me = null;
        if (!code.equals("ws_loginuser_v35") && !code.equals("ws_register") && !code.equals("ws_forgotpass")) {
            String wid = sessions.get(f("Crypto"));
            me = wid == null ? null : warga.one("WarId", wid);
            if (me == null) {
                err("SESSION_ERROR");
                return reply();
            }
            me.put("LastSeen", now(0));
        }
        if (!account(code) && !members(code) && !groups(code) && !chat(code) && !guests(code)
                && !checkpoints(code) && !cash(code) && !sos(code)) {
            err("UNKNOWN_REQUEST");
        }
        return reply();
    }

    private String reply() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("response_data", Collections.singletonList(rd));
        if (rows != null) r.put("response_record", rows);
        return GSON.toJson(r);
    }

    // ---------------------------------------------------------------- account
    private boolean account(String code) {
        switch (code) {
            case "ws_loginuser_v35": {
                Map<String, String> w = warga.one("Email", f("Email"));
                if (w == null) {
                    err("EMAIL_NOT_EXIST");
                } else if (w.get("Password").isEmpty() || !w.get("Password").equals(f("Password"))) {
                    err("INVALID_PASSWORD");
                } else {
                    sessions.values().remove(w.get("WarId"));   // one live session per member
                    String sid = UUID.randomUUID().toString().replace("-", "");
                    sessions.put(sid, w.get("WarId"));
                    w.put("LastSeen", now(0));
                    Table.set(rd, "SessionID", sid, "Data1", w.get("WarId"));
                    rows = Table.out(Collections.singletonList(w), LOGIN_COLS);
                }
                return true;
            }
            case "ws_register":
            case "ws_registerwsd": {
                // An account made for someone else (ws_registerandjoin) has no password until its owner signs up.
                Map<String, String> w = warga.one("Email", f("Email"));
                if (w != null && !w.get("Password").isEmpty()) {
                    err("EMAIL_EXIST");
                    return true;
                }
                if (w == null) w = warga.insert("Email", f("Email"), "LastSeen", now(0));
                Table.set(w, "Name", f("Name"), "Password", f("Password"), "Level", f("Level").isEmpty() ? "USER" : f("Level"));
                if (w.get("Level").equals("WSD")) {
                    wsd.insert("WSDEmail", f("Email"), "WSDName", f("Name"), "WSDOwnerEmail", f("WSDOwnerEmail"),
                            "WSDOwnerName", f("WSDOwnerName"));
                }
                rd.put("NewInsertId", w.get("WarId"));
                return true;
            }
            case "ws_forgotpass":
                if (warga.one("Email", f("Email")) == null) err("EMAIL_NOT_EXIST");
                return true;
            case "ws_checksession":
                rd.put("Data1", me.get("WarId"));
                return true;
            case "ws_updateprofile_v35": {
                Map<String, String> w;
                if (f("WargaId").equals("YES")) {
                    Map<String, String> n = toRow(f("Warga"), warga.cols);
                    w = warga.insert("Name", n.get("Name"), "Email", n.get("Email"), "LastSeen", now(0));
                    rd.put("NewInsertId", w.get("WarId"));
                } else {
                    w = warga.one("WarId", f("WargaId"));
                }
                if (w == null) {
                    err("NO_DATA");
                    return true;
                }
                if (f("IsRating").equals("YES")) {
                    w.put("RatingValue", f("RatingValue"));
                } else {
                    Table.set(w, "Photo", f("Photo"), "Nickname", f("Nickname"), "Phone", f("Phone"), "Address", f("Address"),
                            "Vehicle", f("Vehicle"), "IceIdentity", f("IceIdentity"), "Description", f("Desc"),
                            "NFCID", f("NFCID"), "RatingValue", f("RatingValue"), "ListFamilyId", f("ListFamilyId"));
                    if (w == me && !f("Password").isEmpty()) w.put("Password", f("Password"));
                }
                push(contacts(w), w, "message", "M_WARGA_UPDATE", "title", w.get("Name"), "body", w.get("WarId"),
                        "classname", MODEL + "Warga", "classjson", wargaJson(w));
                return true;
            }
            case "ws_updatefcmtoken": {
                String token = f("FcmDevId");
                me.put("FCMID", token);
                rows = Table.out(Collections.singletonList(me), "WarId", "FCMID");
                push(contacts(me), me, "message", "M_FCMID_UPDATE", "title", token, "body", me.get("WarId"),
                        "classname", MODEL + "Warga", "classjson", wargaJson(me));
                return true;
            }
            case "ws_getdeviceimei":
                me.put("DeviceIMEI", f("DeviceIMEI"));
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- members
    private boolean members(String code) {
        switch (code) {
            case "ws_getlistwarga_v35": {
                Collection<Map<String, String>> l = contacts(me);
                Map<String, String> extra = f("WSDOwnerEmail").equals("EMPTY") ? null : warga.one("Email", f("WSDOwnerEmail"));
                if (extra != null && !l.contains(extra)) l.add(extra);
                list(noPasswords(warga.out(l)));
                return true;
            }
            case "ws_getlistwarga_search": {
                String k = f("Where").toLowerCase(Locale.ROOT);
                List<Map<String, String>> l = new ArrayList<>();
                for (Map<String, String> w : warga.rows) {
                    if (w.get("Name").toLowerCase(Locale.ROOT).contains(k) || w.get("Email").toLowerCase(Locale.ROOT).contains(k)) l.add(w);
                }
                list(noPasswords(warga.out(l)));
                return true;
            }
            case "ws_getlistonline":
                list(Table.out(contacts(me), "WarId", "LastSeen"));
                return true;
            case "ws_getlistwargastatus": {
                List<Map<String, String>> l = new ArrayList<>();
                for (Map<String, String> w : contacts(me)) l.addAll(wargaStatus.find("WargaId", w.get("WarId")));
                list(wargaStatus.out(l));
                return true;
            }
            case "ws_updatewargastatus":
                wargaStatus.insert("WargaId", f("WargaId").isEmpty() ? me.get("WarId") : f("WargaId"), "StatusText", f("StatusText"),
                        "StatusImage", f("StatusImage"), "StatusDate", f("StatusDate").isEmpty() ? now(0) : f("StatusDate"));
                return true;
            case "ws_linkwarga":
                unlink(me.get("WarId"), f("LinkedWargaId"));
                linkWarga.insert("WargaId", me.get("WarId"), "LinkedWargaId", f("LinkedWargaId"), "IsApproved", f("IsApproved"));
                rd.put("Data1", f("UID"));   // the invitation the link answers
                return true;
            case "ws_removelinkwarga":
                unlink(me.get("WarId"), f("WargaId"));
                return true;
            case "ws_addpassiveusers": {
                if (warga.one("Email", f("Email")) != null) {
                    err("EMAIL_EXIST");
                    return true;
                }
                // As the client does: a passive member's FCMID holds the e-mail of the member who keeps it.
                Map<String, String> w = warga.insert("Name", f("Name"), "Email", f("Email"), "FCMID", f("MasterEmail"), "LastSeen", now(0));
                linkGroup.insert("WargaId", w.get("WarId"), "GroupId", f("GroupId"), "Position", "MEMBER_PSV");
                rd.put("NewInsertId", w.get("WarId"));
                return true;
            }
            case "ws_registerandjoin": {
                Map<String, String> w = warga.one("Email", f("Email"));
                if (w == null) w = warga.insert("Name", f("Name"), "Email", f("Email"), "LastSeen", now(0));
                join(w.get("WarId"), f("GroupId"), "MEMBER", "NO");
                rd.put("NewInsertId", w.get("WarId"));
                return true;
            }
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- groups
    private boolean groups(String code) {
        switch (code) {
            case "ws_getlistgroup":
                list(group.out(groupRows(groupsOf(me.get("WarId")))));
                return true;
            case "ws_getlistgroup_search": {
                // Where is SQL text ("WHERE GroupName LIKE '%x%'"): only the searched name is taken from it.
                Matcher m = Pattern.compile("'%(.*)%'").matcher(f("Where"));
                String k = (m.find() ? m.group(1).replace("''", "'") : f("Where")).toLowerCase(Locale.ROOT);
                List<Map<String, String>> l = new ArrayList<>();
                for (Map<String, String> g : group.rows) if (g.get("GroupName").toLowerCase(Locale.ROOT).contains(k)) l.add(g);
                list(Table.out(l, groupTempCols));
                return true;
            }
            case "ws_getlistgrouppassive":
                list(Table.out(groupRows(groupsOf(f("WargaId"))), groupTempCols));
                return true;
            case "ws_getlinkgroup": {
                List<Map<String, String>> l = new ArrayList<>();
                for (String g : groupsOf(me.get("WarId"))) l.addAll(linkGroup.find("GroupId", g));
                list(linkGroup.out(l));
                return true;
            }
            case "ws_addgroup": {
                Map<String, String> g = group.insert("PICEmail", f("PICEmail"), "PICName", f("PICName"), "Creator", me.get("Name"),
                        "CreateDate", now(0), "GroupName", f("GroupName"), "GroupAddress", f("Address"), "GroupPhoto", f("GroupPhoto"),
                        "GroupPhone", f("Phone"), "GroupIceIdentity", f("Ice"), "GroupDescription", f("Desc"));
                join(me.get("WarId"), g.get("GroupId"), "ADMIN", "YES");
                rd.put("NewInsertId", g.get("GroupId"));
                return true;
            }
            case "ws_updategroupinfo": {
                Map<String, String> g = group.one("GroupId", f("GroupId"));
                if (g == null) {
                    err("NO_DATA");
                    return true;
                }
                Table.set(g, "GroupPhoto", f("GroupPhoto"), "GroupName", f("GroupName"), "GroupAddress", f("Address"),
                        "GroupPhone", f("Phone"), "GroupIceIdentity", f("Ice"), "GroupDescription", f("Desc"));
                if (!f("EnableFeaSecurity").isEmpty()) g.put("EnableFeaSecurity", f("EnableFeaSecurity"));
                push(membersOf(g.get("GroupId")), me, "message", "M_GROUP_UPDATE", "title", g.get("GroupName"),
                        "body", g.get("GroupId"), "classname", MODEL + "TGroup", "classjson", groupJson(g));
                return true;
            }
            case "ws_joingroup":
                join(f("WargaId"), f("LinkGroupId"), "MEMBER", "NO");
                return true;
            case "ws_sendtogroup":
                join(f("WargaId"), f("GroupId"), f("Position").isEmpty() ? "MEMBER" : f("Position"), f("IsAdmin"));
                return true;
            case "ws_leavegroup_v35":
                linkGroup.rows.removeAll(linkGroup.find("WargaId", f("WargaId").equals("EMPTY") ? me.get("WarId") : f("WargaId"),
                        "GroupId", f("LinkGroupId")));
                return true;
            case "ws_removefromgroup_v35":
                linkGroup.rows.removeAll(linkGroup.find("WargaId", f("WargaId"), "GroupId", f("GroupId")));
                if (f("RemoveUser").equals("YES")) {
                    warga.rows.removeAll(warga.find("WarId", f("WargaId")));
                    linkGroup.rows.removeAll(linkGroup.find("WargaId", f("WargaId")));
                }
                Table.set(rd, "NewInsertId", f("GroupId"), "Data1", f("WargaId"));
                return true;
            case "ws_updatewpg": {
                Map<String, String> l = linkGroup.one("WargaId", f("WargaId"), "GroupId", f("GroupId"));
                if (l == null) {
                    err("NO_DATA");
                    return true;
                }
                Table.set(l, "Position", f("Position"), "IsAdmin", f("IsAdmin"), "IsCanAddGuest", f("IsCanAddGuest"),
                        "IsCanPatrol", f("IsCanPatrol"));
                rows = Table.out(Collections.singletonList(l), "WargaId", "GroupId", "Position", "IsAdmin", "IsCanAddGuest", "IsCanPatrol");
                return true;
            }
            case "ws_updatewpg_privacy": {
                Map<String, String> l = linkGroup.one("WargaId", f("WargaId"), "GroupId", f("GroupId"));
                if (l == null) err("NO_DATA");
                else l.put("PrivacySetting", f("PrivacySetting"));
                return true;
            }
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- chat, feeds, files
    private boolean chat(String code) {
        switch (code) {
            case "ws_fcmsendtogroup":
                push(membersOf(f("GroupId")), me, "message", f("Message"), "title", f("Title"), "body", f("Body"),
                        "classname", f("ClassName"), "classjson", f("FcmMessageDetails"));
                rd.put("Data1", f("UID"));
                return true;
            case "ws_getlistfeed": {
                List<Map<String, String>> l = new ArrayList<>();
                for (String g : groupsOf(me.get("WarId"))) l.addAll(feed.find("FeedGroupId", g));
                list(feed.out(l));
                return true;
            }
            case "ws_uploadfile_v35": {
                String name = f("FileName").replaceFirst("^/+", "");
                if (name.isEmpty() || name.contains("..")) {
                    err("INVALID_FILENAME");
                } else {
                    files.put(name, Base64.getMimeDecoder().decode(f("ImageData")));
                    mimes.put(name, f("Mime"));
                }
                rd.put("Data1", f("UID"));
                return true;
            }
            default:
                return false;
        }
    }

    // The client posts feeds to the push service (FcmManager); the stand-in keeps those it relays.
    synchronized void keepFeed(String json) {
        Map<String, String> f = toRow(json, feed.cols);
        if (f.get("UID").isEmpty() || feed.one("UID", f.get("UID")) != null) return;
        Map<String, String> r = feed.insert();
        for (String c : feed.cols) if (!f.get(c).isEmpty()) r.put(c, f.get(c));
        Table.set(r, "Json", json, "IsOutgoing", "NO", "FeedStatus", DELIVERED);
    }

    synchronized byte[] file(String name) {
        return files.get(name);
    }

    synchronized String mime(String name) {
        return mimes.get(name);
    }

    // ---------------------------------------------------------------- guests
    private boolean guests(String code) {
        switch (code) {
            case "ws_getlistguest": {
                List<Map<String, String>> l = new ArrayList<>();
                String since = now(-4 * 3600_000L);
                for (String g : groupsOf(me.get("WarId"))) {
                    List<Map<String, String>> gl = guest.find("GuestGroupId", g);
                    l.addAll(gl);
                    // Guest traffic of the last 4 hours, told to the group at most once in 4 hours.
                    int in = 0, out = 0;
                    for (Map<String, String> x : gl) {
                        if (x.get("GuestDT").compareTo(since) > 0) in++;
                        if (x.get("CheckOutDT").compareTo(since) > 0) out++;
                    }
                    if (in + out > 0 && due("guest" + g, 4 * 3600_000L)) {
                        push(membersOf(g), null, "message", "M_INFO_GUEST", "title", g, "body", "",
                                "classname", Integer.toString(out), "classjson", Integer.toString(in));
                    }
                }
                list(guest.out(l));
                return true;
            }
            case "ws_addguest_v35": {
                Map<String, String> g = guest.one("UID", f("GuestUID"));
                if (g == null) g = guest.insert("UID", f("GuestUID"));
                Table.set(g, "GuestName", f("GuestName"), "GuestPurpose", f("GuestPurpose"), "GuestPersonalId", f("GuestPersonalId"),
                        "GuestNumber", f("GuestNumber"), "GuestDT", f("GuestDT"), "GuestGroupId", f("GuestGroupId"),
                        "GuestToWargaId", f("GuestToWargaId"), "GuestStatus", f("GuestStatus"), "GuestCreator", f("GuestCreator"),
                        "GuestPhoto", f("GuestPhoto"), "Json", f("GuestData"));
                return true;
            }
            case "ws_ackguest":
            case "ws_checkoutguest": {
                Map<String, String> g = guest.one("UID", f("GuestUID"));
                if (g == null) {
                    err("NO_DATA");
                } else {
                    g.put("GuestStatus", f("GuestStatus"));
                    if (code.equals("ws_ackguest")) g.put("AckDT", f("AckDT"));
                    else g.put("CheckOutDT", f("CheckOutDT"));
                }
                return true;
            }
            case "ws_getlistmguestpurpose": {
                // The purposes a group's guests have given so far.
                Set<String> p = new LinkedHashSet<>();
                for (Map<String, String> g : guest.find("GuestGroupId", f("GroupId"))) if (!g.get("GuestPurpose").isEmpty()) p.add(g.get("GuestPurpose"));
                List<Map<String, String>> l = new ArrayList<>();
                int i = 1;
                for (String s : p) {
                    Map<String, String> r = new LinkedHashMap<>();
                    Table.set(r, "MguestPurposeId", Integer.toString(i++), "GroupId", f("GroupId"), "PurposeEntry", s);
                    l.add(r);
                }
                list(l);
                return true;
            }
            case "ws_addwargainout_v35": {
                wio.insert("WIOWargaId", f("WIOWargaId"), "WIOName", f("WIOName"), "WIODT", f("WIODT"), "WIOGuardId", f("WIOGuardID"),
                        "WIOGuardName", f("WIOGuardName"), "WIOGroupId", f("WIOGroupId"), "WIOIsOut", f("WIOIsOut"),
                        "ChatMsg", f("ChatMsg"), "PrimaryGroupId", f("PrimaryGroupId"));
                // The guard's line goes to the group and the resident's home group as a WIO report chat.
                Map<String, String> r = warga.one("WarId", f("WIOWargaId"));
                Map<String, String> g = group.one("GroupId", f("WIOGroupId"));
                if (r == null || g == null) return true;
                Map<String, String> m = new LinkedHashMap<>();
                Table.set(m, "UID", "WIO" + UUID.randomUUID().toString().substring(0, 8), "MsgDate", now(0), "MsgText", f("ChatMsg"),
                        "MsgStatus", DELIVERED, "FileStatus", DELIVERED, "IsOutgoing", "NO", "IsGroupMsg", "YES", "IsFile", "NO",
                        "IsLong", "NON", "GroupId", g.get("GroupId"), "Email", "WIO_REPORT", "Reloop", "NO", "sSql", "",
                        "PrevMsgText", "", "PrevMsgUID", "");
                JsonObject md = GSON.toJsonTree(m).getAsJsonObject();
                md.add("WFrom", JsonParser.parseString(wargaJson(me)));
                md.add("WTo", JsonParser.parseString(wargaJson(r)));
                md.add("XGroup", JsonParser.parseString(groupJson(g)));
                List<Map<String, String>> to = membersOf(g.get("GroupId"));
                to.addAll(membersOf(f("PrimaryGroupId")));
                push(to, me, "message", "FCM_MSG_CHATMSG", "title", "SCAN ACTION", "body", f("ChatMsg"),
                        "classname", MODEL + "MessageDetails", "classjson", GSON.toJson(md));
                return true;
            }
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- checkpoints
    private boolean checkpoints(String code) {
        switch (code) {
            case "ws_getlistcheckpoint": {
                List<Map<String, String>> l = new ArrayList<>();
                String since = now(-2 * 3600_000L);
                for (String g : groupsOf(me.get("WarId"))) {
                    l.addAll(checkPoint.find("GroupId", g));
                    // A zone with a target and no scan in the last 2 hours warns the group, at most once an hour.
                    for (Map<String, String> z : zone.find("GroupId", g)) {
                        boolean scanned = false;
                        for (Map<String, String> c : checkPoint.find("GroupId", g, "ChkPointDesc", z.get("ZoneDesc"))) {
                            scanned |= c.get("LastCheck").compareTo(since) > 0;
                        }
                        if (num(z.get("TargetCP")) > 0 && !scanned && due("cp" + g, 3600_000L)) {
                            push(membersOf(g), null, "message", "M_ALERT_CHECKPOINT", "title", g, "body", z.get("ZoneDesc"),
                                    "classname", "", "classjson", "");
                        }
                    }
                }
                list(checkPoint.out(l));
                return true;
            }
            case "ws_addcheckpoint":
                if (checkPoint.one("UID", f("UID")) == null) {
                    checkPoint.insert("ChkPointName", f("ChkPointName"), "ChkPointDesc", f("ChkPointDesc"), "LastCheck", now(0),
                            "LastCheckUserName", f("LastCheckUserName"), "GroupName", f("GroupName"), "UID", f("UID"), "GroupId", f("GroupId"));
                }
                return true;
            case "ws_getlistcpzone":
                list(zone.out(zone.find("GroupId", f("GroupId"))));
                return true;
            case "ws_modcpzone": {
                Map<String, String> z = zone.one("GroupId", f("GroupId"), "ZoneDesc", f("ZoneDesc"));
                String mode = f("Mode");
                if (mode.equals("ADD")) {
                    if (z != null) err("EXIST_DATA");
                    else zone.insert("GroupId", f("GroupId"), "ZoneDesc", f("ZoneDesc"), "TargetCP", f("TargetCP").isEmpty() ? "0" : f("TargetCP"));
                } else if (z == null) {
                    err("NO_DATA");
                } else if (mode.equals("DELETE")) {
                    zone.rows.remove(z);
                    cpMaster.rows.removeAll(cpMaster.find("GroupId", f("GroupId"), "CPZone", f("ZoneDesc")));
                } else if (mode.equals("UPDATE_TARGETCP")) {
                    z.put("TargetCP", f("TargetCP"));
                } else if (mode.equals("UPDATE_NUMCP")) {
                    cpMaster.insert("CPName", f("CPName"), "CPZone", f("ZoneDesc"), "GroupId", f("GroupId"));
                    z.put("NumOfCP", Long.toString(num(z.get("NumOfCP")) + 1));
                } else {
                    err("UNKNOWN_MODE");
                }
                rd.put("Data1", mode);
                return true;
            }
            case "ws_getlistcpmaster":
                list(cpMaster.out(cpMaster.find("GroupId", f("GroupId"))));
                return true;
            case "ws_deletecpmaster": {
                List<Map<String, String>> l = cpMaster.find("CPName", f("CPName"), "CPZone", f("CPZone"), "GroupId", f("GroupId"));
                Map<String, String> z = zone.one("GroupId", f("GroupId"), "ZoneDesc", f("CPZone"));
                if (l.isEmpty()) {
                    err("NO_DATA");
                } else {
                    cpMaster.rows.removeAll(l);
                    if (z != null && num(z.get("NumOfCP")) > 0) z.put("NumOfCP", Long.toString(num(z.get("NumOfCP")) - 1));
                }
                return true;
            }
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- cash account and dues
    private boolean cash(String code) {
        switch (code) {
            case "ws_addkas": {
                Map<String, String> k = kas.insert("KasWargaId", f("KasWargaId"), "KasGroupId", f("KasGroupId"), "KasName", f("KasName"),
                        "KasDT", now(0), "KasAsOfDT", now(0));
                rd.put("NewInsertId", k.get("KasId"));
                return true;
            }
            case "ws_getlistkas": {
                List<Map<String, String>> l = new ArrayList<>();
                for (String g : groupsOf(me.get("WarId"))) l.addAll(kas.find("KasGroupId", g));
                list(kas.out(l));
                return true;
            }
            case "ws_addkastrx":
                if (!addKasTrx(f("IsCredit").equals("YES"))) err("NO_DATA");
                return true;
            case "ws_getallkastrx":
            case "ws_getlastkastrx": {
                List<Map<String, String>> l = kasTrx.find("KasTrxKasId", f("KasTrxKasId"));
                if (code.equals("ws_getlastkastrx") && l.size() > 10) l = l.subList(l.size() - 10, l.size());
                list(kasTrx.out(l));
                return true;
            }
            case "ws_getlistiuranset":
                list(iuranSet.out(iuranSet.find("GroupId", f("GroupId"))));
                return true;
            case "ws_addiuranset":
                if (f("Mode").equals("DELETE")) {
                    iuranSet.rows.removeAll(iuranSet.find("IuranSetId", f("SetId")));
                    iuranStatus.rows.removeAll(iuranStatus.find("SetId", f("SetId")));
                } else {
                    Map<String, String> s = iuranSet.insert();
                    setFields(s, "Year", "Name", "GroupId", "KasId", "KolektorWargaId", "PICWargaId");
                    setMonths(s, null, "");
                    rd.put("NewInsertId", s.get("IuranSetId"));
                }
                return true;
            case "ws_editiuranset": {
                Map<String, String> s = iuranSet.one("IuranSetId", f("SetId"));
                if (s == null) {
                    err("NO_DATA");
                    return true;
                }
                setFields(s, "Year", "Name", "KolektorWargaId");
                setMonths(s, null, "");
                // SqlSyntax is SQL text and is not run: it only names the months whose dues change
                // for the set's members; the amounts come from the set's fields, as dues (negative).
                String set = f("SqlSyntax").replaceAll("(?i)^.*?\\bSET\\b|\\bWHERE\\b.*$", "");
                for (Map<String, String> st : iuranStatus.find("SetId", f("SetId"))) {
                    for (String m : MONTHS) {
                        if (Pattern.compile("\\b" + m + "\\s*=").matcher(set).find()) st.put(m, Long.toString(-Math.abs(num(s.get(m)))));
                    }
                    st.put("KolektorWargaId", f("KolektorWargaId"));
                }
                return true;
            }
            case "ws_assigniuranstatus":
                for (String wid : f("WargaIdList").split(";")) {
                    if (wid.trim().isEmpty()) continue;
                    List<Map<String, String>> have = iuranStatus.find("SetId", f("IuranSetId"), "WargaId", wid.trim());
                    if (f("Mode").equals("UNASSIGN")) {
                        iuranStatus.rows.removeAll(have);
                    } else if (have.isEmpty()) {
                        Map<String, String> st = iuranStatus.insert("WargaId", wid.trim(), "SetId", f("IuranSetId"));
                        setFields(st, "Year", "GroupId", "KasId", "KolektorWargaId", "PICWargaId");
                        setMonths(st, null, "0");
                    }
                }
                return true;
            case "ws_getlistkolektejob": {
                String month = f("Month");
                List<Map<String, String>> l = new ArrayList<>();
                for (Map<String, String> st : iuranStatus.find("KolektorWargaId", me.get("WarId"), "GroupId", f("GroupId"), "KasId", f("KasId"))) {
                    // Members owing the month's dues; a month name the table has not (device locale) lists them all.
                    if (!st.containsKey(month) || num(st.get(month)) < 0) l.add(st);
                }
                list(iuranStatus.out(l));
                return true;
            }
            case "ws_addpaymentiuran": {
                Map<String, String> st = iuranStatus.one("WargaId", f("WargaId"), "GroupId", f("GroupId"), "KasId", f("KasTrxKasId"),
                        "Year", f("PaymentYear"));
                if (st == null || kas.one("KasId", f("KasTrxKasId")) == null) {
                    err("NO_DATA");
                    return true;
                }
                setMonths(st, st, "");
                addKasTrx(f("IsCredit").equals("YES"));
                return true;
            }
            case "ws_getstatusiuran": {
                List<Map<String, String>> l = iuranStatus.find("WargaId", f("WargaId").isEmpty() ? me.get("WarId") : f("WargaId"));
                if (!f("GroupId").isEmpty()) l.retainAll(iuranStatus.find("GroupId", f("GroupId")));
                list(iuranStatus.out(l));
                return true;
            }
            case "ws_getwsddata": {
                List<Map<String, String>> l = wsd.find("WSDEmail", f("WSDEmail"));
                if (l.isEmpty()) l = wsd.find("WSDOwnerEmail", f("WSDEmail"));
                list(wsd.out(l));
                return true;
            }
            default:
                return false;
        }
    }

    // A debit puts money into the account and a credit takes it out: dues payments come as debits
    // (ActivityKolektor posts them with IsCredit false).
    private boolean addKasTrx(boolean credit) {
        Map<String, String> k = kas.one("KasId", f("KasTrxKasId"));
        if (k == null) return false;
        long v = Math.abs(num(f("KasTrxValue")));
        long bal = num(k.get("Balance")) + (credit ? -v : v);
        // A DATETIME column: the client's "EMPTY" (no date picked) is now, a date alone is its midnight.
        String dt = f("KasTrxDT").isEmpty() || f("KasTrxDT").equals("EMPTY") ? now(0)
                : f("KasTrxDT").length() == 10 ? f("KasTrxDT") + " 00:00:00" : f("KasTrxDT");
        kasTrx.insert("KasTrxDesc", f("KasTrxDesc"), "KasTrxDebit", credit ? "0" : Long.toString(v), "KasTrxCredit",
                credit ? Long.toString(v) : "0", "KasTrxDT", dt, "KasTrxKasId", f("KasTrxKasId"), "Balance", Long.toString(bal),
                "KasPhoto", f("KasPhoto"));
        Table.set(k, "Balance", Long.toString(bal), "KasAsOfDT", dt);
        return true;
    }

    // ---------------------------------------------------------------- SOS links between groups, RSS
    private boolean sos(String code) {
        switch (code) {
            case "ws_addsoslinkgroup":
                if (!sosLink.find("EGroupId", f("MyGroupId"), "ELinkedGroupId", f("TargetGroupId")).isEmpty()
                        || !sosLink.find("EGroupId", f("TargetGroupId"), "ELinkedGroupId", f("MyGroupId")).isEmpty()) {
                    err("EXIST_DATA");
                } else {
                    sosLink.insert("EGroupId", f("MyGroupId"), "ELinkedGroupId", f("TargetGroupId"), "Status", "PENDING");
                }
                return true;
            case "ws_approvesoslink": {
                Map<String, String> l = sosLink.one("EGroupId", f("TargetGroupId"), "ELinkedGroupId", f("MyGroupId"), "Status", "PENDING");
                if (l == null) rd.put("RespCode", "NO_DATA");
                else l.put("Status", "APPROVED");
                return true;
            }
            case "ws_getlistsoslink": {
                // Seen from GroupId: its own requests wait (PENDING), other groups' requests need its approval.
                String g = f("GroupId");
                List<Map<String, String>> l = new ArrayList<>();
                for (Map<String, String> s : sosLink.rows) {
                    boolean mine = s.get("EGroupId").equals(g);
                    if (!mine && !s.get("ELinkedGroupId").equals(g)) continue;
                    String other = mine ? s.get("ELinkedGroupId") : s.get("EGroupId");
                    Map<String, String> r = new LinkedHashMap<>();
                    Table.set(r, "EGroupLinkId", s.get("EGroupLinkId"), "EGroupId", g, "ELinkedGroupId", other,
                            "Status", s.get("Status").equals("PENDING") && !mine ? "NEED APPROVAL" : s.get("Status"),
                            "GroupName", group.one("GroupId", other) == null ? "" : group.one("GroupId", other).get("GroupName"));
                    l.add(r);
                }
                list(l);
                return true;
            }
            case "ws_bcastsoslink": {
                String g = f("MyGroupId");
                Set<Map<String, String>> to = new LinkedHashSet<>();
                for (Map<String, String> s : sosLink.find("Status", "APPROVED")) {
                    if (s.get("EGroupId").equals(g)) to.addAll(membersOf(s.get("ELinkedGroupId")));
                    if (s.get("ELinkedGroupId").equals(g)) to.addAll(membersOf(s.get("EGroupId")));
                }
                Map<String, String> grp = group.one("GroupId", g);
                Map<String, String> fd = toRow(f("Feed"), feed.cols);
                push(to, me, "message", "FCM_MSG_FEED", "title", "SOS FROM GROUP " + (grp == null ? g : grp.get("GroupName")),
                        "body", fd.get("FeedTitle"), "classname", MODEL + "Feed", "classjson", f("Feed"));
                keepFeed(f("Feed"));
                return true;
            }
            case "ws_getlistrsssource":
                list(rss.out(rss.rows));
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- report pages (WebActivity)
    synchronized String report(String page, Map<String, String> p) {
        String g = p.getOrDefault("groupid", "");
        String from = p.getOrDefault("datefrom", "").replace("'", "");
        String to = p.getOrDefault("dateto", "").replace("'", "");
        Map<String, String> grp = group.one("GroupId", g);
        StringBuilder t = new StringBuilder();
        String title;
        if (page.equals("patrol_report_v35.php")) {
            title = "Patrol Report";
            String user = p.getOrDefault("patroluser", "ALL");
            t.append(tr("th", "Time", "Check point", "Zone", "Patrol"));
            for (Map<String, String> c : checkPoint.find("GroupId", g)) {
                String dt = c.get("LastCheck");
                if (dt.compareTo(from) >= 0 && dt.compareTo(to) <= 0 && (user.equals("ALL") || user.equals(c.get("LastCheckUserName")))) {
                    t.append(tr("td", dt, c.get("ChkPointName"), c.get("ChkPointDesc"), c.get("LastCheckUserName")));
                }
            }
        } else if (page.equals("guest_report_v35.php")) {
            title = "Guest Report";
            String host = p.getOrDefault("guestuser", "ALL");
            t.append(tr("th", "Time", "Guest", "Purpose", "Visiting", "Status", "Out"));
            for (Map<String, String> x : guest.find("GuestGroupId", g)) {
                String dt = x.get("GuestDT");
                if (dt.compareTo(from) >= 0 && dt.compareTo(to) <= 0 && (host.equals("ALL") || host.equals(x.get("GuestToWargaId")))) {
                    t.append(tr("td", dt, x.get("GuestName"), x.get("GuestPurpose"), name(x.get("GuestToWargaId")),
                            x.get("GuestStatus").replace("GUEST_STATUS_", ""), x.get("CheckOutDT")));
                }
            }
        } else if (page.equals("iuran_myreport.php") || page.equals("iuran_report.php")) {
            title = "Dues";
            List<String> head = new ArrayList<>();
            head.add("Member");
            head.add("Year");
            for (String m : MONTHS) head.add(m.substring(0, 3));
            head.add("Unpaid");
            t.append(tr("th", head.toArray(new String[0])));
            List<Map<String, String>> l = page.equals("iuran_report.php")
                    ? iuranStatus.find("GroupId", g, "KasId", p.getOrDefault("kasid", ""))
                    : iuranStatus.find("GroupId", g, "WargaId", p.getOrDefault("wargaid", ""));
            for (Map<String, String> st : l) {
                List<String> c = new ArrayList<>();
                c.add(name(st.get("WargaId")));
                c.add(st.get("Year"));
                long unpaid = 0;
                for (String m : MONTHS) {
                    long v = num(st.get(m));
                    c.add(v < 0 ? Long.toString(v) : v > 0 ? "paid " + v : "-");
                    if (v < 0) unpaid -= v;
                }
                c.add(Long.toString(unpaid));
                t.append(tr("td", c.toArray(new String[0])));
            }
        } else {
            return null;
        }
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + html(title)
                + (grp == null ? "" : " - " + html(grp.get("GroupName"))) + "</h3>"
                + (from.isEmpty() ? "" : "<p>" + html(from) + " - " + html(to) + "</p>") + "<table border=\"1\">" + t + "</table></body></html>";
    }

    // The news feed named by the RssSource row: the groups' posts, newest first.
    synchronized String rssFeed() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>WargaKita</title><link>http://media.example/</link><description>Group posts</description>");
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat out = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        for (int i = feed.rows.size() - 1; i >= 0; i--) {
            Map<String, String> f = feed.rows.get(i);
            Date d;
            try {
                d = in.parse(f.get("CreateDate"));
            } catch (java.text.ParseException e) {
                d = new Date();
            }
            b.append("<item><title>").append(html(f.get("FeedGroupName") + ": " + f.get("FeedTitle"))).append("</title><link>")
                    .append("http://media.example/nwargakita/group_file/").append(html(f.get("FeedPhoto"))).append("</link><description>")
                    .append(html(f.get("FeedText"))).append("</description><pubDate>").append(out.format(d)).append("</pubDate></item>");
        }
        return b.append("</channel></rss>").toString();
    }

    // ---------------------------------------------------------------- helpers
    private String f(String k) {
        String v = q.get(k);
        return v == null ? "" : v;
    }

    private void err(String code) {
        Table.set(rd, "RespCode", "ERROR", "ErrorCode", code, "ErrorMsg", code);
    }

    private void list(List<Map<String, String>> l) {
        rows = l;
        if (l.isEmpty()) err("NO_DATA");
    }

    private void setFields(Map<String, String> r, String... names) {
        for (String n : names) r.put(n, f(n));
    }

    // Month fields of the request ("Dec" for the column Dece); keep: the row whose value stays when a field is absent.
    private void setMonths(Map<String, String> r, Map<String, String> keep, String absent) {
        for (String m : MONTHS) {
            String v = f(m.equals("Dece") ? "Dec" : m);
            r.put(m, !v.isEmpty() ? Long.toString(num(v)) : keep != null ? keep.get(m) : absent);
        }
    }

    private Set<String> groupsOf(String wid) {
        Set<String> s = new LinkedHashSet<>();
        for (Map<String, String> l : linkGroup.find("WargaId", wid)) s.add(l.get("GroupId"));
        return s;
    }

    private List<Map<String, String>> groupRows(Set<String> ids) {
        List<Map<String, String>> l = new ArrayList<>();
        for (String id : ids) {
            Map<String, String> g = group.one("GroupId", id);
            if (g != null) l.add(g);
        }
        return l;
    }

    private List<Map<String, String>> membersOf(String gid) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> lg : linkGroup.find("GroupId", gid)) {
            Map<String, String> w = warga.one("WarId", lg.get("WargaId"));
            if (w != null) l.add(w);
        }
        return l;
    }

    // The member, the members of its groups, its linked friends and its WSD devices or their owner.
    private List<Map<String, String>> contacts(Map<String, String> w) {
        String id = w.get("WarId");
        Set<Map<String, String>> s = new LinkedHashSet<>();
        s.add(w);
        for (String g : groupsOf(id)) s.addAll(membersOf(g));
        for (Map<String, String> l : linkWarga.find("IsApproved", "YES")) {
            if (l.get("WargaId").equals(id)) s.addAll(warga.find("WarId", l.get("LinkedWargaId")));
            if (l.get("LinkedWargaId").equals(id)) s.addAll(warga.find("WarId", l.get("WargaId")));
        }
        for (Map<String, String> d : wsd.find("WSDOwnerEmail", w.get("Email"))) s.addAll(warga.find("Email", d.get("WSDEmail")));
        for (Map<String, String> d : wsd.find("WSDEmail", w.get("Email"))) s.addAll(warga.find("Email", d.get("WSDOwnerEmail")));
        return new ArrayList<>(s);
    }

    private void unlink(String a, String b) {
        linkWarga.rows.removeAll(linkWarga.find("WargaId", a, "LinkedWargaId", b));
        linkWarga.rows.removeAll(linkWarga.find("WargaId", b, "LinkedWargaId", a));
    }

    private void join(String wid, String gid, String position, String admin) {
        if (linkGroup.one("WargaId", wid, "GroupId", gid) == null) {
            linkGroup.insert("WargaId", wid, "GroupId", gid, "Position", position, "IsAdmin", admin.equals("YES") ? "YES" : "NO");
        }
    }

    private static List<Map<String, String>> noPasswords(List<Map<String, String>> l) {
        for (Map<String, String> r : l) r.put("Password", "");
        return l;
    }

    private String wargaJson(Map<String, String> w) {
        Map<String, Object> j = new LinkedHashMap<>();
        for (String c : warga.cols) {
            if (c.equals("Password")) continue;
            boolean n = c.equals("WarId") || c.equals("AppVer") || c.equals("Unread") || c.equals("RatingValue");
            j.put(c, n ? (Object) num(w.get(c)) : w.get(c));
        }
        return GSON.toJson(j);
    }

    private String groupJson(Map<String, String> g) {
        Map<String, Object> j = new LinkedHashMap<>();
        for (String c : group.cols) j.put(c, c.equals("Unread") || c.equals("IsFeedOnly") ? (Object) num(g.get(c)) : g.get(c));
        return GSON.toJson(j);
    }

    private String name(String wid) {
        Map<String, String> w = warga.one("WarId", wid);
        return w == null ? wid : w.get("Name");
    }

    // Data messages to the push tokens of the given members, leaving out the sender's own.
    private void push(Collection<Map<String, String>> to, Map<String, String> sender, String... kv) {
        Set<String> tokens = new LinkedHashSet<>();
        for (Map<String, String> w : to) {
            String t = w.get("FCMID");
            // a passive member's FCMID is an e-mail, no token
            if (w != sender && t.length() > 24 && !t.contains("@") && (sender == null || !t.equals(sender.get("FCMID")))) tokens.add(t);
        }
        for (String t : tokens) {
            Map<String, String> m = new LinkedHashMap<>();
            Table.set(m, kv);
            m.put("from", "server.example");
            StandInServer.queue(t, m);
        }
    }

    private boolean due(String key, long every) {
        Long last = lastNotice.get(key);
        if (last != null && System.currentTimeMillis() - last < every) return false;
        lastNotice.put(key, System.currentTimeMillis());
        return true;
    }

    // A model object in JSON (Gson, as the client makes them) as a row of the given columns.
    static Map<String, String> toRow(String json, String[] cols) {
        Map<String, String> r = new LinkedHashMap<>();
        JsonObject o = null;
        try {
            o = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            // not a JSON object: every column empty
        }
        for (String c : cols) r.put(c, o != null && o.has(c) ? str(o.get(c)) : "");
        return r;
    }

    static String str(JsonElement e) {
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(String s) {
        try {
            return Long.parseLong(s.trim().replaceAll("[^0-9-]", ""));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // Local time, as the client writes and compares its dates.
    static String now(long offsetMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String tr(String cell, String... v) {
        StringBuilder b = new StringBuilder("<tr>");
        for (String s : v) b.append('<').append(cell).append('>').append(html(s)).append("</").append(cell).append('>');
        return b.append("</tr>").toString();
    }
}
