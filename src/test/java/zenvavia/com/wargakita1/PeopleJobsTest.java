/*
 * Drives the app's people screens end to end under Robolectric. Each test signs a user in through
 * AppHost, sets up other members by calling server services as AppHost.Member, then clicks through
 * activities. It checks the screen, the server's lists, local storage and members' pushes. Helpers
 * build shared setups, such as a group holding the user or an incoming invite sent as a push whose
 * notification is tapped, and lay out the people list by hand to find rows. Fake NFC tags keep
 * whatever is written in the shared written slot and read it back. JUnit makes a new instance for
 * every test method, so each test gets its own host.
 */
package zenvavia.com.wargakita1;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import zenvavia.com.wargakita1.adapter.FriendsListAdapter;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.firebaser.FcmInstanceIdService;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.Wfromto;
import zenvavia.com.wargakita1.utils.MyEncrDecr;
import zenvavia.com.wargakita1.utils.MyNFC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Profiles, cards, ratings, residents in and out, statuses, people and their links.
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
    /**
     * Built per test instance, so no signed-in user, members or pushes carry over from one test to
     * the next.
     */
    final AppHost host = new AppHost(null);

    <T extends Activity> T start(Intent in, Class<T> cls) {
        // NEW_TASK is added because the start comes from the application context, not from an
        // activity, and Android refuses such a start without it.
        host.app.startActivity(in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The step lets the start run before host.top(cls) is asked for the screen in front, typed
        // as cls.
        host.step();
        return host.top(cls);
    }

    /**
     * Opens the profile screen for w and waits up to five seconds until its MyService field is
     * set; tests click profile buttons only after that, and the assert fails the test if it never
     * happens.
     */
    ActivityFriendDetails profile(Warga w) {
        ActivityFriendDetails a = start(new Intent(host.app, ActivityFriendDetails.class)
                .putExtra(ActivityFriendDetails.KEY_FRIEND, w), ActivityFriendDetails.class);
        assertTrue(host.runUntil(5000, () -> a.MyService != null));
        return a;
    }

    // A group made by the other member, with me in it.
    static String group(AppHost.Member m, Warga me, String name) {
        // ws_addgroup makes m the group's creator and contact; the reply's NewInsertId is the new
        // group's id, which the caller keeps.
        String gid = AppHost.Member.check(m.call("ws_addgroup", "GroupName", name, "Address", "Jl. Kenanga 3",
                "GroupPhoto", "g.jpg", "PICEmail", m.email, "PICName", m.name)).optString("NewInsertId");
        // Putting the user in m's group makes m and the user share a group, which is what lets m
        // show on the user's people list in later tests.
        AppHost.Member.check(m.call("ws_sendtogroup", "WargaId", Long.toString(me.WarId), "GroupId", gid));
        return gid;
    }

    // The person whose field has the value, among those the server lists to the member.
    static JSONObject listed(AppHost.Member m, String field, Object value) {
        // The query is sent with Level USER and WSDOwnerEmail EMPTY; when the reply has no
        // response_record, optJSONArray gives null and the loop below treats it as an empty list.
        JSONArray l = m.call("ws_getlistwarga_v35", "Level", "USER", "WSDOwnerEmail", "EMPTY").optJSONArray("response_record");
        // Both sides are compared as strings, so a long WarId matches the server's text; the first
        // match wins, and a missing field reads as an empty string that matches nothing given.
        for (int i = 0; l != null && i < l.length(); i++) if (l.optJSONObject(i).optString(field).equals(value.toString())) return l.optJSONObject(i);
        return null;
    }

    /**
     * The member's own server record, found by its WarId; tests turn it into a Warga with Gson to
     * open a profile or fill an invite.
     */
    static JSONObject row(AppHost.Member m) {
        return listed(m, "WarId", m.warId);
    }

    // The main screen on its people page.
    ActivityMain people() {
        ActivityMain main = start(new Intent(host.app, ActivityMain.class), ActivityMain.class);
        // Switches the pager to the page that holds friendFragment, found by its index in pages;
        // the step lets the page settle before rows are looked for.
        main.viewPager.setCurrentItem(main.pages.indexOf(main.friendFragment));
        host.step();
        return main;
    }

    // The people list's row whose name starts with name, laid out as the screen shows it.
    static FriendsListAdapter.ViewHolder row(Activity a, RecyclerView rv, String name) {
        // With rv null the list is looked up by id on the activity itself, as on the select-friend
        // screen.
        if (rv == null) rv = a.findViewById(R.id.recyclerView);
        // Nothing draws under the test, so view holders exist only after an explicit measure and
        // layout; the fixed 1080 by 6000 size lets these short lists fit without scrolling.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for a position that is not laid out, and
            // the null check skips it.
            FriendsListAdapter.ViewHolder h = (FriendsListAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(i);
            // startsWith lets a row match even when its name text has more after the given name.
            if (h != null && h.name.getText().toString().startsWith(name)) return h;
        }
        return null;
    }

    static FriendsListAdapter.ViewHolder row(ActivityMain main, String name) {
        // The people page's list is taken from inside friendFragment's view rather than searched
        // on the whole activity.
        return row(main, (RecyclerView) main.friendFragment.getView().findViewById(R.id.recyclerView), name);
    }

    /**
     * Message code of a link invite; tests send it in invites and look for it among members'
     * pushes.
     */
    static final String INVITE = FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_INVITE;

    // The member's phone asks me to link, as its app does; I tap the notification and the people
    // page shows the request.
    void invitedBy(AppHost.Member m, Warga me, ActivityMain main) throws Exception {
        // Builds the invite the way the inviter's phone would: WFrom is m's server record, WTo is
        // the user and MessageCode is the invite code.
        Wfromto inv = new Wfromto();
        inv.WFrom = new Gson().fromJson(row(m).toString(), Warga.class);
        inv.WTo = me;
        inv.MessageCode = INVITE;
        // Sent as a message to this device's FCM token, with the Wfromto class name and the
        // invite's JSON in classname and classjson.
        m.fcm(FirebaseInstanceId.getInstance().getToken(), "message", INVITE, "title", m.name, "body", "",
                "classname", Wfromto.class.toString(), "classjson", new Gson().toJson(inv));
        // Waits for the notification the app posts for the invite, picked out by its title equal
        // to m's name; the one-element array lets the lambda keep what it finds.
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        android.app.Notification[] n = new android.app.Notification[1];
        assertTrue(host.runUntil(5000, () -> {
            for (android.app.Notification x : shadowOf(nm).getAllNotifications())
                if (m.name.equals(String.valueOf(x.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) n[0] = x;
            return n[0] != null;
        }));
        // Sending the notification's content intent acts as the user's tap on it.
        n[0].contentIntent.send();
        // The request then shows as a row starting with m's name on the people page.
        assertTrue(host.runUntil(5000, () -> row(main, m.name) != null));
    }

    /**
     * True when w is in the list the server gives m, which is how tests check a link from m's
     * side.
     */
    static boolean lists(AppHost.Member m, Warga w) {
        return listed(m, "WarId", w.WarId) != null;
    }

    /**
     * Clicks the item at that position in the support-library AlertDialog showing; the cast fails
     * if AppHost.dialog() returns another kind.
     */
    static void pick(int item) {
        ((AlertDialog) AppHost.dialog()).getListView().performItemClick(null, item, item);
    }

    /**
     * First push m has received whose message field equals message, or null when there is none
     * yet.
     */
    static Map<String, String> push(AppHost.Member m, String message) {
        for (Map<String, String> p : m.pushes()) if (message.equals(p.get("message"))) return p;
        return null;
    }

    // A writable NDEF tag as the NFC service hands it over; what is written to it lands in written[0].
    final NdefMessage[] written = new NdefMessage[1];

    /**
     * Builds a Tag with the given id whose tag service is a dynamic proxy, plus an extras bundle
     * with a maximum length of 1024 and the given card state and type values.
     */
    Tag tag(byte[] id) {
        Bundle ndef = new Bundle();
        ndef.putInt("ndefmaxlength", 1024);
        ndef.putInt("ndefcardstate", 2);
        ndef.putInt("ndeftype", 2);
        INfcTag svc = (INfcTag) java.lang.reflect.Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, (p, m, args) -> {
                    // args[1] is ndefWrite's message; it goes to the one shared written slot, so
                    // every tag made here reads back the last message written to any of them.
                    if (m.getName().equals("ndefWrite")) written[0] = (NdefMessage) args[1];
                    if (m.getName().equals("ndefRead")) return written[0];
                    Class<?> r = m.getReturnType();
                    // Any other call answers true for a boolean, 0 for an int and null for
                    // anything else.
                    return r == boolean.class ? (Object) true : r == int.class ? (Object) 0 : null;
                });
        Tag t = new Tag(id, new int[]{6}, new Bundle[]{ndef}, 1, 0L, svc);
        t.setConnectedTechnology(6);   // Robolectric's shadow of connect() leaves it unset
        return t;
    }

    // The tag held to the phone: the NFC service sends it to the screen's foreground dispatch.
    void touch(Tag t, String action) throws Exception {
        // Fills the PendingIntent that the screen in front gave for foreground dispatch with an
        // intent holding the tag, then sends it.
        shadowOf(NfcAdapter.getDefaultAdapter(host.app)).getIntent()
                .send(host.app, 0, new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, t));
        // The step lets the screen handle the tag before the test checks it.
        host.step();
    }

    /**
     * Turns on NFC hardware, the NFC system feature and an enabled adapter; tests call it before
     * any screen starts.
     */
    static void nfcOn(AppHost host) {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(host.app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(host.app)).setEnabled(true);
    }

    @Test
    public void myProfileEditIsSavedOnTheServerAndToldToMyGroup() throws Exception {
        // signIn returns the user's Warga; the password it sets, pw- followed by the name, must
        // survive the save checked below.
        Warga me = host.signIn("Ana");
        AppHost.Member budi = new AppHost.Member("Budi");
        // Budi's group holds the user, so Budi is the one who should hear about the profile
        // change.
        group(budi, me, "RT 01");
        ActivityFriendDetails a = profile(me);
        ((EditText) a.findViewById(R.id.edAboutPhone)).setText("0812-555");
        ((EditText) a.findViewById(R.id.edAboutVehicle)).setText("B 1234 XY");
        // After Save, the profile stored in ConfigStorage is read again and again until its phone
        // shows the new value, up to ten seconds.
        a.findViewById(R.id.butAboutSave).performClick();
        ConfigStorage cfg = new ConfigStorage(host.app);
        assertTrue(host.runUntil(10000, () -> "0812-555".equals(cfg.GetMyProfile().Phone)));
        Warga stored = cfg.GetMyProfile();
        assertEquals("B 1234 XY", stored.Vehicle);
        // The stored password must still be the one signIn set, even after the edit.
        assertEquals("pw-Ana", stored.Password);
        // Budi's M_WARGA_UPDATE push carries the updated Warga as JSON in classjson.
        JSONObject w = new JSONObject(push(budi, "M_WARGA_UPDATE").get("classjson"));
        assertEquals("0812-555", w.getString("Phone"));
    }

    @Test
    public void aMemberCardIsWrittenOnATagAndItsIdSavedInTheProfile() throws Exception {
        nfcOn(host);
        Warga me = host.signIn("Citra");
        ActivityFriendDetails a = profile(me);
        // The card button opens ActivityWriteTag for the user's member card.
        a.findViewById(R.id.imgButCardId).performClick();
        host.step();
        ActivityWriteTag w = host.top(ActivityWriteTag.class);
        // The tag is presented before write is pressed; ACTION_TAG_DISCOVERED is the action sent
        // to this screen.
        touch(tag(new byte[]{0x0a, (byte) 0xb2, 0x7f, 0x01}), NfcAdapter.ACTION_TAG_DISCOVERED);
        w.findViewById(R.id.butCPWrite).performClick();
        host.step();
        // A successful write finishes the write-tag screen.
        assertTrue(w.isFinishing());
        // The record's payload begins with a status byte and, here, a two-letter language code, so
        // substring(3) leaves only the encrypted text.
        String text = new String(written[0].getRecords()[0].getPayload(), "UTF-8").substring(3);
        // The card text is the name, then Card: with the address, then 0, joined by semicolons and
        // encrypted with MyNFC.sKey.
        assertEquals("Citra;Card:" + me.Address + ";0", new MyEncrDecr().decrypt(text, MyNFC.sKey));
        // Back on the profile, the tag ID shows as 0x and its bytes in hex: 0a, b2, 7f, 01 give
        // 0x0ab27f01.
        assertEquals("0x0ab27f01", ((TextView) a.findViewById(R.id.tvNFCID)).getText().toString());
        a.findViewById(R.id.butAboutSave).performClick();
        ConfigStorage cfg = new ConfigStorage(host.app);
        // The NFCID reaches the stored profile only when Save is pressed, so the test waits on
        // ConfigStorage.
        assertTrue(host.runUntil(10000, () -> "0x0ab27f01".equals(cfg.GetMyProfile().NFCID)));
    }

    @Test
    public void aRatingIsSavedInTheRatedMembersProfile() throws Exception {
        host.signIn("Dewi");
        AppHost.Member eko = new AppHost.Member("Eko");
        // Eko's record with IsRatingEnabled set to YES, which makes the profile offer the rating
        // button.
        Warga w = new Gson().fromJson(row(eko).put("IsRatingEnabled", "YES").toString(), Warga.class);
        ActivityFriendDetails a = profile(w);
        a.findViewById(R.id.cvbutStartRating).performClick();
        host.step();
        ActivityDlgRating r = host.top(ActivityDlgRating.class);
        ((RatingBar) r.findViewById(R.id.SetRatingBar)).setRating(4);
        r.findViewById(R.id.butRatingSave).performClick();
        // Waits until the server's RatingValue for Eko equals the 4 stars set; optInt gives 0
        // while the field is absent.
        assertTrue(host.runUntil(10000, () -> row(eko).optInt("RatingValue") == 4));
        // Once the rating is saved, the open profile hides its rating button.
        assertEquals(View.GONE, a.findViewById(R.id.cvbutStartRating).getVisibility());
    }

    @Test
    public void aGuardReadsAResidentsCardInScanModeAndRecordsHerGoingOut() throws Exception {
        nfcOn(host);
        Warga me = host.signIn("Hadi");
        AppHost.Member gita = new AppHost.Member("Gita");
        String gid = group(gita, me, "Perumahan Asri");
        // Makes the user a SECURITY member of Gita's group who can patrol but not add guests.
        AppHost.Member.check(gita.call("ws_updatewpg", "GroupId", gid, "WargaId", Long.toString(me.WarId), "Position", "SECURITY",
                "IsAdmin", "NO", "IsCanAddGuest", "NO", "IsCanPatrol", "YES"));
        // Gives Gita a card ID on the server; the app must load it before a scan can match her.
        AppHost.Member.check(gita.call("ws_updateprofile_v35", "WargaId", gita.warId, "NFCID", "0x11223344",
                "Photo", "EMPTY", "RatingValue", "1"));
        ActivityMain main = start(new Intent(host.app, ActivityMain.class), ActivityMain.class);
        Dbase db = new Dbase(host.app);
        // Waits until the local Dbase knows Gita by that card ID within this group.
        assertTrue(host.runUntil(10000, () -> db.GetWargaByCardIdAndGroupId("0x11223344", gid) != null));
        // Preloads the shared written slot, so any tag touched next reads back Gita's encrypted
        // card text.
        written[0] = new NdefMessage(new android.nfc.NdefRecord[]{android.nfc.NdefRecord.createTextRecord("en",
                new MyEncrDecr().encrypt("Gita;Card:Blok B 7;0", MyNFC.sKey))});
        // Outside Scan Mode a card opens nobody.
        touch(tag(new byte[]{0x11, 0x22, 0x33, 0x44}), NfcAdapter.ACTION_NDEF_DISCOVERED);
        // Outside scan mode the card gives the not-scanned toast, and the main screen stays in
        // front.
        assertEquals(host.app.getString(R.string.main_notscantag), ShadowToast.getTextOfLatestToast());
        assertEquals(main, host.top());
        shadowOf(main).clickMenuItem(R.id.action_scanmode);
        // Scan mode is switched on from the menu by taking the first item of its dialog.
        pick(0);
        touch(tag(new byte[]{0x11, 0x22, 0x33, 0x44}), NfcAdapter.ACTION_NDEF_DISCOVERED);
        // In scan mode the same card opens Gita's profile.
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivityFriendDetails));
        ActivityFriendDetails a = host.top(ActivityFriendDetails.class);
        assertTrue(host.runUntil(5000, () -> a.MyService != null));
        // The out button records Gita going out; the check is a chat push to Gita titled SCAN
        // ACTION, with a body that names her and classjson whose Email is WIO_REPORT.
        a.findViewById(R.id.imgbWargaOut).performClick();
        // The one-element array lets the waiting lambda keep the push it found.
        Map<String, String>[] got = new Map[1];
        assertTrue(host.runUntil(10000, () -> (got[0] = push(gita, "FCM_MSG_CHATMSG")) != null));
        assertEquals("SCAN ACTION", got[0].get("title"));
        assertEquals("Gita Checked OUT...", got[0].get("body"));
        assertTrue(got[0].get("classjson").contains("\"Email\":\"WIO_REPORT\""));
    }

    @Test
    public void thePeopleListOpensAChatOrAProfile() {
        Warga me = host.signIn("Indra");
        AppHost.Member joko = new AppHost.Member("Joko");
        group(joko, me, "RT 03");
        ActivityMain main = people();
        // Joko's row appears once the people list has loaded the shared group.
        assertTrue(host.runUntil(10000, () -> row(main, "Joko") != null));
        // Tapping the row opens a chat with Joko, passed as KEY_FRIEND.
        row(main, "Joko").lyt_friendrow.performClick();
        host.step();
        ActivityChatDetails chat = host.top(ActivityChatDetails.class);
        assertEquals(joko.email, ((Warga) chat.getIntent().getParcelableExtra(ActivityChatDetails.KEY_FRIEND)).Email);
        chat.finish();
        host.step();
        // The row is looked up again after the chat closes, since layout may have given it a new
        // holder.
        FriendsListAdapter.ViewHolder h = row(main, "Joko");
        // The photo is tapped first, and then the go-to-profile button opens Joko's profile.
        h.image.performClick();
        h.imgbGotoProfile.performClick();
        host.step();
        ActivityFriendDetails profile = host.top(ActivityFriendDetails.class);
        assertEquals(joko.email, ((Warga) profile.getIntent().getParcelableExtra(ActivityFriendDetails.KEY_FRIEND)).Email);
    }

    @Test
    public void myStatusWithAPictureReachesMyGroup() throws Exception {
        Warga me = host.signIn("Kartika");
        AppHost.Member lutfi = new AppHost.Member("Lutfi");
        group(lutfi, me, "RT 04");
        ActivityMain main = people();
        assertTrue(host.runUntil(10000, () -> row(main, "Lutfi") != null));
        // The user's own row, Kartika, holds the status editor.
        FriendsListAdapter.ViewHolder h = row(main, "Kartika");
        h.image.performClick();
        h.imgbEditStatus.performClick();
        h.edMyStatus.setText("Ronda malam ini");
        // Add image starts a picker; below, its intent is taken from the app's started activities
        // and answered.
        h.butAddImage.performClick();
        // The picker is another app: it hands back a picture it offers.
        File f = new File(host.app.getFilesDir(), "ronda.png");
        // Writes an 8 by 6 RGB PNG with javax.imageio, which runs on the test JVM.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
        // The file is given through the app's FileProvider authority, the way a picker returns a
        // content URI.
        Uri uri = FileProvider.getUriForFile(host.app, "zenvavia.com.wargakita1.provider", f);
        // The main screen receives RESULT_OK with the picture's URI as the result of the picker it
        // started.
        shadowOf(main).receiveResult(shadowOf(host.app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        // Pressing edit a second time submits the status with its picture.
        h.imgbEditStatus.performClick();
        JSONObject[] st = new JSONObject[1];
        assertTrue(host.runUntil(10000, () -> {
            JSONArray l = lutfi.call("ws_getlistwargastatus").optJSONArray("response_record");
            // The last status in Lutfi's list is taken as the one just sent; a reply without
            // response_record keeps the wait going.
            st[0] = l == null ? null : l.optJSONObject(l.length() - 1);
            return st[0] != null;
        }));
        assertEquals("Ronda malam ini", st[0].getString("StatusText"));
        String image = st[0].getString("StatusImage");
        // The stored image name starts with status_ and the user's name in lower case.
        assertTrue(image, image.startsWith("status_kartika"));
        assertTrue(host.runUntil(10000, () -> {
            // Waits until the image can be read from the server's photo folder and yields at least
            // one byte; any I/O error counts as not yet.
            try (InputStream in = new java.net.URL("https://files.example/nwargakita/warga_photo/" + image).openStream()) {
                return in.read() >= 0;
            } catch (java.io.IOException e) {
                return false;
            }
        }));
    }

    @Test
    public void aPersonFoundBySearchIsInvitedAndTheInviteCanBeCancelled() throws Exception {
        Warga me = host.signIn("Maya");
        // Nadia's group gives the user a group; Oki shares none with the user.
        group(new AppHost.Member("Nadia"), me, "RT 05");
        AppHost.Member oki = new AppHost.Member("Oki");
        ActivityMain main = people();
        // The new-friend menu opens an input dialog for a search keyword.
        shadowOf(main).clickMenuItem(R.id.action_new_friend);
        host.step();
        ActivityInputDialog in = host.top(ActivityInputDialog.class);
        ((EditText) in.findViewById(R.id.edDlgInput1)).setText(oki.email);
        in.findViewById(R.id.butDlgInputSave).performClick();
        // The search results open in ActivitySelectFriend.
        assertTrue(host.runUntil(10000, () -> host.top() instanceof ActivitySelectFriend));
        ActivitySelectFriend sel = host.top(ActivitySelectFriend.class);
        // Passing null for the list makes row look the list up on the select screen itself.
        row(sel, null, "Oki").lyt_friendrow.performClick();
        Map<String, String>[] got = new Map[1];
        // Oki gets an invite push whose Wfromto names the user in WFrom.
        assertTrue(host.runUntil(10000, () -> (got[0] = push(oki, INVITE)) != null));
        assertEquals(me.Email, new Gson().fromJson(got[0].get("classjson"), Wfromto.class).WFrom.Email);
        assertTrue(host.runUntil(5000, () -> row(main, "Oki") != null));
        // The people page lists the invited person with a description starting Pending.
        assertTrue(row(main, "Oki").desc.getText().toString().startsWith("Pending"));

        // Tapping the pending row asks about cancelling; the positive button cancels, and the row
        // is gone.
        row(main, "Oki").lyt_friendrow.performClick();
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertNull(row(main, "Oki"));
    }

    @Test
    public void anIncomingInviteIsApprovedAndTheInviterLinkedAndTold() throws Exception {
        Warga me = host.signIn("Putra");
        group(new AppHost.Member("Rafi"), me, "RT 06");
        AppHost.Member sinta = new AppHost.Member("Sinta");
        ActivityMain main = people();
        // invitedBy delivers Sinta's invite as a push and waits for her row.
        invitedBy(sinta, me, main);
        // An incoming invite shows as Waiting.
        assertTrue(row(main, "Sinta").desc.getText().toString().startsWith("Waiting"));
        // The positive button approves the invite.
        row(main, "Sinta").lyt_friendrow.performClick();
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server then lists the user to Sinta.
        assertTrue(host.runUntil(10000, () -> lists(sinta, me)));
        // Sinta's phone is told: the accept waits for the push manager's next round, or has gone.
        String accept = FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_ACCEPT;
        // Passes either when the not-delivered queue holds only the accept for Sinta, or when
        // Sinta already has the accept push; && binds tighter than ||.
        assertTrue(host.runUntil(10000, () -> {
            java.util.List<Wfromto> q = new ConfigStorage(host.app).GetListFLNotDelivered();
            return q.size() == 1 && accept.equals(q.get(0).MessageCode) && sinta.email.equals(q.get(0).WTo.Email)
                    || push(sinta, accept) != null;
        }));
    }

    @Test
    public void aDeclinedInviteLinksNobody() throws Exception {
        Warga me = host.signIn("Tari");
        group(new AppHost.Member("Umi"), me, "RT 07");
        AppHost.Member vino = new AppHost.Member("Vino");
        ActivityMain main = people();
        invitedBy(vino, me, main);
        row(main, "Vino").lyt_friendrow.performClick();
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the app for a second so any server call or push from the decline has time to happen
        // before the checks.
        host.run(1000);
        assertNull(row(main, "Vino"));
        assertTrue(vino.pushes().isEmpty());
        // After a decline, Vino's row is gone, Vino has no push and the server does not list the
        // user to Vino.
        assertTrue(!lists(vino, me));
    }

    @Test
    public void anAdminRemovesAMemberFromHisGroupAndUnlinksAFriend() throws Exception {
        Warga me = host.signIn("Wulan");
        AppHost.Member yudi = new AppHost.Member("Yudi");
        String gid = group(yudi, me, "RT 08");
        // Makes the user an ADMIN of Yudi's group, with the admin flag set.
        AppHost.Member.check(yudi.call("ws_updatewpg", "GroupId", gid, "WargaId", Long.toString(me.WarId), "Position", "ADMIN",
                "IsAdmin", "YES", "IsCanAddGuest", "NO", "IsCanPatrol", "NO"));
        AppHost.Member zaki = new AppHost.Member("Zaki");
        // Zaki joins the same group as an ordinary member.
        AppHost.Member.check(yudi.call("ws_sendtogroup", "WargaId", zaki.warId, "GroupId", gid));
        AppHost.Member ayu = new AppHost.Member("Ayu");
        // Ayu links straight to the user with IsApproved YES, with no group between them.
        AppHost.Member.check(ayu.call("ws_linkwarga", "LinkedWargaId", Long.toString(me.WarId), "IsApproved", "YES", "UID", "WFT1"));
        ActivityMain main = people();
        assertTrue(host.runUntil(10000, () -> row(main, "Zaki") != null && row(main, "Ayu") != null));

        Dbase db = new Dbase(host.app);
        // Waits until the local Dbase records the user as this group's admin before the long
        // press.
        assertTrue(host.runUntil(10000, () -> db.IsMySelfAdminForThisGroup(gid)));
        row(main, "Zaki").lyt_friendrow.performLongClick();
        pick(0);
        // A long press on Zaki and the first item remove him from the group, and his group list on
        // the server becomes NO_DATA.
        assertTrue(host.runUntil(10000, () -> zaki.call("ws_getlistgroup").toString().contains("NO_DATA")));

        // The same long press and first item on Ayu, a linked friend rather than a group mate,
        // remove the link.
        row(main, "Ayu").lyt_friendrow.performLongClick();
        pick(0);
        assertTrue(host.runUntil(10000, () -> !lists(ayu, me)));
    }

    /**
     * Depth-first search of the view tree for the first EditText, which finds the dialog's name
     * field; it returns null when there is none.
     */
    static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((android.view.ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void aPassiveMemberIsAddedToMyGroupThenItsGroupsViewedAndAnotherAskedToTakeIt() throws Exception {
        Warga me = host.signIn("Bayu");
        AppHost.Member cici = new AppHost.Member("Cici");
        // Cici makes a group with the user as its contact person, and then adds the user to it as
        // an admin.
        String gid = AppHost.Member.check(cici.call("ws_addgroup", "GroupName", "Keluarga Bayu", "Address", "Jl. Melati 2",
                "GroupPhoto", "g.jpg", "PICEmail", me.Email, "PICName", me.Name)).optString("NewInsertId");
        AppHost.Member.check(cici.call("ws_sendtogroup", "WargaId", Long.toString(me.WarId), "GroupId", gid, "IsAdmin", "YES"));
        AppHost.Member dimas = new AppHost.Member("Dimas");
        // Dimas's own group, to be found by name later.
        String other = AppHost.Member.check(dimas.call("ws_addgroup", "GroupName", "Taruna Dimas", "Address", "Jl. Mawar 9",
                "GroupPhoto", "g.jpg", "PICEmail", dimas.email, "PICName", dimas.name)).optString("NewInsertId");
        ActivityMain main = people();
        Dbase db = new Dbase(host.app);
        // The group info screen needs the group from the local Dbase, so the test waits for it and
        // then opens the screen in edit mode.
        assertTrue(host.runUntil(10000, () -> db.GetGroupById(gid) != null));
        ActivityGroupInfo gi = start(new Intent(host.app, ActivityGroupInfo.class).putExtra(ActivityGroupInfo.EXTRA_OBJCT,
                db.GetGroupById(gid)).putExtra("MODE", ActivityGroupInfo.MODE_EDIT), ActivityGroupInfo.class);
        assertTrue(host.runUntil(5000, () -> gi.MyService != null));
        // Add passive users asks for a name in a framework AlertDialog.
        gi.findViewById(R.id.bt_add_passiveusers).performClick();
        android.app.AlertDialog name = (android.app.AlertDialog) AppHost.dialog();
        editText(name.getWindow().getDecorView()).setText("Rudi Kecil");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject[] rudi = new JSONObject[1];
        assertTrue(host.runUntil(10000, () -> (rudi[0] = listed(cici, "Name", "Rudi Kecil")) != null));
        // The new passive member is on the server under that name, with its FCMID set to the
        // user's email.
        assertEquals(me.Email, rudi[0].getString("FCMID"));
        // Waits for the dialog carrying the reply before the screen is closed.
        assertTrue(host.runUntil(10000, () -> AppHost.dialog() != null));   // the screen has the reply
        gi.finish();
        host.step();

        // Its groups: the server lists them on the group search screen.
        assertTrue(host.runUntil(10000, () -> row(main, "Rudi Kecil") != null));
        row(main, "Rudi Kecil").lyt_friendrow.performLongClick();
        pick(0);
        assertTrue(host.runUntil(10000, () -> host.top() instanceof ActivityGroupSearch));
        // The first long-press item loads Rudi Kecil's groups into the local group-search table,
        // with Cici's group first.
        assertEquals(gid, db.GetListGroupSearchTemp().get(0).GroupId);
        host.top().finish();
        host.step();

        // Another group, found by name, is asked to take it in.
        row(main, "Rudi Kecil").lyt_friendrow.performLongClick();
        // The second item asks for the name of a group to search for.
        pick(1);
        host.step();
        ActivityInputDialog in = host.top(ActivityInputDialog.class);
        ((EditText) in.findViewById(R.id.edDlgInput1)).setText("Taruna Dimas");
        in.findViewById(R.id.butDlgInputSave).performClick();
        assertTrue(host.runUntil(10000, () -> host.top() instanceof ActivityGroupSearch));
        RecyclerView rv = host.top().findViewById(R.id.recyclerView);
        // The search list is laid out by hand at 1080 by 4000 so its first holder exists to be
        // clicked.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        ((zenvavia.com.wargakita1.adapter.GroupsGridAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(0)).lyt_parent.performClick();
        host.step();
        ActivityGroupInfo join = host.top(ActivityGroupInfo.class);
        assertTrue(host.runUntil(5000, () -> join.MyService != null));
        // On the found group's info screen, pressing butGroupInfoUnsubscribe and confirming sends
        // the join request.
        join.findViewById(R.id.butGroupInfoUnsubscribe).performClick();
        ((android.app.AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Map<String, String>[] got = new Map[1];
        assertTrue(host.runUntil(10000, () -> (got[0] = push(dimas, "FCM_MSG_CHATMSG")) != null));
        JSONObject ask = new JSONObject(got[0].get("classjson"));
        assertEquals("MEMBER_JOIN_REQUEST_APPROVAL", ask.getString("Email"));
        // Dimas gets a chat push whose classjson has Email MEMBER_JOIN_REQUEST_APPROVAL, the
        // passive member in WFrom and Dimas's group in GroupId.
        assertEquals(rudi[0].getString("Email"), ask.getJSONObject("WFrom").getString("Email"));
        assertEquals(other, ask.getString("GroupId"));
    }

    @Test
    public void anotherMembersProfileCannotBeEdited() throws Exception {
        host.signIn("Eka");
        AppHost.Member fani = new AppHost.Member("Fani");
        // Fani's own record, opened as another member's profile.
        ActivityFriendDetails a = profile(new Gson().fromJson(row(fani).toString(), Warga.class));
        for (int id : new int[]{R.id.cvButSave, R.id.imgButCardId, R.id.edAboutPhone, R.id.imgbWargaIn, R.id.imgbWargaOut,
                R.id.cvbutStartRating, R.id.butMyIuranStatus}) {
            // Each edit or action control is GONE; the resource name labels any assert that fails.
            assertEquals(a.getResources().getResourceEntryName(id), View.GONE, a.findViewById(id).getVisibility());
        }
        // The phone number is still shown as plain text.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvAboutPhone).getVisibility());
    }

    @Test
    public void anInviteSearchNeedsThreeCharactersAndSkipsPeopleAlreadyListed() throws Exception {
        Warga me = host.signIn("Gilang");
        AppHost.Member hana = new AppHost.Member("Hana");
        group(hana, me, "RT 09");
        ActivityMain main = people();
        assertTrue(host.runUntil(10000, () -> row(main, "Hana") != null));
        // First a two-letter keyword, then Hana's email; the dialog is opened again for each.
        for (String keyword : new String[]{"Ha", hana.email}) {
            shadowOf(main).clickMenuItem(R.id.action_new_friend);
            host.step();
            ActivityInputDialog in = host.top(ActivityInputDialog.class);
            ((EditText) in.findViewById(R.id.edDlgInput1)).setText(keyword);
            in.findViewById(R.id.butDlgInputSave).performClick();
            host.step();
            // Only the short keyword is refused with a toast asking for three characters.
            if (keyword.length() < 3) assertEquals(host.app.getString(R.string.agi_plsenterthreekeywd), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(host.runUntil(10000, () -> host.top() instanceof ActivitySelectFriend));
        // ActivitySelectFriend shows up only once in host.shown, so the short keyword opened no
        // results screen.
        assertEquals(1, java.util.Collections.frequency(host.shown, ActivitySelectFriend.class));
        ActivitySelectFriend sel = host.top(ActivitySelectFriend.class);
        row(sel, null, "Hana").lyt_friendrow.performClick();
        // Waits a second so any invite that was sent has time to reach Hana.
        host.run(1000);
        // Choosing someone already on the people list gives a toast, keeps the select screen in
        // front and sends no invite.
        assertEquals(host.app.getString(R.string.pff_wargaalreadyinlist), ShadowToast.getTextOfLatestToast());
        assertEquals(sel, host.top());
        assertNull(push(hana, INVITE));
    }
}
