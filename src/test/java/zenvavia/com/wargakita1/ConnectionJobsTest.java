/*
 * Robolectric tests drive the app through AppHost against its server and push service, and check
 * its connection work. After sign-in, the push token must reach both the local config and the
 * member's server record. A stale session is renewed by a fresh login until the password is
 * changed from another login. A job broadcast and later server-side edits fill and then refresh
 * the local tables. Other members act through AppHost.Member calls, fcmSend posts raw pushes as
 * another phone would, and each assertion polls with runUntil so background threads can finish in
 * any order.
 */
package zenvavia.com.wargakita1;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.firebaser.FcmInstanceIdService;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.Snippet;
import zenvavia.com.wargakita1.model.Warga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenvavia.com.wargakita1.AppHost.Member.check;

// The session and its token, a stale session, the periodic lists, and the pushes.
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own host, and db and cfg
     * open the app this host created; they are declared after it because field initializers run in
     * order.
     */
    private final AppHost host = new AppHost(null);
    private final Dbase db = new Dbase(host.app);
    private final ConfigStorage cfg = new ConfigStorage(host.app);

    // What another phone's app posts to the push service (cloud/FcmManager's legacy format).
    private static void fcmSend(String to, String... data) throws Exception {
        JSONObject d = new JSONObject();
        // Data comes as key, value, key, value; for example ("message", "X", "title", "Sari")
        // gives {message: X, title: Sari}, and an odd count makes data[i + 1] throw.
        for (int i = 0; i < data.length; i += 2) d.put(data[i], data[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL("https://fcm.googleapis.com/fcm/send").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The body carries only "to" and a "data" object, so what the phone shows is left to the
        // app's own message handling.
        c.getOutputStream().write(new JSONObject().put("to", to).put("data", d).toString().getBytes("UTF-8"));
        // Only a 200 reply passes here; whether the push was handled is checked later by polling
        // the app's state.
        assertEquals(200, c.getResponseCode());
    }

    // The replies the app broadcasts for this request code, as its screens receive them.
    private List<ReqResp> replies(String reqCode) {
        // The list fills on the main thread as broadcasts arrive, so callers read its size inside
        // runUntil rather than right after sending a request.
        List<ReqResp> l = new ArrayList<>();
        // The receiver is registered before any request is sent so that no reply is missed;
        // broadcasts without a ReqResp, or for another request code, are ignored.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BroadcastData bd = intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
                if (bd != null && bd.rr != null && reqCode.equals(bd.rr.ReqCode)) l.add(bd.rr);
            }
        }, new IntentFilter(Constant.BCASTACTION_WARGAKITA));
        return l;
    }

    @Test
    public void theTokenIsSyncedAndAPrivateChatPushIsStoredNotifiedAndOpensTheChat() throws Exception {
        // signIn returns the user's own profile; its Email, Password and WarId are reused below to
        // act as the same account.
        Warga me = host.signIn("Rina");
        String token = FirebaseInstanceId.getInstance().getToken();
        // Both must hold: the upload flag reads YES and the stored profile's FCMID equals this
        // device's token, so a half-finished upload does not pass.
        assertTrue(host.runUntil(10000, () -> "YES".equals(cfg.GetFirebaseTokenUploaded()) && token.equals(cfg.GetMyProfile().FCMID)));
        AppHost.Member sari = new AppHost.Member("Sari");
        // Searching by the user's email from another member's account shows that the token reached
        // the server, not just the local config.
        JSONArray found = sari.call("ws_getlistwarga_search", "Where", me.Email).optJSONArray("response_record");
        assertEquals(token, found.optJSONObject(0).optString("FCMID"));

        // A chat meant for someone else is dropped; then Sari's phone sends one to the app's user.
        MessageDetails notMine = new MessageDetails("x@mail.example", "NO", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
        notMine.MsgText = "Salah alamat";
        notMine.WFrom = new Warga(1, sari.name, "");
        notMine.WTo = new Warga(2, "Lain", "");
        fcmSend(token, "message", FcmInstanceIdService.FCM_MSG_CHATMSG, "title", sari.name, "body", notMine.MsgText,
                "classname", MessageDetails.class.toString(), "classjson", new Gson().toJson(notMine));
        MessageDetails m = new MessageDetails(me.Email, "NO", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
        m.MsgText = "Besok ronda jam sepuluh";
        // (her app sends her profile as the server keeps it)
        m.WFrom = new Gson().fromJson(sari.call("ws_getlistwarga_search", "Where", sari.email)
                .optJSONArray("response_record").optJSONObject(0).toString(), Warga.class);
        m.WTo = me;
        fcmSend(token, "message", FcmInstanceIdService.FCM_MSG_CHATMSG, "title", sari.name, "body", m.MsgText,
                "classname", MessageDetails.class.toString(), "classjson", new Gson().toJson(m));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat notification is looked up by the fixed id INT_FCM_MSG_CHATMSG; its presence
        // shows that the second push was handled.
        assertTrue(host.runUntil(10000, () -> shadowOf(nm).getNotification(FcmInstanceIdService.INT_FCM_MSG_CHATMSG) != null));
        // Exactly one message is filed under Sari's email, and none under EMPTY or the wrong
        // address, so the misaddressed push added nothing.
        assertEquals(1, db.GetListChatMsgByEmail(sari.email).size());
        assertEquals(0, db.GetListChatMsgByEmail("EMPTY").size() + db.GetListChatMsgByEmail("x@mail.example").size());
        MessageDetails got = db.GetListChatMsgByEmail(sari.email).get(0);
        assertEquals("Besok ronda jam sepuluh", got.MsgText);
        // From the receiver's side the message is stored as incoming and unread.
        assertEquals("NO", got.IsOutgoing);
        assertEquals(MessageDetails.STATUS_INBOUND_UNREAD, got.MsgStatus);
        boolean inSnippets = false;
        // The |= loop needs only one snippet with this text; other snippets may exist as well.
        for (Snippet s : db.SnippetGetAll()) inSnippets |= "Besok ronda jam sepuluh".equals(s.MsgText);
        assertTrue(inSnippets);

        // Its notification opens Main, which opens the chat with Sari.
        Notification n = shadowOf(nm).getNotification(FcmInstanceIdService.INT_FCM_MSG_CHATMSG);
        assertEquals(sari.name, shadowOf(n).getContentTitle().toString());
        // getSavedIntent returns the Intent that the PendingIntent wraps, so its target and extras
        // can be checked before anything is launched.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityMain.class.getName(), tap.getComponent().getClassName());
        assertEquals(FcmInstanceIdService.FCM_MSG_CHATMSG, tap.getStringExtra("CODE"));
        assertEquals(FcmInstanceIdService.FCM_MSG_CHATMSG, tap.getStringExtra("SUBCODE"));
        // Sending the PendingIntent really starts Main; host.shown records the order of launches,
        // which is checked next.
        n.contentIntent.send();
        // (A new account with no group may get the group wizard over it as well.)
        assertTrue(host.runUntil(10000, () -> host.live(ActivityChatDetails.class) != null));
        // indexOf compares launch positions: Main must appear before the chat screen.
        assertTrue(host.shown.indexOf(ActivityMain.class) < host.shown.indexOf(ActivityChatDetails.class));
        Warga with = host.live(ActivityChatDetails.class).getIntent().getParcelableExtra(ActivityChatDetails.KEY_FRIEND);
        assertEquals(sari.email, with.Email);
    }

    @Test
    public void aStaleSessionLogsInAgainUntilThePasswordChangesElsewhere() {
        Warga me = host.signIn("Dedi");
        List<ReqResp> got = replies(Constant.REQUEST_GET_LIST_WARGA);
        // The same account logs in on another phone: this install's session is stale.
        AppHost.Member other = new AppHost.Member("Lain");
        // A second login for the same account gives the other phone its own session, which makes
        // this install's stored session stale.
        other.session = check(other.call("ws_loginuser_v35", "Email", me.Email, "Password", me.Password)).optString("SessionID");
        other.warId = Long.toString(me.WarId);
        host.net().SvcGetListWarga();
        assertTrue(host.runUntil(10000, () -> got.size() == 1));
        // The first list request fails with SESSION_ERROR, and that failure is still broadcast as
        // a reply.
        assertEquals("SESSION_ERROR", got.get(0).ErrorCode);
        host.net().SvcGetListWarga();
        assertTrue(host.runUntil(10000, () -> got.size() == 2));
        // The second request, sent after the error, succeeds, so the app has logged in again with
        // its stored credentials in between.
        assertEquals("OK", got.get(1).RespCode);
        // The list reply is written to the local table, so the user's own row is there under its
        // WarId.
        assertEquals("Dedi", db.GetWargaByWarId(Long.toString(me.WarId)).Name);
        assertTrue(cfg.IsLoggedIn());

        // That phone logs in again and changes the password: the login here fails, which the
        // service's notification shows (the session thread then ends).
        other.session = check(other.call("ws_loginuser_v35", "Email", me.Email, "Password", me.Password)).optString("SessionID");
        // After this call the password this install holds no longer matches the server's.
        check(other.call("ws_updateprofile_v35", "WargaId", other.warId, "Password", "pw-new", "Photo", "EMPTY"));
        host.net().SvcGetListWarga();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No reply is awaited; the check passes once any notification's text reads
        // Authenticating..., and String.valueOf turns a null text into "null" instead of throwing.
        assertTrue(host.runUntil(10000, () -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if ("Authenticating...".equals(String.valueOf(shadowOf(n).getContentText()))) return true;
            }
            return false;
        }));
    }

    @Test
    public void thePeriodicListsFillTheTablesAndTheServersUpdatePushesRefreshThem() {
        Warga me = host.signIn("Eka");
        AppHost.Member chair = new AppHost.Member("Fajar");
        // NewInsertId in the server's reply is the group id used in every later call and lookup.
        String gid = check(chair.call("ws_addgroup", "GroupName", "RT 07", "Address", "Jl. Melati", "GroupPhoto", "g.jpg",
                "PICEmail", chair.email, "PICName", chair.name)).optString("NewInsertId");
        // Adds the user to the chair's group as an ordinary non-admin member; with the chair, the
        // group then counts two.
        check(chair.call("ws_sendtogroup", "WargaId", Long.toString(me.WarId), "GroupId", gid, "Position", "MEMBER", "IsAdmin", "NO"));

        // The two-hourly job, raised by ThConnection's timer as this broadcast.
        ReqResp job = new ReqResp();
        // Only ReqCode is set; the BroadcastData is addressed to the service by its receiver id.
        job.ReqCode = Constant.REQUEST_JOBEXEC;
        BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_SERVICE);
        bd.SetRR(job);
        // setPackage keeps the broadcast within the app's own package.
        host.app.sendBroadcast(new Intent(Constant.BCASTACTION_WARGAKITA).setPackage(host.app.getPackageName())
                .putExtra(Constant.EXTRA_BROADCASTDATA, bd));
        // The job counts as done only when its flag is set and the group, the chair's row and both
        // memberships are in the tables.
        assertTrue(host.runUntil(10000, () -> cfg.IsJobDone() && db.GetGroupById(gid) != null
                && db.GetWargaByWarId(chair.warId) != null && db.GetCountWargaInGroup(true, gid) == 2));

        // The chair renames the group and moves house: the server tells the app, which updates its tables.
        cfg.SetRefreshWargaNeeded(false);
        check(chair.call("ws_updategroupinfo", "GroupId", gid, "GroupName", "RT 07 Melati", "Address", "Jl. Melati", "GroupPhoto", "g.jpg"));
        check(chair.call("ws_updateprofile_v35", "WargaId", chair.warId, "Address", "Jl. Melati 9", "Photo", "EMPTY"));
        // Both pushes must be applied: the new group name, the chair's new address and the refresh
        // flag set again.
        assertTrue(host.runUntil(10000, () -> "RT 07 Melati".equals(db.GetGroupById(gid).GroupName)
                && "Jl. Melati 9".equals(db.GetWargaByWarId(chair.warId).Address) && cfg.IsRefreshWargaNeeded()));
    }
}
