/*
 * Drives the chat features end to end under Robolectric: one signed-in user on this device and a
 * second member, "budi", who talks to the app through server calls and pushes. Each test first
 * runs together() to build a shared group and load it into the local database. It then works the
 * screens by clicks, menu items and touches. It checks the result in three places: the pushes
 * queued for budi's device, the local Dbase, and the files the server returns. The helpers push
 * and chatPush turn budi's push queue into assertions. fromBudi and budiToGroup send messages the
 * other way, and row, hold, mic, media and served stand in for the screen, the microphone, the
 * media store and the file server.
 */
package zenvavia.com.wargakita1;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.nightonke.boommenu.BoomMenuButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import rtc.RoomClient;
import zenvavia.com.wargakita1.apprtc.ConnectActivity;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.firebaser.FcmInstanceIdService;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Chat, attachments, Briker, calls, location, shared content, conversations.
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Reset by together() at the start of each test; top() is the activity every wait and click
     * goes through.
     */
    AppHost host;
    Warga me, friend;
    TGroup group;
    /**
     * The second member. Its token, email and warId fill the groups, messages and uploads it
     * sends.
     */
    AppHost.Member budi;
    /**
     * Built only after the list fetches start, and reused for every database check in the test.
     */
    Dbase db;
    /**
     * Pushes already taken from budi's queue but not yet matched. They carry over between push()
     * calls, so a push that arrives before the one being awaited is kept for a later call.
     */
    final List<Map<String, String>> got = new ArrayList<>();
    static final Gson GSON = new Gson();

    // Me on this phone and Budi on his, in Budi's group; the app fetches its lists as it does.
    void together() {
        host = new AppHost(null);
        me = host.signIn("Ana");
        budi = new AppHost.Member("Budi");
        // substring(4, 9) takes five characters of the token, which needs at least nine. It makes
        // the group and file names differ between runs against the same server.
        JSONObject rd = AppHost.Member.check(budi.call("ws_addgroup", "GroupName", "RT " + budi.token.substring(4, 9),
                "Address", "Jl. Mawar 5", "GroupPhoto", "g.jpg", "PICEmail", budi.email, "PICName", budi.name));
        // optString returns an empty string when the reply has no NewInsertId. The group lookup
        // below then never succeeds and the ten-second wait fails.
        String gid = rd.optString("NewInsertId");
        // Budi adds this user as a plain member before the lists are fetched, so the group and its
        // link are already on the server when the app pulls them.
        AppHost.Member.check(budi.call("ws_sendtogroup", "WargaId", Long.toString(me.WarId), "GroupId", gid,
                "Position", "MEMBER", "IsAdmin", "NO"));
        host.net().SvcGetListWarga();
        host.net().SvcGetListTGroup();
        host.net().SvcGetLinkGroup();
        db = new Dbase(host.app);
        // The three fetches run asynchronously. The test only goes on once both the friend and the
        // group have reached the local database.
        assertTrue(host.runUntil(10000, () -> db.GetWargaByEmail(budi.email) != null && db.GetGroupById(gid) != null));
        friend = db.GetWargaByEmail(budi.email);
        group = db.GetGroupById(gid);
    }

    /**
     * A null friend with a group opens a group chat, and a friend with a null group opens a
     * private chat; the tests use both forms.
     */
    ActivityChatDetails open(Warga w, TGroup g) {
        host.app.startActivity(new Intent(host.app, ActivityChatDetails.class).putExtra(ActivityChatDetails.KEY_FRIEND, w)
                .putExtra(ActivityChatDetails.KEY_GROUP, g).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Waits both for the activity to be on top and for its MyService field to be set, so the
        // clicks on send that follow do not race its setup.
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivityChatDetails && ((ActivityChatDetails) host.top()).MyService != null));
        return (ActivityChatDetails) host.top();
    }

    // The first push for Budi's phone with this message code, waiting for it.
    Map<String, String> push(String message) {
        // A one-element array, because the lambda can only capture effectively final locals yet
        // has to hand back the match.
        Map<String, String>[] found = new Map[1];
        host.runUntil(15000, () -> {
            // Each poll moves everything newly queued into got, then scans in arrival order. The
            // first push whose "message" field equals the code is taken.
            got.addAll(budi.pushes());
            for (Map<String, String> p : got) {
                if (message.equals(p.get("message"))) {
                    found[0] = p;
                    // The match is removed so the next call with the same code gets the following
                    // push. Returning right after the removal keeps the loop from iterating a list
                    // that has just changed.
                    got.remove(p);
                    return true;
                }
            }
            return false;
        });
        // The awaited message code doubles as the failure text when fifteen seconds pass without a
        // match.
        assertNotNull(message, found[0]);
        return found[0];
    }

    // The message of the next chat push for Budi's phone.
    MessageDetails chatPush() {
        return GSON.fromJson(push(FcmInstanceIdService.FCM_MSG_CHATMSG).get("classjson"), MessageDetails.class);
    }

    // Budi's phone sends a chat to mine as his app does (FcmManager: the push service, my token).
    void fromBudi(String message, MessageDetails m) {
        // Addressed to this device's own Firebase token. The extras follow the layout of the app's
        // own pushes, with the MessageDetails serialized under classjson.
        budi.fcm(FirebaseInstanceId.getInstance().getToken(), "message", message, "title", budi.name, "body", m.MsgText,
                "classname", MessageDetails.class.toString(), "classjson", GSON.toJson(m));
    }

    MessageDetails budiSays(String text) {
        // warId is held as a string and parsed here; a non-numeric value throws
        // NumberFormatException.
        Warga from = new Warga(Long.parseLong(budi.warId), budi.name, "");
        from.Email = budi.email;
        from.FCMID = budi.token;
        // The message is addressed from budi to the signed-in user. Callers reuse it as the body
        // of receipt, typing and call-control pushes as well as text.
        MessageDetails m = new MessageDetails(budi.email, "NO", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
        m.MsgText = text;
        m.WFrom = from;
        m.WTo = me;
        return m;
    }

    // Budi's phone sends a group message as his app does (ws_fcmsendtogroup).
    void budiToGroup(String kind, String text) {
        MessageDetails m = budiSays(text);
        // The Email field carries the kind of group message. The tracker test uses
        // "TRACKER_REPORT" and gets the same value back in pushes the app sends.
        m.Email = kind;
        m.IsGroupMsg = "YES";
        // WTo is cleared and the group is set twice, as an object and as an id, so the message is
        // addressed to the group alone.
        m.WTo = null;
        m.XGroup = group;
        m.GroupId = group.GroupId;
        AppHost.Member.check(budi.call("ws_fcmsendtogroup", "Message", FcmInstanceIdService.FCM_MSG_CHATMSG, "Title", group.GroupName,
                "Body", text, "GroupId", group.GroupId, "FcmMessageDetails", GSON.toJson(m),
                "ClassName", MessageDetails.class.toString(), "UID", m.UID));
    }

    @Test
    public void privateChatGoesToTheFriendsPhoneWithReceiptsAndTheReplyLands() throws Exception {
        together();
        ActivityChatDetails chat = open(friend, null);
        // Opening the chat alone sends a READ receipt before anything is typed. Its sender must be
        // this user.
        assertEquals(me.Email, GSON.fromJson(push(FcmInstanceIdService.FCM_MSG_CHATMSG_READ).get("classjson"), MessageDetails.class).WFrom.Email);
        EditText et = chat.findViewById(R.id.text_content);
        et.setText("Halo Budi, rapat jam tujuh");
        // Setting the text is enough to send a TYPING push. It is consumed here so that chatPush
        // below gets the chat message itself.
        push(FcmInstanceIdService.FCM_MSG_CHATMSG_TYPING);
        ((Button) chat.findViewById(R.id.btn_send)).performClick();
        MessageDetails sent = chatPush();
        assertEquals("Halo Budi, rapat jam tujuh", sent.MsgText);
        // get(0) is the message just sent. It turns DELIVERED only after the server accepts it.
        assertTrue(host.runUntil(5000, () -> MessageDetails.STATUS_DELIVERED.equals(db.GetListChatMsgByEmail(budi.email).get(0).MsgStatus)));

        fromBudi(FcmInstanceIdService.FCM_MSG_CHATMSG_READ, budiSays(FcmInstanceIdService.FCM_MSG_CHATMSG_READ));
        // Budi's READ receipt moves the same stored message from DELIVERED to INBOUND_READ.
        assertTrue(host.runUntil(5000, () -> MessageDetails.STATUS_INBOUND_READ.equals(db.GetListChatMsgByEmail(budi.email).get(0).MsgStatus)));
        fromBudi(FcmInstanceIdService.FCM_MSG_CHATMSG_TYPING, budiSays(FcmInstanceIdService.FCM_MSG_CHATMSG_TYPING));
        assertTrue(host.runUntil(5000, () -> chat.findViewById(R.id.tvTyping).getVisibility() == View.VISIBLE));
        fromBudi(FcmInstanceIdService.FCM_MSG_CHATMSG, budiSays("Siap, saya datang"));
        // adapter is static on ActivityChatDetails, so the count of 2 covers the sent line plus
        // budi's reply. The receipt and typing pushes add no lines.
        assertTrue(host.runUntil(5000, () -> ActivityChatDetails.adapter.getCount() == 2));
        assertEquals("Siap, saya datang", ActivityChatDetails.adapter.getItem(1).MsgText);

        // Rich-text mode swaps the text box for the editor, and back.
        shadowOf(chat).clickMenuItem(R.id.action_chat_html);
        // Checked on the same EditText reference both ways, so the toggle hides and restores the
        // original view rather than a new one.
        assertEquals(View.GONE, et.getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.svEditor).getVisibility());
        shadowOf(chat).clickMenuItem(R.id.action_chat_html);
        assertEquals(View.VISIBLE, et.getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.svEditor).getVisibility());
    }

    @Test
    public void groupChatGoesThroughTheServerToTheMembersAndIsCleared() throws Exception {
        together();
        ActivityChatDetails chat = open(null, group);
        ((EditText) chat.findViewById(R.id.text_content)).setText("Kerja bakti Minggu");
        ((Button) chat.findViewById(R.id.btn_send)).performClick();
        MessageDetails sent = chatPush();
        assertEquals("Kerja bakti Minggu", sent.MsgText);
        assertEquals(group.GroupId, sent.GroupId);
        // Group messages are stored by group id, not by the friend's email.
        assertTrue(host.runUntil(5000, () -> MessageDetails.STATUS_DELIVERED.equals(db.GetListChatMsgByGroupId(group.GroupId).get(0).MsgStatus)));

        budiToGroup("GRPCHAT", "Saya bawa cangkul");
        assertTrue(host.runUntil(5000, () -> ActivityChatDetails.adapter.getCount() == 2));
        assertEquals("Saya bawa cangkul", ActivityChatDetails.adapter.getItem(1).MsgText);

        // The menu mails the group's PIC.
        shadowOf(chat).clickMenuItem(R.id.action_chat_sendemail);
        // The mail action is wrapped in a chooser. Its target intent sits in EXTRA_INTENT, and
        // that intent's scheme-specific part is the group PIC's address.
        Intent mail = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(budi.email, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
        // Lets the queued chooser start be handled before the next menu click.
        host.step();

        shadowOf(chat).clickMenuItem(R.id.action_chat_clear);
        assertEquals(0, db.GetListChatMsgByGroupId(group.GroupId).size());
        assertEquals(0, ActivityChatDetails.adapter.getCount());
        // Clearing also removes the conversation snippets, not only the messages and the adapter
        // rows.
        assertEquals(0, db.SnippetGetAll().size());
    }

    @Test
    public void cameraPhotosAndDocumentsAreUploadedAndServedAndAReceivedFileIsDownloaded() throws Exception {
        together();
        ActivityChatDetails chat = open(friend, null);
        BoomMenuButton bmb = chat.findViewById(R.id.bmbChat);
        bmb.performClick();
        // Boom button 1 takes a camera picture. Index 0 is the document attachment used below.
        bmb.getBoomButtons().get(1).performClick();   // Take Picture
        MessageDetails photo = chatPush();
        assertEquals("image/jpeg", photo.FileMime);
        assertTrue(photo.MsgText, photo.MsgText.startsWith("My Camera Shot ("));
        // Files in private chats are served under warga_file/, and group voice notes under
        // group_file/.
        assertTrue(served("warga_file/" + photo.FileDownloadLink).length > 0);

        File pdf = new File(Environment.getExternalStorageDirectory(), "Download/notulen.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), "%PDF-1.4 notulen rapat".getBytes("UTF-8"));
        // Set to the PDF's media-store Uri before the attach click, for the document pick to
        // return.
        host.picked = media(pdf);
        bmb.performClick();
        bmb.getBoomButtons().get(0).performClick();   // Attach Document: its description first
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivityInputDialog));
        ((EditText) host.top().findViewById(R.id.edDlgInput1)).setText("Notulen");
        host.top().findViewById(R.id.butDlgInputSave).performClick();
        MessageDetails doc = chatPush();
        assertEquals("application/pdf", doc.FileMime);
        // The size in the text is the byte length of the written content: "%PDF-1.4" is 8 bytes, "
        // notulen" 8 more and " rapat" 6, giving 22 B.
        assertEquals("Notulen (22 B)\nfile : notulen.pdf", doc.MsgText);
        assertEquals("%PDF-1.4 notulen rapat", new String(served("warga_file/" + doc.FileDownloadLink)));

        // A type the chat does not take is refused.
        File txt = new File(pdf.getParentFile(), "catatan.txt");
        Files.write(txt.toPath(), "catatan".getBytes("UTF-8"));
        host.picked = media(txt);
        bmb.performClick();
        bmb.getBoomButtons().get(0).performClick();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivityInputDialog));
        // No description is typed. The refusal comes after the dialog closes, back in the chat.
        host.top().findViewById(R.id.butDlgInputSave).performClick();
        assertTrue(host.runUntil(5000, () -> host.top() == chat));
        assertEquals("Sorry. Supported file for now only Image, Pdf and Video", ShadowToast.getTextOfLatestToast());
        // Still 2 after the refused attachment: the camera shot and the PDF.
        assertEquals(2, db.GetListChatMsgByEmail(budi.email).size());

        String name = "anggaran" + budi.token.substring(4, 9) + ".pdf";
        // Budi uploads first, so by the time the file message arrives the link it names already
        // resolves on the server.
        AppHost.Member.check(budi.call("ws_uploadfile_v35", "ImageData", Base64.getEncoder().encodeToString("%PDF anggaran".getBytes("UTF-8")),
                "FileName", "warga_file/" + name, "Mime", "application/pdf", "UID", "u" + name, "IsProfile", "NO"));
        MessageDetails m = budiSays("Anggaran");
        m.IsFile = "YES";
        m.FileMime = "application/pdf";
        m.FileDownloadLink = name;
        fromBudi(FcmInstanceIdService.FCM_MSG_CHATMSG, m);
        assertTrue(host.runUntil(5000, () -> ActivityChatDetails.adapter.getCount() == 3));
        ListView list = chat.findViewById(R.id.listview);
        // A row view built for position 2 is enough to start the download; the list does not need
        // to be laid out.
        ActivityChatDetails.adapter.getView(2, null, list).findViewById(R.id.imgAttach).performClick();
        // FileStatus becomes DOWNLOADED, and FileLocalPath then points at the saved copy, whose
        // bytes must match what was uploaded.
        assertTrue(host.runUntil(5000, () -> MessageDetails.STATUS_DOWNLOADED.equals(ActivityChatDetails.adapter.getItem(2).FileStatus)));
        assertEquals("%PDF anggaran", new String(Files.readAllBytes(new File(ActivityChatDetails.adapter.getItem(2).FileLocalPath).toPath()), "UTF-8"));
    }

    @Test
    public void holdToTalkSendsAVoiceNoteAndAShortPressOnlyHints() throws Exception {
        together();
        ActivityChatDetails chat = open(null, group);
        Button walki = chat.findViewById(R.id.btn_walki);
        // A press with no hold time only sets an error hint on the button. Nothing is recorded or
        // stored.
        hold(walki, 0, null);
        assertEquals(chat.getString(R.string.acd_holdtorec), walki.getError());
        assertEquals(0, db.GetListChatMsgByGroupId(group.GroupId).size());

        // The mic file is written straight after the press, while the recorder holds its path.
        // Then 800 ms pass before release.
        hold(walki, 800, () -> mic(chat.brik.GetPath()));
        MessageDetails note = chatPush();
        assertEquals("audio/amr", note.FileMime);
        // The uploaded name is the recorder file's own name.
        assertEquals(new File(chat.brik.GetPath()).getName(), note.FileDownloadLink);
        // Polled because the upload can finish after the push that names it.
        assertTrue(host.runUntil(5000, () -> new String(served("group_file/" + note.FileDownloadLink)).equals(VOICE)));
    }

    @Test
    public void voiceCallRingsTheFriendAndReportsTheCallInTheChat() throws Exception {
        together();
        ActivityChatDetails chat = open(friend, null);
        shadowOf(chat).clickMenuItem(R.id.action_chat_dialrtc);
        assertTrue(host.runUntil(3000, () -> host.top() instanceof ConnectActivity));
        String request = chatPush().MsgText;
        // The request text ends with "ID=" and the room name. split("=")[1] below takes what
        // follows, so a room name containing "=" would be cut short.
        assertTrue(request, request.startsWith("Requesting Audio Call... ID="));
        // Budi's phone answers: it joins the room named in the request.
        budiInRoom(request.split("=")[1]);
        TextView status = host.top().findViewById(R.id.tvCallStatus);
        assertTrue(host.runUntil(3000, () -> chat.getString(R.string.rtc_connected).equals(status.getText().toString())));
        host.top().findViewById(R.id.butCallHangup).performClick();
        // Hanging up a connected call sends the success text for an audio call and returns to the
        // chat.
        assertEquals(chat.getString(R.string.rtc_audiocallok), chatPush().MsgText);
        assertTrue(host.top() instanceof ActivityChatDetails);
        // Both call lines show their text in the chat.
        assertTrue(host.runUntil(5000, () -> ActivityChatDetails.adapter.getCount() == 2));
        for (int i = 0; i < 2; i++) {
            View line = ActivityChatDetails.adapter.getView(i, null, chat.findViewById(R.id.listview));
            assertEquals(View.VISIBLE, line.findViewById(R.id.llFrom).getVisibility());
            // Both call lines, the request and the result, are checked to show in the llFrom part
            // and to carry their own text in tvFromName.
            assertEquals(ActivityChatDetails.adapter.getItem(i).MsgText, ((TextView) line.findViewById(R.id.tvFromName)).getText().toString());
        }
    }

    @Test
    public void anIncomingVideoCallRingsIsAnsweredAndABusyPhoneRefusesASecond() throws Exception {
        together();
        // Budi joins the room before the request arrives, so answering can connect at once.
        budiInRoom("budimailexample12345");
        fromBudi(FcmInstanceIdService.FCM_MSG_CHATMSG, budiSays("Requesting Video Call... ID=budimailexample12345"));
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ConnectActivity));
        ConnectActivity call = (ConnectActivity) host.top();
        assertEquals("VIDEO", call.getIntent().getStringExtra("MODE"));
        assertEquals(budi.name, ((TextView) call.findViewById(R.id.tvCallParty)).getText().toString());
        // A second request arrives while the first one is ringing. After the answer the same
        // ConnectActivity is still on top, so the second opened no new call screen.
        fromBudi(FcmInstanceIdService.FCM_MSG_CHATMSG, budiSays("Requesting Audio Call... ID=budimailexample67890"));
        call.findViewById(R.id.butCallAnswer).performClick();
        TextView status = call.findViewById(R.id.tvCallStatus);
        assertTrue(host.runUntil(3000, () -> call.getString(R.string.rtc_connected).equals(status.getText().toString())));
        assertEquals(call, host.top());
        call.findViewById(R.id.butCallHangup).performClick();
        // One step lets the hang-up finish the activity before isFinishing is checked.
        host.step();
        assertTrue(call.isFinishing());
    }

    @Test
    public void anUnansweredCallIsReportedAsFailedAndARingingCallEndsWhenTheCallerGivesUp() throws Exception {
        together();
        ActivityChatDetails chat = open(friend, null);
        shadowOf(chat).clickMenuItem(R.id.action_chat_videortc);
        assertTrue(host.runUntil(3000, () -> host.top() instanceof ConnectActivity));
        // The request is consumed here so that the next chatPush gets the outcome.
        chatPush();   // the request, out before the hang-up
        host.top().findViewById(R.id.butCallHangup).performClick();
        assertTrue(host.runUntil(3000, () -> host.top() == chat));
        // Hanging up before anyone joins reports the video call as failed.
        assertEquals(chat.getString(R.string.rtc_videocallfail), chatPush().MsgText);

        fromBudi(FcmInstanceIdService.FCM_MSG_CHATMSG, budiSays("Requesting Audio Call... ID=budimailexample55555"));
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ConnectActivity));
        ConnectActivity call = (ConnectActivity) host.top();
        // Budi's "Audio call failed." text closes the call screen that is still ringing.
        fromBudi(FcmInstanceIdService.FCM_MSG_CHATMSG, budiSays("Audio call failed."));
        assertTrue(host.runUntil(5000, call::isFinishing));
        // The phone takes calls again.
        fromBudi(FcmInstanceIdService.FCM_MSG_CHATMSG, budiSays("Requesting Audio Call... ID=budimailexample66666"));
        // A fresh ConnectActivity opens for the next request, so the closed call left nothing
        // behind that would refuse it.
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ConnectActivity && host.top() != call));
    }

    @Test
    public void myLocationFromTheMapGoesIntoTheChat() throws Exception {
        together();
        ActivityChatDetails chat = open(friend, null);
        shadowOf(chat).clickMenuItem(R.id.action_chat_sendloc);   // asks for the location permission first
        // Lets the permission request be handled before the menu item is tried again.
        host.step();
        shadowOf(chat).clickMenuItem(R.id.action_chat_sendloc);
        assertTrue(host.runUntil(3000, () -> host.top() instanceof MapsActivity));
        MapsActivity map = (MapsActivity) host.top();
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(-6.2, 106.8));
        host.step();
        map.findViewById(R.id.floatingActionButton).performClick();
        String link = chatPush().MsgText;
        // The message carries the simulated coordinates twice, once as the map centre and once as
        // a red marker.
        assertTrue(link, link.contains("center=-6.2,106.8&markers=color:red|-6.2,106.8"));
    }

    @Test
    public void theGroupTrackerReportsMyPositionKeepsTheMembersAndTalks() throws Exception {
        together();
        // Granted before the tracker opens, unlike the single location share, which asks for it
        // first.
        shadowOf(host.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityChatDetails chat = open(null, group);
        shadowOf(chat).clickMenuItem(R.id.action_chat_track);
        assertTrue(host.runUntil(3000, () -> host.top() instanceof MapsActivity));
        MapsActivity map = (MapsActivity) host.top();
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(-6.25, 106.85));
        map.findViewById(R.id.cbTrackMode).performClick();
        // Turning tracker mode on sends an announcement push first, then a position report whose
        // text is "latitude,longitude".
        assertEquals("Tracker Mode Enabled", chatPush().MsgText);
        MessageDetails report = chatPush();
        assertEquals("TRACKER_REPORT", report.Email);
        assertEquals("-6.25,106.85", report.MsgText);

        budiToGroup("TRACKER_REPORT", "-6.26,106.86");
        // A member's TRACKER_REPORT is stored as one tracker row, not as a chat line. Latitude is
        // kept as the string before the comma.
        assertTrue(host.runUntil(5000, () -> db.TrackerGetAll().size() == 1));
        assertEquals("-6.26", db.TrackerGetAll().get(0).Latitude);

        // The map has its own hold-to-talk button with its own recorder, fed in the same way as
        // the chat's.
        hold(map.findViewById(R.id.fabMapBriker), 800, () -> mic(map.brik.GetPath()));
        assertEquals("audio/amr", chatPush().FileMime);

        map.findViewById(R.id.cbTrackMode).performClick();
        assertEquals("Tracker Mode Disabled", chatPush().MsgText);
        // Turning tracking off sends the disabled notice and empties the tracker table.
        assertEquals(0, db.TrackerGetAll().size());
    }

    @Test
    public void contentSharedIntoTheAppGoesToTheChosenPersonWithItsDescription() throws Exception {
        together();
        File pic = new File(Environment.getExternalStorageDirectory(), "DCIM/kebun.jpg");
        pic.getParentFile().mkdirs();
        // An all-black 32x24 JPEG, so the share goes through with real image bytes.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 24, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", pic);
        MessageDetails m = shareToBudi(pic, "image/jpeg", "Panen");
        assertEquals("image/jpeg", m.FileMime);
        assertTrue(m.MsgText, m.MsgText.startsWith("Panen ("));
        // The served name is the original file name with a prefix, joined by an underscore.
        assertTrue(m.FileDownloadLink, m.FileDownloadLink.endsWith("_kebun.jpg"));
        assertTrue(served("warga_file/" + m.FileDownloadLink).length > 0);

        // A shared document goes out as the file itself.
        File pdf = new File(Environment.getExternalStorageDirectory(), "Download/iuran.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), "%PDF-1.4 iuran".getBytes("UTF-8"));
        MessageDetails d = shareToBudi(pdf, "application/pdf", "Iuran");
        assertEquals("application/pdf", d.FileMime);
        // Polled with a longer wait because the document's upload can finish after its push.
        assertTrue(host.runUntil(10000, () -> new String(served("warga_file/" + d.FileDownloadLink)).equals("%PDF-1.4 iuran")));

        // So does a recording whose type the phone cannot tell.
        File amr = new File(Environment.getExternalStorageDirectory(), "Recordings/rapat.amr");
        amr.getParentFile().mkdirs();
        Files.write(amr.toPath(), VOICE.getBytes("UTF-8"));
        MessageDetails r = shareToBudi(amr, "audio/amr", "Rekaman");
        assertTrue(host.runUntil(10000, () -> new String(served("warga_file/" + r.FileDownloadLink)).equals(VOICE)));
    }

    // Another app shares the file from the media store; the user sends it to Budi with a description.
    MessageDetails shareToBudi(File f, String type, String description) {
        // The file's media-store Uri goes in EXTRA_STREAM, as a gallery or file app would share
        // it.
        host.app.startActivity(new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, media(f))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(5000, () -> host.top() instanceof DlgDataChooser));
        ((DlgDataChooser) host.top()).getListView().performItemClick(null, 1, 1);   // Send to a Person
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivitySelectFriend));
        // The friend's row is found by the name it shows, then its clickable layout is pressed.
        row(host.top().findViewById(R.id.recyclerView), budi.name).findViewById(R.id.lytFriendRow).performClick();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivityInputDialog));
        ((EditText) host.top().findViewById(R.id.edDlgInput1)).setText(description);
        host.top().findViewById(R.id.butDlgInputSave).performClick();
        // Returns the chat push the share produced, so each caller can check the mime type and the
        // served file.
        return chatPush();
    }

    @Test
    public void aNewConversationStartsFromTheChatTabAndALongPressDeletesIt() throws Exception {
        together();
        host.app.startActivity(new Intent(host.app, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivityMain));
        ActivityMain main = (ActivityMain) host.top();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        host.step();
        shadowOf(main).clickMenuItem(R.id.action_new_message);
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivitySelectFriend));
        row(host.top().findViewById(R.id.recyclerView), budi.name).findViewById(R.id.lytFriendRow).performClick();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivityChatDetails));
        ActivityChatDetails chat = (ActivityChatDetails) host.top();
        // Picking a friend opens a private chat whose KEY_FRIEND extra is that friend.
        assertEquals(budi.email, ((Warga) chat.getIntent().getParcelableExtra(ActivityChatDetails.KEY_FRIEND)).Email);
        ((EditText) chat.findViewById(R.id.text_content)).setText("Pak Budi, besok libur?");
        ((Button) chat.findViewById(R.id.btn_send)).performClick();
        chat.onBackPressed();
        assertTrue(host.runUntil(5000, () -> host.top() == main));

        // The conversation list shows the latest message text, which is how the row is found.
        RecyclerView list = main.messageFragment.getView().findViewById(R.id.recyclerView);
        row(list, "Pak Budi, besok libur?").findViewById(R.id.lyt_parent).performLongClick();
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals(0, db.GetListChatMsgByEmail(budi.email).size());
        assertEquals(0, db.SnippetGetAll().size());
        // Deleting removes the stored messages, the snippet and the list row.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    // The list's row that shows the text, laid out as on the screen.
    static View row(RecyclerView list, String text) {
        // Measures and lays out at a fixed 1080x1920 size so the RecyclerView binds its rows. Only
        // rows that fit in that area are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first laid-out row wins, so two rows showing the same text resolve to the upper
            // one.
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Walks the view tree depth first. A substring match in any descendant TextView is enough.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * The content mic writes and the voice-note checks compare against, as UTF-8.
     */
    static final String VOICE = "#!AMR\n voice";

    // What the microphone records into the recorder's file (Robolectric's recorder writes none).
    static void mic(String path) {
        try {
            Files.write(new File(path).toPath(), VOICE.getBytes("UTF-8"));
        } catch (java.io.IOException e) {
            // Rethrown unchecked so the helper can run inside a Runnable.
            throw new IllegalStateException(e);
        }
    }

    // Presses the view, holds it for the time while the app runs, and lets go.
    void hold(View v, long ms, Runnable whileHeld) {
        // Both events share this down time. The up event's time is read again after the wait, so
        // any clock time host.run let pass shows up as the press length.
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        if (whileHeld != null) whileHeld.run();
        // A zero hold skips running the app, giving a bare tap.
        if (ms > 0) host.run(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Stamped with the current time, so the fix is not stale when the location manager hands
        // it out.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    // The file as the server hands it out; empty while it is not there.
    static byte[] served(String file) {
        // The file name is appended under the server's file folder. Callers prefix it with
        // warga_file/ or group_file/.
        try (InputStream in = new URL("https://files.example/nwargakita/" + file).openStream()) {
            return in.readAllBytes();
        } catch (java.io.FileNotFoundException e) {
            return new byte[0];
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Budi's phone in a call room (the call engine's stand-in).
    static void budiInRoom(String room) {
        // The listener ignores both events; only joining the named room matters to the tests.
        new RoomClient(new RoomClient.Listener() {
            public void onConnected() {
            }

            public void onDisconnected() {
            }
        }).connect(room);
    }

    // A file put in the phone's media store (as the gallery or a download does).
    Uri media(File f) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, f.getPath());
        // Returns the new row's content Uri for the external volume. The app reads the file from
        // the path stored in DATA.
        return host.app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
    }
}
