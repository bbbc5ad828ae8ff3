/*
 * Drives the group features end to end through the app's own activities under Robolectric. Each
 * test signs a user in through an AppHost and builds server-side groups and members with
 * AppHost.Member web-service calls. It then opens ActivityMain and taps rows, menus and dialogs,
 * and finally checks the local Dbase and ConfigStorage, the server's replies and the pushes other
 * members receive. The static helpers below poll the host with runUntil or call host.step after
 * each tap, so asynchronous work lands before the next assertion. Group names carry
 * System.nanoTime, so every run searches and matches only rows it created itself.
 */
package zenvavia.com.wargakita1;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.firebaser.FcmInstanceIdService;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.SOSGroupLink;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.WargaPropGroup;
import zenvavia.com.wargakita1.model.Wfromto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Groups, driven from the app's own screens against the stand-in server.
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    @Test
    public void createAGroupFromTheGroupsTab() {
        AppHost host = new AppHost(null);
        host.signIn("Ana");
        ActivityMain main = openMain(host);
        shadowOf(main).clickMenuItem(R.id.action_addgroup);
        // "NEW" is the code of the chooser row that creates a group, as opposed to "SUBSCRIBE"
        // used for joining one.
        choose(host, "NEW");
        ActivityGroupInfo gi = groupInfo(host);
        // The nanoTime suffix makes the name unique, so the LIKE search on the server returns this
        // group first.
        String name = "Melati " + System.nanoTime();
        ((EditText) gi.findViewById(R.id.edGroupName)).setText(name);
        ((EditText) gi.findViewById(R.id.edGrpAddress)).setText("Jl. Melati 1");
        gi.findViewById(R.id.butGroupInfoSave).performClick();
        Dbase db = new Dbase(host.app);
        // GetListGroup stays null until the saved group reaches the local database; this polls for
        // up to 10000 ms.
        assertTrue(host.runUntil(10000, () -> db.GetListGroup() != null));
        // The account is fresh and owns only this group, so index 0 is the one just saved.
        TGroup g = db.GetListGroup().get(0);
        assertEquals(name, g.GroupName);
        // A second member queries the server by name, which proves the group was stored remotely
        // and not only on this phone.
        JSONObject found = new AppHost.Member("Budi").call("ws_getlistgroup_search", "Where", "WHERE GroupName LIKE '%" + name + "%'");
        assertEquals(g.GroupId, found.optJSONArray("response_record").optJSONObject(0).optString("GroupId"));
    }

    @Test
    public void searchForAGroupAndAskToJoinIt() throws Exception {
        AppHost host = new AppHost(null);
        Warga me = host.signIn("Indra");
        AppHost.Member admin = new AppHost.Member("Joko");
        String name = "Kenanga " + System.nanoTime();
        String gid = groupOf(admin, name);
        ActivityMain main = openMain(host);
        shadowOf(main).clickMenuItem(R.id.action_addgroup);
        // The SUBSCRIBE path asks for a name in ActivityInputDialog, and that text feeds the
        // search screen.
        choose(host, "SUBSCRIBE");
        input(host, name);
        ActivityGroupSearch search = waitFor(host, ActivityGroupSearch.class);
        row(host, search.findViewById(R.id.recyclerView), name).findViewById(R.id.lyt_parent).performClick();
        ActivityGroupInfo gi = groupInfo(host);
        // For a group this user is not in, the test expects this button, once confirmed with the
        // positive button, to file a join request.
        gi.findViewById(R.id.butGroupInfoUnsubscribe).performClick();
        press(host, DialogInterface.BUTTON_POSITIVE);

        // The local copy of the group is stored with the outgoing-pending type until an admin
        // answers.
        assertEquals(Constant.GROUP_JOIN_PENDING_OUTGOING, new Dbase(host.app).GetGroupById(gid).GroupType);
        // The admin's phone receives the request, whose classjson names the asker with the
        // WAIT_GROUP_APPROVAL status.
        JSONObject asked = new JSONObject(push(host, admin, "MEMBER_JOIN_REQUEST_APPROVAL").get("classjson"));
        assertEquals(me.WarId, asked.getJSONObject("WFrom").getLong("WarId"));
        assertEquals(Constant.WAIT_GROUP_APPROVAL, asked.getJSONObject("WFrom").getString("Status"));
    }

    @Test
    public void anAdminApprovesAJoinRequestInTheGroupChat() throws Exception {
        AppHost host = new AppHost(null);
        Warga me = host.signIn("Kiki");
        AppHost.Member owner = new AppHost.Member("Lukas");
        AppHost.Member lina = new AppHost.Member("Lina");
        String name = "Flamboyan " + System.nanoTime();
        // This user is added as an admin, so the join request lands in a chat this phone can
        // approve from.
        String gid = groupOf(owner, name, me);
        ActivityMain main = openMain(host);

        // Lina's phone asks the group to let her in, as ActivityGroupInfo's join does.
        MessageDetails ask = new MessageDetails("MEMBER_JOIN_REQUEST_APPROVAL", "YES", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
        // The request's fields follow what a joining phone puts in MessageDetails: sender identity
        // and token, waiting status, and the group.
        ask.MsgText = "Lina needs approval";
        ask.WFrom = new Warga(Long.parseLong(lina.warId), lina.name, "EMPTY");
        ask.WFrom.Email = lina.email;
        ask.WFrom.FCMID = lina.token;
        ask.WFrom.Status = Constant.WAIT_GROUP_APPROVAL;
        ask.XGroup = new Dbase(host.app).GetGroupById(gid);
        ask.GroupId = gid;
        ask.FileStatus = MessageDetails.STATUS_DELIVERED;
        // The request goes out through the group-send web service as a chat-message push with the
        // details serialized by Gson; check returns the reply JSON.
        AppHost.Member.check(lina.call("ws_fcmsendtogroup", "Message", FcmInstanceIdService.FCM_MSG_CHATMSG, "Title", name, "Body", ask.MsgText,
                "GroupId", gid, "FcmMessageDetails", new Gson().toJson(ask), "ClassName", MessageDetails.class.toString(), "UID", ask.UID));
        // One step lets this phone handle the push before the chat is opened.
        host.step();

        groupAction(host, main, name, "GROUP_CHAT");
        ActivityChatDetails chat = waitFor(host, ActivityChatDetails.class);
        ListView list = chat.findViewById(R.id.listview);
        assertTrue(host.runUntil(10000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        // The request arrived last, so it is the adapter's final item; getView builds that row so
        // its text can be read and tapped.
        View request = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertTrue(shows(request, "Lina"));
        request.findViewById(R.id.lyt_parent).performClick();
        // Tapping the request opens a confirmation, and its positive button approves the join.
        press(host, DialogInterface.BUTTON_POSITIVE);

        Map<String, String> approved = push(host, lina, "FCM_MSG_GRP_APPROVED");
        assertEquals(gid, new JSONObject(approved.get("classjson")).getString("GroupId"));
        // After approval the server lists the group for the new member, here as the first record.
        JSONArray groups = lina.call("ws_getlistgroup").optJSONArray("response_record");
        assertEquals(gid, groups.getJSONObject(0).getString("GroupId"));
    }

    @Test
    public void acceptOneGroupInvitationAndDeclineAnother() throws Exception {
        AppHost host = new AppHost(null);
        Warga me = host.signIn("Mira");
        AppHost.Member nanda = new AppHost.Member("Nanda");
        AppHost.Member oki = new AppHost.Member("Oki");
        String yes = "Anggrek " + System.nanoTime(), no = "Teratai " + System.nanoTime();
        String yesId = groupOf(nanda, yes), noId = groupOf(oki, no);
        // Both invitations are pushed straight to this phone's token, so both groups appear on the
        // groups tab as pending.
        invite(nanda, me, yesId, yes);
        invite(oki, me, noId, no);
        ActivityMain main = openMain(host);
        RecyclerView rv = main.groupsFragment.getView().findViewById(R.id.recyclerView);
        ConfigStorage cfg = new ConfigStorage(host.app);
        Dbase db = new Dbase(host.app);

        // Declining: tap the group's card, then the negative button of its dialog.
        row(host, rv, no).findViewById(R.id.lyt_parent).performClick();
        press(host, DialogInterface.BUTTON_NEGATIVE);
        // FindFLByGroup returning null shows the pending invitation entry for that group was
        // removed.
        assertEquals(null, cfg.FindFLByGroup(group(noId)));
        // The declined card must also drop out of the list within 5000 ms.
        assertTrue(host.runUntil(5000, () -> !shows(rv, no)));

        row(host, rv, yes).findViewById(R.id.lyt_parent).performClick();
        press(host, DialogInterface.BUTTON_POSITIVE);
        // Accepting stores the group locally and clears its pending invitation entry; both
        // conditions are polled together.
        assertTrue(host.runUntil(10000, () -> db.GetGroupById(yesId) != null && cfg.FindFLByGroup(group(yesId)) == null));
        // The group's other member is known at once: its card counts two.
        assertTrue(host.runUntil(10000, () -> shows(row(host, rv, yes), "Members : 2")));
        // The inviter is told of the new member with a MEMBER_JOIN push carrying the group id.
        assertEquals(yesId, new JSONObject(push(host, nanda, "MEMBER_JOIN").get("classjson")).getString("GroupId"));
        // The server's link list must hold a row pairing this user with the accepted group; the
        // check relies on WargaId being serialized just before GroupId.
        assertTrue(nanda.call("ws_getlinkgroup").toString().contains("\"WargaId\":\"" + me.WarId + "\",\"GroupId\":\"" + yesId + "\""));
        // The declined group's owner has no link row for this user at all.
        assertTrue(!oki.call("ws_getlinkgroup").toString().contains("\"WargaId\":\"" + me.WarId + "\""));
    }

    @Test
    public void editTheGroupItsPhotoAndSecurityThenLeaveIt() throws Exception {
        AppHost host = new AppHost(null);
        Warga me = host.signIn("Putri");
        AppHost.Member owner = new AppHost.Member("Rudi");
        String name = "Cempaka " + System.nanoTime();
        String gid = groupOf(owner, name, me);
        ActivityMain main = openMain(host);
        Dbase db = new Dbase(host.app);

        groupAction(host, main, name, "GROUP_INFO");
        ActivityGroupInfo gi = groupInfo(host);
        ((EditText) gi.findViewById(R.id.edGroupName)).setText(name + " Baru");
        // The feature-security toggle flips its state; the assertions at 184 and 185 expect it to
        // end at "NO".
        gi.findViewById(R.id.tbFeaSec).performClick();
        gi.findViewById(R.id.butGroupInfoSave).performClick();
        // Saving pushes an M_GROUP_UPDATE to the other member, carrying the new name and security
        // flag.
        JSONObject sent = new JSONObject(push(host, owner, "M_GROUP_UPDATE").get("classjson"));
        assertEquals(name + " Baru", sent.getString("GroupName"));
        assertEquals("NO", sent.getString("EnableFeaSecurity"));
        assertTrue(host.runUntil(10000, () -> "NO".equals(db.GetGroupById(gid).EnableFeaSecurity)));
        // Dismisses the dialog shown after the save, before the group is opened again under its
        // new name.
        press(host, DialogInterface.BUTTON_POSITIVE);

        groupAction(host, main, name + " Baru", "GROUP_INFO");
        gi = groupInfo(host);
        // Tapping the image starts a document pick, which pickDocument answers with a PNG.
        gi.findViewById(R.id.image).performClick();
        pickDocument(host, gi, "image/*");
        String photo = new JSONObject(push(host, owner, "M_GROUP_UPDATE").get("classjson")).getString("GroupPhoto");
        // The uploaded photo name starts with "groupinfo_" and ends in ".jpg"; the assertion
        // message shows the name on failure.
        assertTrue(photo, photo.startsWith("groupinfo_") && photo.endsWith(".jpg"));
        // Reading one byte from the photo host proves the upload reached the server.
        try (InputStream in = new URL("https://www.photohost.example/nwargakita/group_photo/" + photo).openStream()) {
            assertTrue(in.read() >= 0);
        }
        press(host, DialogInterface.BUTTON_POSITIVE);

        groupAction(host, main, name + " Baru", "GROUP_INFO");
        // On this screen Cancel leads to the leave confirmation; its positive button removes the
        // group locally and on the server.
        groupInfo(host).findViewById(R.id.butGroupInfoCancel).performClick();
        press(host, DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(10000, () -> db.GetGroupById(gid) == null));
        // The owner learns of the departure through a MEMBER_LEAVE push.
        assertEquals(gid, new JSONObject(push(host, owner, "MEMBER_LEAVE").get("classjson")).getString("GroupId"));
        assertTrue(!owner.call("ws_getlinkgroup").toString().contains("\"WargaId\":\"" + me.WarId + "\""));
    }

    @Test
    public void inviteAPersonAndSetAMembersRoles() throws Exception {
        AppHost host = new AppHost(null);
        Warga me = host.signIn("Sari");
        AppHost.Member owner = new AppHost.Member("Tono");
        AppHost.Member friend = new AppHost.Member("Umar");
        String name = "Dahlia " + System.nanoTime();
        String gid = groupOf(owner, name, me);
        // A second group with the friend puts the friend among people this user shares a group
        // with, so the friend's row can be picked at 223.
        groupOf(friend, "Tetangga " + System.nanoTime(), me);
        ActivityMain main = openMain(host);

        groupAction(host, main, name, "GROUP_INFO");
        ActivityGroupInfo gi = groupInfo(host);
        shadowOf(gi).clickMenuItem(R.id.action_grpinfo_addmember);
        // Item 0 of the add-member list dialog leads to ActivitySelectFriend.
        pick(host, 0);
        ActivitySelectFriend people = waitFor(host, ActivitySelectFriend.class);
        row(host, people.findViewById(R.id.recyclerView), "Umar").findViewById(R.id.lytFriendRow).performClick();
        // The text typed after picking the friend is the position offered in the invitation.
        input(host, "Warga");
        // The friend's phone gets the invite, naming this group and this user's email as the
        // sender.
        JSONObject invite = new JSONObject(push(host, friend, "FCM_MSG_WFROMTO_LINKFRIEND_INVITE_GROUP").get("classjson"));
        assertEquals(gid, invite.getJSONObject("WGroup").getString("GroupId"));
        assertEquals(me.Email, invite.getJSONObject("WFrom").getString("Email"));

        press(host, DialogInterface.BUTTON_POSITIVE);
        // This button opens the member list, where picking a member opens the roles dialog.
        gi.findViewById(R.id.bt_view_gallery).performClick();
        people = waitFor(host, ActivitySelectFriend.class);
        row(host, people.findViewById(R.id.recyclerView), "Tono").findViewById(R.id.lytFriendRow).performClick();
        ActivityInputDialog roles = waitFor(host, ActivityInputDialog.class);
        ((CheckBox) roles.findViewById(R.id.cbCanPatrol)).setChecked(true);
        // Saves the roles with "Satpam" as the position and patrol allowed; the change goes out as
        // an SQL fragment in MEMBER_WPG_CHANGE.
        input(host, "Satpam");
        Map<String, String> sent = push(host, owner, "MEMBER_WPG_CHANGE");
        JSONObject change = new JSONObject(sent.get("classjson"));
        // The fragment's column order is fixed, so the whole assignment list can be matched as one
        // substring.
        assertTrue(change.getString("sSql"), change.getString("sSql").contains("Position='Satpam',IsAdmin='YES',IsCanAddGuest='NO',IsCanPatrol='YES'"));
        Dbase db = new Dbase(host.app);
        // The local member properties reflect the change at once, without waiting for the server.
        WargaPropGroup wpg = db.GetPropGroup(Long.parseLong(owner.warId), Long.parseLong(gid));
        assertEquals("Satpam", wpg.Position);
        assertEquals("YES", wpg.IsCanPatrol);
        assertTrue(owner.call("ws_getlinkgroup").toString().contains("\"Position\":\"Satpam\",\"IsAdmin\":\"YES\",\"IsCanAddGuest\":\"NO\",\"IsCanPatrol\":\"YES\""));

        // The next change comes from another admin's phone, and this phone stores it too.
        change.put("UID", change.getString("UID") + "b");
        // The copy rewrites position and patrol in the SQL, so the values stored at 250 and 251
        // can come only from this push.
        change.put("sSql", change.getString("sSql").replace("'Satpam'", "'Ketua RT'").replace("IsCanPatrol='YES'", "IsCanPatrol='NO'"));
        // The edited change is pushed to this phone's own token with the same message, title, body
        // and class name as the one sent before.
        friend.fcm(FirebaseInstanceId.getInstance().getToken(), "message", sent.get("message"), "title", sent.get("title"), "body", sent.get("body"),
                "classname", sent.get("classname"), "classjson", change.toString());
        assertTrue(host.runUntil(10000, () -> "Ketua RT".equals(db.GetPropGroup(Long.parseLong(owner.warId), Long.parseLong(gid)).Position)));
        assertEquals("NO", db.GetPropGroup(Long.parseLong(owner.warId), Long.parseLong(gid)).IsCanPatrol);
    }

    @Test
    public void setMyPrivacyAndTheGroupsLocalOptions() throws Exception {
        AppHost host = new AppHost(null);
        Warga me = host.signIn("Vina");
        AppHost.Member owner = new AppHost.Member("Wawan");
        String name = "Kamboja " + System.nanoTime();
        String gid = groupOf(owner, name, me);
        String other = groupOf(owner, "Kenari " + System.nanoTime(), me);
        ActivityMain main = openMain(host);
        groupAction(host, main, name, "GROUP_INFO");
        ActivityGroupInfo gi = groupInfo(host);
        // Choosing private asks for confirmation; after it, the privacy for this group is stored
        // locally and on the server.
        gi.findViewById(R.id.radio_private).performClick();
        press(host, DialogInterface.BUTTON_POSITIVE);
        Dbase db = new Dbase(host.app);
        assertTrue(host.runUntil(10000, () -> "PRIVATE".equals(db.GetMySelfPrivacyForThisGroup(gid))));
        // The server row is matched as one serialized substring, so field order and every role
        // value must match exactly.
        assertTrue(owner.call("ws_getlinkgroup").toString().contains("\"WargaId\":\"" + me.WarId + "\",\"GroupId\":\"" + gid
                + "\",\"Position\":\"ADMIN\",\"IsAdmin\":\"YES\",\"IsCanAddGuest\":\"NO\",\"IsCanPatrol\":\"NO\",\"PrivacySetting\":\"PRIVATE\""));

        // Feed only: the group's chat no longer lands here; muted walkie-talkie is kept per group.
        gi.findViewById(R.id.tobuFeedOnly).performClick();
        gi.findViewById(R.id.tobuGrpMuteBriker).performClick();
        // The mute setting for walkie-talkie is kept in ConfigStorage per group, and reads 1 once
        // turned on.
        assertEquals(1, new ConfigStorage(host.app).IsGroupMuteBriker(gid));
        groupChat(owner, db.GetGroupById(gid), "Ronda malam ini");
        groupChat(owner, db.GetGroupById(other), "Arisan besok");
        // The message to the other group arriving shows the pushes were handled; it marks when the
        // feed-only group's message would have arrived too.
        assertTrue(host.runUntil(10000, () -> db.GetListChatMsgByGroupId(other).size() == 1));
        // The extra 500 ms gives the first chat time to land, so the zero count below means it was
        // dropped.
        host.run(500);
        assertEquals(0, db.GetListChatMsgByGroupId(gid).size());
    }

    /** The member's phone sends a chat to the group, as ActivityChatDetails does. */
    private static void groupChat(AppHost.Member from, TGroup g, String text) {
        // The fields match what a group chat carries from a member's phone; unlike the join
        // request it sets no token or status on the sender.
        MessageDetails m = new MessageDetails("GRPCHAT", "YES", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
        m.MsgText = text;
        m.WFrom = new Warga(Long.parseLong(from.warId), from.name, "EMPTY");
        m.WFrom.Email = from.email;
        m.XGroup = g;
        m.GroupId = g.GroupId;
        m.FileStatus = MessageDetails.STATUS_DELIVERED;
        // Sent as a chat-message push to every member of g, this phone included.
        AppHost.Member.check(from.call("ws_fcmsendtogroup", "Message", FcmInstanceIdService.FCM_MSG_CHATMSG, "Title", g.GroupName, "Body", text,
                "GroupId", g.GroupId, "FcmMessageDetails", new Gson().toJson(m), "ClassName", MessageDetails.class.toString(), "UID", m.UID));
    }

    @Test
    public void linkTwoGroupsForSosRequestViewAndApprove() throws Exception {
        AppHost host = new AppHost(null);
        Warga me = host.signIn("Yanti");
        AppHost.Member owner = new AppHost.Member("Zaki");
        AppHost.Member other = new AppHost.Member("Ayu");
        String mine = "Seroja " + System.nanoTime(), theirs = "Melur " + System.nanoTime(), asking = "Tanjung " + System.nanoTime();
        String mineId = groupOf(owner, mine, me);
        String theirsId = groupOf(other, theirs), askingId = groupOf(other, asking);
        // The other member's "asking" group requests an SOS link to this user's group, which later
        // shows as needing approval here.
        AppHost.Member.check(other.call("ws_addsoslinkgroup", "MyGroupId", askingId, "TargetGroupId", mineId));
        ActivityMain main = openMain(host);
        groupAction(host, main, mine, "GROUP_INFO");
        ActivityGroupInfo gi = groupInfo(host);

        // The first pass asks for a link to the other group; the second repeats the same search
        // and the dialog reports that the link now exists.
        for (String expected : new String[]{"SOS Link Requested", "SOS Link Exist"}) {
            gi.findViewById(R.id.bt_view_soslink2).performClick();
            input(host, theirs);
            ActivityGroupSearch search = waitFor(host, ActivityGroupSearch.class);
            row(host, search.findViewById(R.id.recyclerView), theirs).findViewById(R.id.lyt_parent).performClick();
            // Polls until a platform AlertDialog shows the expected message.
            assertTrue(host.runUntil(10000, () -> AppHost.dialog() instanceof android.app.AlertDialog && shows(AppHost.dialog().getWindow().getDecorView(), expected)));
            press(host, DialogInterface.BUTTON_POSITIVE);
        }
        // Seen from the target group, the new link waits for its approval.
        assertTrue(other.call("ws_getlistsoslink", "GroupId", theirsId).toString().contains("NEED APPROVAL"));

        gi.findViewById(R.id.bt_view_soslink).performClick();
        // The link list dialog shows the incoming request as NEED APPROVAL and this group's own
        // outgoing request as PENDING.
        assertTrue(host.runUntil(10000, () -> AppHost.dialog() != null && shows(AppHost.dialog().getWindow().getDecorView(), asking + " - NEED APPROVAL")));
        assertTrue(shows(AppHost.dialog().getWindow().getDecorView(), theirs + " - PENDING"));
        List<SOSGroupLink> links = new Dbase(host.app).GetListSOSLinkGroup();
        // The test expects the dialog to list links in the same order as GetListSOSLinkGroup, so
        // the incoming link's index there is picked.
        int i = links.get(0).ELinkedGroupId.equals(askingId) ? 0 : 1;
        pick(host, i);
        // Confirming approves the incoming link; the server then reports it APPROVED from the
        // asking group's side.
        press(host, DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(10000, () -> other.call("ws_getlistsoslink", "GroupId", askingId).toString().contains("APPROVED")));
    }

    // ------------------------------------------------------------- driving the screens

    /** ActivityMain as the launcher's second screen shows it, its service bound. */
    static ActivityMain openMain(AppHost host) {
        // The group tip is marked done before launch.
        new ConfigStorage(host.app).SetTipGroupDone(true);
        // The activity is started from the application context, which Android requires to carry
        // FLAG_ACTIVITY_NEW_TASK.
        host.app.startActivity(new Intent(host.app, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ActivityMain main = waitFor(host, ActivityMain.class);
        // The lists come in with the groups last; a new account with no group is offered the
        // family wizard then: not now.
        Dbase db = new Dbase(host.app);
        // Waits until either the wizard is on top or the group list has settled as inMyGroups
        // defines it.
        assertTrue(host.runUntil(15000, () -> host.top() instanceof WizardActivity || inMyGroups(db)));
        // The extra 500 ms lets a wizard that opens just after the lists settle come up before the
        // check below.
        host.run(500);
        if (host.top() instanceof WizardActivity) {
            // Back closes the wizard so later taps reach ActivityMain.
            host.top().onBackPressed();
            host.step();
        }
        return main;
    }

    /**
     * True only when groups exist locally and each is either an incoming pending invitation or one
     * this user already belongs to; a null list or a zero count gives false.
     */
    private static boolean inMyGroups(Dbase db) {
        List<TGroup> l = db.GetListGroup();
        if (l == null || db.GetGroupCount() == 0) return false;
        for (TGroup g : l)
            if (!Constant.GROUP_INVITE_PENDING_INCOMING.equals(g.GroupType) && !db.IsMyselfInGroup(g.GroupId)) return false;
        return true;
    }

    static <T extends Activity> T waitFor(AppHost host, Class<T> cls) {
        // On timeout the message names the missing activity and what the host showed.
        assertTrue("no " + cls.getSimpleName() + " over " + host.shown, host.runUntil(10000, () -> host.top(cls) != null));
        return host.top(cls);
    }

    /** A group on the server made by the admin, with the given members added as admins. */
    static String groupOf(AppHost.Member admin, String name, Warga... members) {
        // ws_addgroup returns the new group's id as NewInsertId; check returns the reply so it can
        // be read.
        String gid = AppHost.Member.check(admin.call("ws_addgroup", "GroupName", name, "Address", "Jl. Mawar 5",
                "GroupPhoto", "EMPTY", "PICEmail", admin.email, "PICName", admin.name)).optString("NewInsertId");
        // Each listed member is linked as an ADMIN with IsAdmin YES; with no members the group
        // holds only its creator.
        for (Warga w : members)
            AppHost.Member.check(admin.call("ws_sendtogroup", "GroupId", gid, "WargaId", Long.toString(w.WarId), "Position", "ADMIN", "IsAdmin", "YES"));
        return gid;
    }

    /** Taps the group on the groups tab and picks the action (a code of R.array.groupactionselectcode). */
    static void groupAction(AppHost host, ActivityMain main, String group, String action) {
        // The groups tab's list lives in ActivityMain's groupsFragment, so its view must already
        // be created.
        RecyclerView rv = main.groupsFragment.getView().findViewById(R.id.recyclerView);
        row(host, rv, group).findViewById(R.id.lyt_parent).performClick();
        choose(host, action);
    }

    /** ActivityGroupInfo once drawn, its service bound. */
    static ActivityGroupInfo groupInfo(AppHost host) {
        ActivityGroupInfo gi = waitFor(host, ActivityGroupInfo.class);
        // Ready means the activity's service is bound and its progress bar has gone, so taps reach
        // loaded data.
        assertTrue(host.runUntil(10000, () -> gi.MyService != null && gi.findViewById(R.id.pbGroupInfo).getVisibility() == View.GONE));
        return gi;
    }

    /** The phone's document picker answers the activity with a picture the user picks. */
    static void pickDocument(AppHost host, Activity a, String type) throws java.io.IOException {
        // An 8 by 8 PNG in the app's files directory serves as the picked picture.
        File png = new File(host.app.getFilesDir(), "rumah.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Robolectric delivers the result to the request whose started intent matches this one, so
        // action, category and type must equal what the activity launched; the data is a
        // FileProvider content Uri for the PNG.
        shadowOf(a).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type),
                Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(host.app, "zenvavia.com.wargakita1.provider", png)));
        host.step();
    }

    /** The next push that reaches the member's phone with this message code, or a group chat of this kind. */
    static Map<String, String> push(AppHost host, AppHost.Member m, String message) {
        List<Map<String, String>> got = new ArrayList<>();
        assertTrue("no " + message, host.runUntil(15000, () -> {
            got.addAll(m.pushes());
            while (!got.isEmpty() && !message.equals(got.get(0).get("message"))
                    && !got.get(0).getOrDefault("classjson", "").contains("\"Email\":\"" + message + "\"")) got.remove(0);
            return !got.isEmpty();
        }));
        return got.get(0);
    }

    /** The inviter's phone asks the person into the group, as ActivityGroupInfo's invite does. */
    private static void invite(AppHost.Member from, Warga to, String gid, String name) {
        // The sender's identity and token, the recipient and the invite code mirror what the
        // inviting phone sends.
        Wfromto w = new Wfromto();
        w.WFrom = new Warga(Long.parseLong(from.warId), from.name, "EMPTY");
        w.WFrom.Email = from.email;
        w.WFrom.FCMID = from.token;
        w.WTo = to;
        w.WGroup = group(gid);
        w.WGroup.GroupName = name;
        w.MessageCode = FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_INVITE_GROUP;
        w.Body = "Invite to Group : " + name;
        // Sent to this phone's own token, so the invitation arrives as if pushed by the inviter.
        from.fcm(FirebaseInstanceId.getInstance().getToken(), "message", w.MessageCode, "title", from.name, "body", w.Body,
                "classname", Wfromto.class.toString(), "classjson", new Gson().toJson(w));
    }

    /**
     * A minimal group with fixed type, PIC email and restricted join mode around the given id,
     * used for the invitations and the pending-invitation lookups.
     */
    private static TGroup group(String gid) {
        TGroup g = new TGroup();
        g.GroupId = gid;
        g.GroupType = "BUSINESS";
        g.PICEmail = "pic@mail.example";
        g.GroupJoinMode = "RESTRICTED";
        return g;
    }

    /** Picks an item of the list dialog showing. */
    static void pick(AppHost host, int i) {
        assertTrue("no list", host.runUntil(10000, () -> AppHost.dialog() != null));
        // The app shows both support and platform AlertDialogs, so the list view is fetched from
        // whichever kind is showing.
        ListView lv = AppHost.dialog() instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) AppHost.dialog()).getListView() : ((android.app.AlertDialog) AppHost.dialog()).getListView();
        // The click uses a null view, with position and id both set to i.
        lv.performItemClick(null, i, i);
        host.step();
    }

    /** Picks the row of the given code in DlgDataChooser. */
    static void choose(AppHost host, String code) {
        DlgDataChooser d = waitFor(host, DlgDataChooser.class);
        ListView lv = d.getListView();
        // The code's index in the chooser's code array is the row to click, so the code must
        // appear there.
        int i = Arrays.asList(d.code).indexOf(code);
        lv.performItemClick(null, i, i);
        host.step();
    }

    /** Types into ActivityInputDialog's first field and presses its save button. */
    static void input(AppHost host, String text) {
        ActivityInputDialog d = waitFor(host, ActivityInputDialog.class);
        ((EditText) d.findViewById(R.id.edDlgInput1)).setText(text);
        d.findViewById(R.id.butDlgInputSave).performClick();
        host.step();
    }

    /** Presses a button of the dialog showing (support or platform AlertDialog), once it shows one. */
    static void press(AppHost host, int which) {
        // Waits until the requested button exists and is visible; a button hidden in the dialog
        // counts as absent.
        assertTrue("no dialog button", host.runUntil(10000, () -> button(AppHost.dialog(), which) != null));
        button(AppHost.dialog(), which).performClick();
        host.step();
    }

    private static View button(Dialog d, int which) {
        // Any other kind of dialog yields no button, so press keeps waiting.
        View b = d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(which)
                : d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which) : null;
        return b != null && b.getVisibility() == View.VISIBLE ? b : null;
    }

    /** The list row showing the text, laid out as on the screen. */
    static View row(AppHost host, RecyclerView rv, String text) {
        for (int tries = 0; tries < 100; tries++) {
            // With no window attached, the list is measured and laid out at a fixed 720 by 4000 so
            // its rows exist as children.
            rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 720, 4000);
            for (int i = 0; i < rv.getChildCount(); i++)
                if (shows(rv.getChildAt(i), text)) return rv.getChildAt(i);
            // Between tries the host runs 100 ms, so the search spans about 100 rounds before
            // failing.
            host.run(100);
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Walks the view tree depth first and reports whether any TextView contains the text as a
     * substring.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().contains(text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
