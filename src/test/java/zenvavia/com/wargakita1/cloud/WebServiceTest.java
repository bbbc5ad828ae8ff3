/*
 * Checks the client's Http requests against StandInServer, which is started before each test, then
 * reads the app's Dbase tables that the responses filled. The helpers build on one another: email
 * makes a unique address, member registers through AppHost and opens a session, call packs a
 * request code, an optional refill table and key/value pairs into a ReqResp, and group creates a
 * group and returns its id. Tests cover login and session errors, groups and memberships, group
 * push and file upload, guests and checkpoints, cash and dues, and SOS links with RSS sources.
 */
package zenvavia.com.wargakita1.cloud;

import android.content.Context;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import server.StandInServer;
import zenvavia.com.wargakita1.AppHost;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.model.IuranStatus;
import zenvavia.com.wargakita1.model.KasTrx;
import zenvavia.com.wargakita1.model.SOSGroupLink;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.WargaPropGroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The client's own calls (Http, MsgProc, ThConnection) against the stand-in server (stubs/server).
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * The tests share ctx and db: they read db after calls made through Http built on the same
     * context.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Dbase db = new Dbase(ctx);
    /**
     * Passed together with a table name so that rows in the response are written into that local
     * table.
     */
    private static final String REFILL = Constant.DBASEOPS_REFILL;

    @Before
    public void startServer() throws Exception {
        // Each test registers fresh random emails, so accounts made by earlier tests never clash
        // with new ones.
        StandInServer.start();
    }

    private static String email() {
        // Builds the address from "u" plus the first 8 characters of a random UUID.
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    /**
     * Logs in with "pw-" plus the name, the same password the register test uses to log in after
     * AppHost.register.
     */
    private Http member(String name) {
        String email = email();
        AppHost.register(ctx, name, email);
        Http h = new Http(ctx);
        assertEquals("OK", h.CreateSession("0", email, "pw-" + name).RespCode);
        return h;
    }

    /**
     * kv holds alternating keys and values, so an odd count throws on kv[i + 1]; a null table
     * sends no refill, which the write-only calls use.
     */
    private ReqResp call(Http h, String code, String table, String... kv) {
        ReqResp rr = new ReqResp();
        rr.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN, code);
        if (table != null) rr.SetDbaseOps(REFILL, table);
        for (int i = 0; i < kv.length; i += 2) rr.JsonAdd(kv[i], kv[i + 1]);
        return h.Execute(rr);
    }

    /**
     * The group's id is taken from the response's NewInsertId.
     */
    private String group(Http h, String name) {
        return call(h, "ws_addgroup", null, "GroupName", name, "Address", "Jl. Mawar 5", "GroupPhoto", "g.jpg",
                "PICEmail", "pic@mail.example", "PICName", "Pic").NewInsertId;
    }

    @Test
    public void registerThenLogInAndLoginErrors() {
        String email = email();
        ReqResp reg = AppHost.register(ctx, "Ana", email);
        assertEquals("OK", reg.RespCode);
        Http h = new Http(ctx);
        assertEquals("OK", h.CreateSession("0", email, "pw-Ana").RespCode);
        // After login, the session's userid equals the id returned by registration, and the
        // profile stored in ConfigStorage carries that id and the password.
        assertEquals(reg.NewInsertId, h.userid);
        Warga me = new ConfigStorage(ctx).GetMyProfile();
        assertEquals(Long.parseLong(reg.NewInsertId), me.WarId);
        assertEquals("pw-Ana", me.Password);

        // Each error case uses a new Http: a wrong password, an unregistered address, and
        // registering an address twice.
        assertEquals("INVALID_PASSWORD", new Http(ctx).CreateSession("0", email, "wrong").ErrorCode);
        assertEquals("EMAIL_NOT_EXIST", new Http(ctx).CreateSession("0", email(), "pw").ErrorCode);
        assertEquals("EMAIL_EXIST", AppHost.register(ctx, "Ana", email).ErrorCode);
    }

    @Test
    public void aStaleSessionAnswersSessionError() {
        String email = email();
        AppHost.register(ctx, "Budi", email);
        Http first = new Http(ctx);
        // The second login to the same account makes the first session stale: its next call
        // answers SESSION_ERROR, while the second session keeps working.
        first.CreateSession("0", email, "pw-Budi");
        Http second = new Http(ctx);
        second.CreateSession("0", email, "pw-Budi");
        ReqResp rr = call(first, "ws_getlistgroup", "TGroup");
        assertEquals("ERROR", rr.RespCode);
        assertEquals("SESSION_ERROR", rr.ErrorCode);
        assertEquals("OK", call(second, "ws_getlistwarga_v35", "Warga", "Level", "USER", "WSDOwnerEmail", "EMPTY").RespCode);
    }

    @Test
    public void membersGroupsAndMembershipsLandInTheAppsTables() {
        Http a = member("Citra");
        Http b = member("Dodi");
        String gid = group(a, "Melati 07");
        call(b, "ws_joingroup", null, "LinkGroupId", gid, "WargaId", b.userid);
        call(a, "ws_updatewpg", null, "GroupId", gid, "WargaId", b.userid, "Position", "Treasurer", "IsAdmin", "NO",
                "IsCanAddGuest", "YES", "IsCanPatrol", "YES");

        // These three refills copy members, groups and links into the local tables that the
        // assertions below read.
        call(a, "ws_getlistwarga_v35", "Warga", "Level", "USER", "WSDOwnerEmail", "EMPTY");
        call(a, "ws_getlistgroup", "TGroup", "VERSION_CODE", "85");
        call(a, "ws_getlinkgroup", "LinkGroup");
        Warga dodi = db.GetWargaByWarId(b.userid);
        assertEquals("Dodi", dodi.Name);
        // Another member's row comes back with an empty password, unlike the stored own profile.
        assertEquals("", dodi.Password);
        assertEquals("Melati 07", db.GetGroupById(gid).GroupName);
        WargaPropGroup wpg = db.GetListWargaPropGroupByWargaID(Long.parseLong(b.userid)).get(0);
        assertEquals("Treasurer", wpg.Position);
        assertEquals("YES", wpg.IsCanPatrol);

        // The Where text is sent as written: "%zz%" matches no group and gives NO_DATA, while
        // "%lati 0%" matches "Melati 07" and fills TGroupTemp.
        assertEquals("NO_DATA", call(a, "ws_getlistgroup_search", "TGroupTemp", "Where", "WHERE GroupName LIKE '%zz%'").ErrorCode);
        call(a, "ws_getlistgroup_search", "TGroupTemp", "Where", "WHERE GroupName LIKE '%lati 0%'");
        assertEquals(gid, db.GetListGroupSearchTemp().get(0).GroupId);
    }

    @Test
    public void groupChatIsPushedToTheOtherMembersAndUploadsAreServed() throws Exception {
        Http a = member("Eka");
        Http b = member("Fajar");
        String gid = group(a, "Blok C");
        call(b, "ws_joingroup", null, "LinkGroupId", gid, "WargaId", b.userid);
        // A unique FCM token per run lets takePushes pick out only this member's pushes.
        String tokenB = "tok-" + UUID.randomUUID().toString().replace("-", "");
        call(b, "ws_updatefcmtoken", null, "FcmDevId", tokenB);

        // Sent by member a to the group, so the push reaches member b's token; Data1 echoes the
        // UID "m1".
        ReqResp rr = call(a, "ws_fcmsendtogroup", null, "Message", "FCM_MSG_CHATMSG", "Title", "Blok C", "Body", "Halo",
                "GroupId", gid, "FcmMessageDetails", "{\"UID\":\"m1\",\"MsgText\":\"Halo\"}",
                "ClassName", "class zenvavia.com.wargakita1.model.MessageDetails", "UID", "m1");
        assertEquals("m1", rr.Data1);
        List<Map<String, String>> pushed = StandInServer.takePushes(tokenB);
        assertEquals(1, pushed.size());
        assertEquals("FCM_MSG_CHATMSG", pushed.get(0).get("message"));
        assertEquals("{\"UID\":\"m1\",\"MsgText\":\"Halo\"}", pushed.get(0).get("classjson"));
        // takePushes empties the queue, so a second take for the same token returns nothing.
        assertTrue(StandInServer.takePushes(tokenB).isEmpty());

        byte[] voice = "#!AMR\n0123456789".getBytes("UTF-8");
        // The bytes go up Base64-encoded, and the file must then be served at the same path under
        // both hosts.
        rr = call(a, "ws_uploadfile_v35", null, "ImageData", Base64.encodeToString(voice, Base64.DEFAULT),
                "FileName", "group_file/v1.amr", "Mime", "audio/amr", "UID", "m2", "IsProfile", "NO");
        assertEquals("m2", rr.Data1);
        for (String url : new String[]{"https://files.example/nwargakita/group_file/v1.amr", "http://media.example/nwargakita/group_file/v1.amr"}) {
            try (InputStream in = new URL(url).openStream()) {
                // One read is expected to return the whole small file; a shorter read fails the
                // first assertion.
                byte[] got = new byte[voice.length];
                assertEquals(voice.length, in.read(got));
                assertArrayEquals(voice, got);
            }
        }
    }

    @Test
    public void guestsAndCheckpointsLandInTheAppsTables() {
        Http a = member("Gita");
        String gid = group(a, "Pos Satpam");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        call(a, "ws_addguest_v35", null, "GuestStatus", "GUEST_STATUS_IN", "GuestUID", "GUEST1", "GuestToWargaId", a.userid,
                "GuestGroupId", gid, "GuestDT", now, "GuestName", "Hadi", "GuestPurpose", "Delivery", "GuestData", "{}");
        // The check-out uses the same GuestUID, so the refilled guest row shows the OUT status
        // rather than a second guest.
        call(a, "ws_checkoutguest", null, "GuestStatus", "GUEST_STATUS_OUT", "GuestUID", "GUEST1", "CheckOutDT", now);
        call(a, "ws_getlistguest", "GuestTemp");
        assertEquals("Hadi", db.GetListGuestTempByGroupId(gid).get(0).GuestName);
        assertEquals("GUEST_STATUS_OUT", db.GetListGuestTempByGroupId(gid).get(0).GuestStatus);

        // The first ADD of a zone echoes "ADD" in Data1; repeating the same zone for the group
        // answers EXIST_DATA.
        assertEquals("ADD", call(a, "ws_modcpzone", null, "ZoneDesc", "North", "GroupId", gid, "TargetCP", "4", "Mode", "ADD").Data1);
        assertEquals("EXIST_DATA", call(a, "ws_modcpzone", null, "ZoneDesc", "North", "GroupId", gid, "TargetCP", "4", "Mode", "ADD").ErrorCode);
        call(a, "ws_addcheckpoint", null, "ChkPointName", "Gate", "ChkPointDesc", "North", "LastCheckUserName", "Gita",
                "UID", "CP1", "GroupName", "Pos Satpam", "GroupId", gid);
        call(a, "ws_getlistcheckpoint", "TCheckPoint");
        call(a, "ws_getlistcpzone", "CPZone", "GroupId", gid);
        assertEquals("Gate", db.GetListTCheckPointAll(gid).get(0).ChkPointName);
        // The checkpoint just added under zone "North" is counted within the last hour, giving 1.
        assertEquals(1, db.GetListTCheckPointLastXHour("North", 1, gid));
        assertEquals("4", db.GetListZoneByGroupId(gid).get(0).TargetCP);
    }

    @Test
    public void cashAndDuesLandInTheAppsTables() {
        Http a = member("Indra");
        Http b = member("Joko");
        String gid = group(a, "Arisan");
        call(b, "ws_joingroup", null, "LinkGroupId", gid, "WargaId", b.userid);
        String kasId = call(a, "ws_addkas", null, "KasWargaId", a.userid, "KasGroupId", gid, "KasName", "Kas RT").NewInsertId;
        call(a, "ws_addkastrx", null, "KasTrxKasId", kasId, "KasTrxValue", "50000", "KasTrxDesc", "Iuran", "KasPhoto", "",
                "KasTrxDT", "2026-01-02 10:00:00", "IsCredit", "NO");
        call(a, "ws_addkastrx", null, "KasTrxKasId", kasId, "KasTrxValue", "20000", "KasTrxDesc", "Lampu", "KasPhoto", "",
                "KasTrxDT", "2026-01-03 10:00:00", "IsCredit", "YES");
        call(a, "ws_getallkastrx", "KasTrx", "KasTrxKasId", kasId);
        // Worked example: 50000 entered with IsCredit NO, then 20000 with IsCredit YES; the second
        // row shows credit 20000 and balance 50000 - 20000 = 30000.
        List<KasTrx> trx = db.GetListKasTrxByKasId(kasId);
        assertEquals(2, trx.size());
        assertEquals("20000", trx.get(1).KasTrxCredit);
        assertEquals("30000", trx.get(1).Balance);

        // Short month name in the default locale; the due below is keyed by it with the value
        // "-5000".
        String month = new SimpleDateFormat("MMM").format(new Date());
        String setId = call(a, "ws_addiuranset", null, "Mode", "ADD", "Name", "Kebersihan", "Year", "2026", "GroupId", gid,
                "KasId", kasId, "KolektorWargaId", a.userid, "PICWargaId", a.userid).NewInsertId;
        // WargaIdList takes ids ending in ";"; only member b is assigned, with member a as both
        // collector and PIC.
        String[] dues = {"Mode", "ASSIGN", "WargaIdList", b.userid + ";", "IuranSetId", setId, "Year", "2026", "GroupId", gid,
                "KasId", kasId, "KolektorWargaId", a.userid, "PICWargaId", a.userid,
                month.equals("Dec") ? "Dec" : month, "-5000"};
        assertEquals("OK", call(a, "ws_assigniuranstatus", null, dues).RespCode);
        call(a, "ws_getlistkolektejob", "IuranStatus", "GroupId", gid, "KasId", kasId, "Month", month.equals("Dec") ? "Dece" : month);
        Warga joko = new Warga();
        joko.WarId = Long.parseLong(b.userid);
        // Looked up by WarId only, so a Warga holding just that id is enough.
        IuranStatus st = db.GetListIuranStatus(joko).get(0);
        assertEquals(setId, st.SetId);
        assertEquals(a.userid, st.KolektorWargaId);
    }

    @Test
    public void sosLinksBetweenGroupsAndRssSourcesLandInTheAppsTables() {
        Http a = member("Kiki");
        Http b = member("Lina");
        String g1 = group(a, "RW 01");
        String g2 = group(b, "RW 02");
        // Adding the same link twice answers EXIST_DATA; before approval, the target group sees
        // the link as "NEED APPROVAL".
        assertEquals("OK", call(a, "ws_addsoslinkgroup", null, "MyGroupId", g1, "TargetGroupId", g2).RespCode);
        assertEquals("EXIST_DATA", call(a, "ws_addsoslinkgroup", null, "MyGroupId", g1, "TargetGroupId", g2).ErrorCode);
        call(b, "ws_getlistsoslink", "SOSGroupLink", "GroupId", g2);
        assertEquals("NEED APPROVAL", db.GetListSOSLinkGroup().get(0).Status);
        // Approval works once; a second approval of the same pair answers NO_DATA.
        assertEquals("OK", call(b, "ws_approvesoslink", null, "MyGroupId", g2, "TargetGroupId", g1).RespCode);
        assertEquals("NO_DATA", call(b, "ws_approvesoslink", null, "MyGroupId", g2, "TargetGroupId", g1).RespCode);
        // After approval the requesting group's refill shows the target group's id and name with
        // status APPROVED.
        call(a, "ws_getlistsoslink", "SOSGroupLink", "GroupId", g1);
        SOSGroupLink link = db.GetListSOSLinkGroup().get(0);
        assertEquals(g2, link.ELinkedGroupId);
        assertEquals("RW 02", link.GroupName);
        assertEquals("APPROVED", link.Status);

        call(a, "ws_getlistrsssource", "RssSource");
        // The RSS refill fills RssSource, and the test expects its first address to use the media
        // host.
        assertTrue(db.GetListRSSSource().get(0).RssAddress.startsWith("http://media.example/"));
    }
}
