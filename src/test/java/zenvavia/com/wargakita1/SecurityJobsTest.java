/*
 * Runs the app's security features end to end under Robolectric: SOS, guest check-in and
 * check-out, patrol zones and checkpoints on NFC tags, the security level and patrol report, and a
 * home sensor account. Most tests begin with mainInGroup, which sets the shared host, me, admin
 * and gid fields that the helpers read. Fake tags keep the last message written to each one. tap()
 * hands a tag over through the foreground-dispatch intent that the front screen registered. Checks
 * read the server as admin, members' pushes, the local Dbase and the screen.
 */
package zenvavia.com.wargakita1;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import zenvavia.com.wargakita1.AppHost.Member;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.MyEncrDecr;
import zenvavia.com.wargakita1.utils.MyNFC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// SOS, guests, patrol checkpoints and tags, the security level and reports, the home sensor device.
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {
    /**
     * Set by mainInGroup, or at the start of tests that build their own setup; helpers read these
     * fields, so they must be set first.
     */
    AppHost host;
    Warga me;
    Member admin;
    /**
     * Id of the admin's group, the NewInsertId string from ws_addgroup.
     */
    String gid;

    // A group of the admin's with the app's user in it, with the given roles (IsAdmin, IsCanAddGuest,
    // IsCanPatrol "YES"), and the main screen with its lists, on a phone with NFC switched on.
    private ActivityMain mainInGroup(String group, String... roles) {
        // A new host on each call, so mainInGroup is run once at the start of a test.
        host = new AppHost(null);
        me = host.signIn("Ana");
        admin = new Member("Rudi");
        // Only the name and contact fields are sent; the reply's NewInsertId becomes gid.
        gid = Member.check(admin.call("ws_addgroup", "GroupName", group, "PICEmail", admin.email, "PICName", admin.name)).optString("NewInsertId");
        String wid = Long.toString(me.WarId);
        // The user first joins as a plain member who is not an admin; ws_updatewpg then sets the
        // roles.
        Member.check(admin.call("ws_sendtogroup", "WargaId", wid, "GroupId", gid, "Position", "MEMBER", "IsAdmin", "NO"));
        // The role pairs are added after the fixed pairs: roles IsCanAddGuest, YES give WargaId,
        // id, GroupId, gid, Position, MEMBER, IsCanAddGuest, YES.
        List<String> wpg = new ArrayList<>(Arrays.asList("WargaId", wid, "GroupId", gid, "Position", "MEMBER"));
        wpg.addAll(Arrays.asList(roles));
        Member.check(admin.call("ws_updatewpg", wpg.toArray(new String[0])));
        // A phone with NFC, switched on.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(host.app)).setEnabled(true);
        // NEW_TASK is needed because the start comes from the application context.
        host.app.startActivity(new Intent(host.app, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        Dbase db = new Dbase(host.app);
        // Waits up to fifteen seconds until GetListWargaInGroup(false, gid) has one entry and the
        // group itself is stored.
        assertTrue(host.runUntil(15000, () -> db.GetListWargaInGroup(false, gid).size() == 1 && db.GetGroupById(gid) != null));
        return host.top(ActivityMain.class);
    }

    // Taps the dialog's list item that reads the given text.
    private static void pick(String item) {
        android.app.Dialog d = AppHost.dialog();
        // Accepts either the support or the framework AlertDialog, because screens here show both.
        ListView lv = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i).toString().equals(item)) {
                // The first item whose toString equals the text is clicked, with its row view made
                // by the adapter.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                return;
            }
        }
        // An item that is not offered fails the test at once and names the item.
        throw new AssertionError(item + " not offered");
    }

    // Presses a button of the dialog showing.
    private void press(int which) {
        android.app.Dialog d = AppHost.dialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        host.step();
    }

    // The server's record of the group's guest, as another member's phone reads it.
    private JSONObject guest(String name) {
        org.json.JSONArray l = admin.call("ws_getlistguest").optJSONArray("response_record");
        // Reads the whole guest list as the admin and returns the first exact GuestName match, or
        // null.
        for (int i = 0; i < l.length(); i++) if (l.optJSONObject(i).optString("GuestName").equals(name)) return l.optJSONObject(i);
        return null;
    }

    // Runs the app until the member's phone has a push that passes the check.
    private boolean pushed(Member m, Predicate<Map<String, String>> check) {
        List<Map<String, String>> got = new ArrayList<>();
        return host.runUntil(15000, () -> {
            // got gathers whatever m.pushes() returns on each poll, so a push seen once stays
            // counted and repeats do no harm to anyMatch.
            got.addAll(m.pushes());
            return got.stream().anyMatch(check);
        });
    }

    // The group's action, as a tap on the group in the Groups tab and on the action in the chooser.
    private void groupAction(ActivityMain main, String code) {
        // Refresh makes the Groups tab current first; with an empty text every row that has a
        // TextView matches, so the first group row is tapped.
        main.groupsFragment.Refresh();
        row(main.groupsFragment.getView().findViewById(R.id.recyclerView), "", R.id.lyt_parent).performClick();
        host.step();
        // The code's index in the groupactionselectcode array is the position clicked in
        // DlgDataChooser, so the chooser's items must follow that array's order.
        int i = Arrays.asList(host.app.getResources().getStringArray(R.array.groupactionselectcode)).indexOf(code);
        ListView lv = host.top(DlgDataChooser.class).getListView();
        lv.performItemClick(null, i, i);
        host.step();
    }

    // Lays a list out and returns, from the first row showing the text, the view with the given id.
    private static View row(RecyclerView rv, String text, int id) {
        // Laid out by hand at 1080 by 4000 because nothing draws under the test.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        // Only laid-out children are searched, so a row below the 4000-pixel height is never
        // found.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (shows(rv.getChildAt(i), text)) return rv.getChildAt(i).findViewById(id);
        }
        throw new AssertionError(text + " not listed");
    }

    /**
     * True when v, or any view below it, is a TextView whose text contains text; other leaf views
     * never match.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().contains(text);
        if (!(v instanceof android.view.ViewGroup)) return false;
        for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    // An NDEF tag as the phone's NFC service gives it: it reads back what was last written to it
    // (here, when plain is given, the app's tag record written by MyNFC).
    private Tag tag(String plain) throws Exception {
        // held belongs to this tag alone, so several tags made here keep separate contents.
        NdefMessage[] held = {null};
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "ndefRead":
                    // ndefRead gives back the last message written, or null before any write.
                    return held[0];
                case "ndefWrite":
                    // a[1] is ndefWrite's message, and 0 is the status the write returns.
                    held[0] = (NdefMessage) a[1];
                    return 0;
                default:
                    // Any other call gives true for a boolean, 0 for an int and null for anything
                    // else.
                    return m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null;
            }
        });
        Bundle ndef = new Bundle();
        ndef.putInt("ndefmaxlength", 1024);
        ndef.putInt("ndefcardstate", 2);
        // Every tag made here has the same two-byte ID.
        Tag t = new Tag(new byte[]{4, (byte) 0xA2}, new int[]{6}, new Bundle[]{ndef}, 1, 0L, service);
        t.setConnectedTechnology(6);   // Robolectric's connect() only flags the tag technology object
        // When plain is given, the app's own MyNFC writes it encrypted, so the tag holds a record
        // in the app's format.
        if (plain != null) new MyNFC(host.app, t).WriteNFC(new MyEncrDecr().encrypt(plain, MyNFC.sKey));
        return t;
    }

    // The NFC service hands a tag to the screen in front, through the intent that screen gave for foreground dispatch.
    private void tap(Tag t) throws Exception {
        org.robolectric.shadows.ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(host.app));
        IntentFilter[] f = nfc.getFilters();
        // Uses the action of the front screen's first foreground filter, or NDEF_DISCOVERED when
        // the screen gave no filters.
        String action = f == null ? NfcAdapter.ACTION_NDEF_DISCOVERED : f[0].getAction(0);
        Intent i = new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, t);
        // A text record comes as text/plain.
        if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) i.setType("text/plain");
        // The screen's dispatch PendingIntent is filled in with the tag intent and sent; the step
        // lets the screen handle it.
        nfc.getIntent().send(host.app, 0, i);
        host.step();
    }

    // What the app wrote on a tag, decrypted.
    private static String plain(Tag t) throws Exception {
        // Reads the first record through the Ndef technology, which ends up in the proxy's
        // ndefRead.
        byte[] p = android.nfc.tech.Ndef.get(t).getNdefMessage().getRecords()[0].getPayload();
        // In a text record the low six bits of the status byte give the language code's length;
        // for en that is 1 + 2, so the text starts at byte 3.
        int start = 1 + (p[0] & 0x3F);
        // The text after the language code is decrypted with MyNFC.sKey.
        return new MyEncrDecr().decrypt(new String(p, start, p.length - start, "UTF-8"), MyNFC.sKey);
    }

    // The text fields of the dialog showing, in order.
    private static List<EditText> fields() {
        List<EditText> l = new ArrayList<>();
        // Collected depth-first, so fields come in view-tree order and tests reach them as 0, 1
        // and so on.
        collect(AppHost.dialog().getWindow().getDecorView(), l);
        return l;
    }

    private static void collect(View v, List<EditText> l) {
        if (v instanceof EditText) l.add((EditText) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), l);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void anSosReachesTheGroupAndItsLinkedGroup() throws Exception {
        ActivityMain main = mainInGroup("RT 01");
        Member siti = new Member("Siti");
        // Siti's group RT 02 is a second group, and the user is not in it.
        String other = Member.check(siti.call("ws_addgroup", "GroupName", "RT 02")).optString("NewInsertId");
        // Rudi asks to link RT 01 to RT 02 for SOS, and Siti approves the link from RT 02.
        Member.check(admin.call("ws_addsoslinkgroup", "MyGroupId", gid, "TargetGroupId", other));
        Member.check(siti.call("ws_approvesoslink", "MyGroupId", other, "TargetGroupId", gid));

        shadowOf(main).clickMenuItem(R.id.action_sos);
        // SOS from the menu, with RT 01 chosen from the offered groups.
        pick("RT 01");
        // The user's own group admin gets an SOS feed push.
        assertTrue(pushed(admin, p -> p.get("message").equals("FCM_MSG_FEED") && p.get("classjson").contains("\"FeedType\":\"SOS\"")));
        // Siti, in the linked group, gets the SOS titled with the source group's name, and its
        // classjson names the sender.
        assertTrue(pushed(siti, p -> p.get("title").equals("SOS FROM GROUP RT 01") && p.get("classjson").contains("Ana")));
    }

    @Test
    public void aGuestIsCheckedInWithPhotoPurposeAndTagThenCheckedOutByTheTag() throws Exception {
        ActivityMain main = mainInGroup("RT 03", "IsCanAddGuest", "YES");
        // An earlier guest's purpose is offered again.
        Member.check(admin.call("ws_addguest_v35", "GuestUID", "GUEST-old", "GuestGroupId", gid, "GuestName", "Tono",
                "GuestPurpose", "Delivery", "GuestToWargaId", admin.warId, "GuestStatus", "GUEST_STATUS_OUT"));
        // The GROUP_GUEST action opens member selection, to pick whom the guest visits.
        groupAction(main, "GROUP_GUEST");
        ActivitySelectFriend pickHost = host.top(ActivitySelectFriend.class);
        // Rudi is chosen as the guest's host.
        row(pickHost.findViewById(R.id.recyclerView), "Rudi", R.id.lytFriendRow).performClick();
        host.step();
        ActivityInputDialog form = host.top(ActivityInputDialog.class);
        ((EditText) form.findViewById(R.id.edDlgInput1)).setText("3171-22");
        ((EditText) form.findViewById(R.id.edDlgInput2)).setText("Ma'ruf");
        Dbase db = new Dbase(host.app);
        // Waits until the local Dbase holds the group's guest purposes, so Delivery from the
        // earlier guest can be picked.
        assertTrue(host.runUntil(10000, () -> db.GetListMGuestPurposeByGroupId(gid).size() > 0));
        form.findViewById(R.id.imgSelectPurpose).performClick();
        pick("Delivery");
        // The photo, from the phone's picker.
        File f = new File(host.app.getFilesDir(), "budi.png");
        // Writes an 8 by 8 PNG for the picker to return.
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        form.findViewById(R.id.butiGalery).performClick();
        // The gallery button starts a picker for a result, and the test answers it with a
        // FileProvider URI for that file.
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(host.app, "zenvavia.com.wargakita1.provider", f)));
        // A guest tag in the same format the write test below checks:
        // KWG:number;Tguest:GTAG:group:BY:writer:gid;gid.
        Tag guestTag = tag("KWG:G-17;Tguest:GTAG:RT 03:BY:Rudi:" + gid + ";" + gid);
        tap(guestTag);
        // Touching the tag on the open form fills field 4 with the tag's number, G-17.
        assertTrue(host.runUntil(5000, () -> text(form, R.id.edDlgInput4).equals("G-17")));
        form.findViewById(R.id.butDlgInputSave).performClick();

        // Rudi, the host, gets a guest push announcing the incoming guest by name.
        assertTrue(pushed(admin, p -> p.get("message").equals("FCM_MSG_GUEST") && p.get("body").equals("Incoming Guest: Ma'ruf")));
        JSONObject[] g = {null};
        assertTrue(host.runUntil(10000, () -> (g[0] = guest("Ma'ruf")) != null));
        // Joined with | so a single assert checks the ID, purpose, tag number and host id.
        assertEquals("3171-22|Delivery|G-17|" + admin.warId, g[0].optString("GuestPersonalId") + "|" + g[0].optString("GuestPurpose")
                + "|" + g[0].optString("GuestNumber") + "|" + g[0].optString("GuestToWargaId"));
        String photo = g[0].optString("GuestPhoto");
        assertTrue(photo, photo.startsWith("wkguest_"));
        // fetch returns the HTTP status, or -1 on error, so the wait lasts until the photo file
        // answers 200.
        assertTrue(host.runUntil(10000, () -> fetch("https://server.example/nwargakita/group_file/" + photo) == 200));

        // At the gate on the way out: the guest's tag shows the guest with the ACK and CHECKOUT buttons.
        tap(guestTag);
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivityInputDialog));
        assertEquals("Ma'ruf", text(host.top(), R.id.edDlgInput2));
        // The checkout button on the guest's form checks the guest out.
        host.top().findViewById(R.id.butDlgInputGCheckout).performClick();
        host.step();
        assertTrue(host.runUntil(10000, () -> guest("Ma'ruf").optString("GuestStatus").equals("GUEST_STATUS_OUT")));
        // Once out, the tag no longer stands for the guest.
        tap(guestTag);
        // After checkout the same tag gives the no-guest toast.
        assertTrue(host.runUntil(5000, () -> host.app.getString(R.string.main_noguesttag).equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * HTTP status of opening url, or -1 on any exception, so an unreachable file only makes
     * runUntil keep waiting.
     */
    static int fetch(String url) {
        try {
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void aGuestIsAcknowledgedThenCheckedOutFromTheSecurityScreen() throws Exception {
        ActivityMain main = mainInGroup("RT 04", "IsCanAddGuest", "YES");
        // Another guard checked a guest in to the app's user.
        Member.check(admin.call("ws_addguest_v35", "GuestUID", "GUEST-sari", "GuestGroupId", gid, "GuestName", "Sari", "GuestPurpose", "Visit",
                "GuestToWargaId", Long.toString(me.WarId), "GuestStatus", "GUEST_STATUS_IN", "GuestDT", "2026-01-01 08:00:00"));
        // GROUP_SECURITY opens the pie chart screen.
        groupAction(main, "GROUP_SECURITY");
        ActivityPieChart chart = host.top(ActivityPieChart.class);
        chart.findViewById(R.id.imgPieMore).performClick();
        // Fetching the summary from the server fills the local guest table for the group.
        pick(host.app.getString(R.string.apc_getsumfromserver));
        Dbase db = new Dbase(host.app);
        assertTrue(host.runUntil(10000, () -> db.GetListGuestTempByGroupId(gid).size() == 1));
        chart.findViewById(R.id.imgPieMore).performClick();
        // The guest traffic view lists guests in lvCheckPoint.
        pick(host.app.getString(R.string.apc_guesttraff));
        ListView rows = chart.findViewById(R.id.lvCheckPoint);

        // Row views are made straight from the adapter; tapping the first guest's name asks to
        // acknowledge, and the positive button confirms.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.GuestName).performClick();
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(10000, () -> guest("Sari").optString("GuestStatus").equals("GUEST_STATUS_ACK")));
        // The same tap and confirm on a guest already acknowledged checks the guest out.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.GuestName).performClick();
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(10000, () -> guest("Sari").optString("GuestStatus").equals("GUEST_STATUS_OUT")));
        // With both times in the same fixed-width date-time text, compareTo orders them as times,
        // so checkout is not before the acknowledgement.
        assertTrue(guest("Sari").optString("AckDT") + " " + guest("Sari").optString("CheckOutDT"),
                guest("Sari").optString("CheckOutDT").compareTo(guest("Sari").optString("AckDT")) >= 0);
    }

    @Test
    public void aZoneAndItsCheckpointAreSetUpAndTheTagIsWritten() throws Exception {
        ActivityMain main = mainInGroup("RT 05", "IsAdmin", "YES");
        // GROUP_INFO opens group info, and its checkpoint button opens ActivityWriteTag.
        groupAction(main, "GROUP_INFO");
        host.top(ActivityGroupInfo.class).findViewById(R.id.bt_view_cp).performClick();
        host.step();
        ActivityWriteTag w = host.top(ActivityWriteTag.class);
        w.findViewById(R.id.imgAddZone).performClick();
        // The add-zone dialog takes the zone's name in its first field and its target in the
        // second.
        fields().get(0).setText("North");
        fields().get(1).setText("3");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        Dbase db = new Dbase(host.app);
        assertTrue(host.runUntil(10000, () -> db.GetListZoneByGroupId(gid).size() == 1));
        // The zones come from the server on the first tap; the next asks for the zone and the checkpoint's name.
        w.findViewById(R.id.imgAddCPMaster).performClick();
        assertTrue(host.runUntil(10000, () -> "Zone data retrieved. Try again.".equals(ShadowToast.getTextOfLatestToast())));
        w.findViewById(R.id.imgAddCPMaster).performClick();
        // Zones are listed as name [N=checkpoint count,T=target]: North, with no checkpoints yet
        // and a target of 3.
        pick("North [N=0,T=3]");
        fields().get(0).setText("Gate A");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(10000, () -> db.GetListCPMaster().size() == 1));
        // butWriteSelected is pressed before the blank tag is presented and write is pressed.
        w.findViewById(R.id.butWriteSelected).performClick();
        Tag t = tag(null);
        tap(t);
        w.findViewById(R.id.butCPWrite).performClick();

        // The checkpoint tag's text is name;zone;gid.
        assertEquals("Gate A;North;" + gid, plain(t));
        JSONObject z = admin.call("ws_getlistcpzone", "GroupId", gid).optJSONArray("response_record").optJSONObject(0);
        // On the server, North keeps its target of 3 and now counts 1 checkpoint.
        assertEquals("North|3|1", z.optString("ZoneDesc") + "|" + z.optString("TargetCP") + "|" + z.optString("NumOfCP"));
        JSONObject cp = admin.call("ws_getlistcpmaster", "GroupId", gid).optJSONArray("response_record").optJSONObject(0);
        assertEquals("Gate A|North", cp.optString("CPName") + "|" + cp.optString("CPZone"));
    }

    @Test
    public void aPatrolTagReadInScanModeRecordsTheCheckpointForItsGroupOnly() throws Exception {
        ActivityMain main = mainInGroup("RT 06", "IsCanPatrol", "YES");
        shadowOf(main).clickMenuItem(R.id.action_scanmode);
        pick("RT 06");
        // Another group's patrol tag counts for nothing here.
        tap(tag("Gate C;West;" + (Long.parseLong(gid) + 1000)));
        assertTrue(host.runUntil(5000, () -> host.app.getString(R.string.main_notscantag).equals(ShadowToast.getTextOfLatestToast())));
        tap(tag("Gate B;East;" + gid));

        // The admin gets a CheckPoint feed push that names Gate B.
        assertTrue(pushed(admin, p -> p.get("message").equals("FCM_MSG_FEED") && p.get("classjson").contains("\"FeedType\":\"CheckPoint\"")
                && p.get("classjson").contains("Gate B")));
        org.json.JSONArray[] l = {null};
        assertTrue(host.runUntil(10000, () -> (l[0] = admin.call("ws_getlistcheckpoint").optJSONArray("response_record")).length() > 0));
        // Only one record exists, so the other group's tag stored nothing.
        assertEquals(1, l[0].length());
        JSONObject cp = l[0].optJSONObject(0);
        assertEquals("Gate B|East|Ana|" + gid, cp.optString("ChkPointName") + "|" + cp.optString("ChkPointDesc") + "|"
                + cp.optString("LastCheckUserName") + "|" + cp.optString("GroupId"));
        // The local Dbase also holds exactly one checkpoint scan for the group.
        assertEquals(1, new Dbase(host.app).GetListTCheckPointAll(gid).size());
    }

    @Test
    public void theSecurityLevelCountsPatrolsAndVerifiedGuestsAndThePatrolReportOpens() throws Exception {
        ActivityMain main = mainInGroup("RT 07");
        // The group's zone (target: 2 scans in 2 hours), which this member's phone has never fetched;
        // the admin patrolled once, and a guest was acknowledged within half an hour.
        Member.check(admin.call("ws_modcpzone", "Mode", "ADD", "GroupId", gid, "ZoneDesc", "East", "TargetCP", "2"));
        Dbase db = new Dbase(host.app);
        // Rudi's one scan of Gate B in zone East.
        Member.check(admin.call("ws_addcheckpoint", "ChkPointName", "Gate B", "ChkPointDesc", "East", "LastCheckUserName", "Rudi",
                "UID", "WK-rudi-1", "GroupName", "RT 07", "GroupId", gid));
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
        long now = System.currentTimeMillis();
        // Times are relative to now: the guest came in ten minutes ago and was acknowledged five
        // minutes ago, within half an hour.
        Member.check(admin.call("ws_addguest_v35", "GuestUID", "GUEST-tia", "GuestGroupId", gid, "GuestName", "Tia",
                "GuestToWargaId", admin.warId, "GuestStatus", "GUEST_STATUS_IN", "GuestDT", f.format(now - 600_000)));
        Member.check(admin.call("ws_ackguest", "GuestUID", "GUEST-tia", "GuestStatus", "GUEST_STATUS_ACK", "AckDT", f.format(now - 300_000)));

        groupAction(main, "GROUP_SECURITY");
        ActivityPieChart chart = host.top(ActivityPieChart.class);
        chart.findViewById(R.id.imgPieMore).performClick();
        pick(host.app.getString(R.string.apc_getsumfromserver));
        // East scores 1 of 2 (50), the guests 1 verified of 1 (100): 75, secure.
        assertTrue(host.runUntil(10000, () -> "75.00".equals(db.GetGroupById(gid).SecureLevel)));
        // The title shows the level with two decimals, then the group name and SECURE.
        assertTrue(text(chart, R.id.tvPieTitle), text(chart, R.id.tvPieTitle).contains("75.00%\nRT 07 [ SECURE ]"));
        assertEquals(View.VISIBLE, chart.findViewById(R.id.pieChart).getVisibility());

        chart.findViewById(R.id.imgPieMore).performClick();
        // The date-range view opens a dialog, and its show button opens the report in WebActivity.
        pick(host.app.getString(R.string.apc_cpviewrange));
        host.step();
        host.top(ActivityDlgDateRange.class).findViewById(R.id.butPatrolShow).performClick();
        host.step();
        WebActivity web = host.top(WebActivity.class);
        // The address the web view was last told to load.
        String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.wvNews)).getLastLoadedUrl();
        // What the web view shows: the stand-in's report page at that address.
        java.net.URLConnection c = new URL(url.replace(" ", "%20").replace("'", "%27")).openConnection();
        // The \A delimiter reads the whole stream as a single token.
        String page = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains("<td>Gate B</td><td>East</td><td>Rudi</td>") && page.contains("RT 07"));
    }

    @Test
    public void theOwnerRegistersAHomeSensorDeviceFromTheProfile() {
        // Sets up its own host with no group and no NFC, instead of calling mainInGroup.
        host = new AppHost(null);
        me = host.signIn("Ana");
        admin = new Member("Rudi");
        host.app.startActivity(new Intent(host.app, ActivityFriendDetails.class).putExtra(ActivityFriendDetails.KEY_FRIEND, me)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        // Create WSD opens registration with the email prefilled as WSD_ followed by the owner's
        // email.
        host.top(ActivityFriendDetails.class).findViewById(R.id.butCreateWSD).performClick();
        host.step();
        ActivityRegistration reg = host.top(ActivityRegistration.class);
        assertEquals("WSD_" + me.Email, text(reg, R.id.input_email));
        ((EditText) reg.findViewById(R.id.input_name)).setText("Ana Home");
        ((EditText) reg.findViewById(R.id.input_pass)).setText("pw-home");
        ((EditText) reg.findViewById(R.id.input_passconfirm)).setText("pw-home");
        reg.findViewById(R.id.btn_signup).performClick();
        // Waits for the framework AlertDialog with the reply; confirming it brings back the
        // profile.
        assertTrue(host.runUntil(10000, () -> AppHost.dialog() instanceof android.app.AlertDialog));
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.top() instanceof ActivityFriendDetails);

        // The server's WSD record, found by owner email, holds the device email, the device name
        // and the owner's name.
        JSONObject wsd = admin.call("ws_getwsddata", "WSDEmail", me.Email).optJSONArray("response_record").optJSONObject(0);
        assertEquals("WSD_" + me.Email + "|Ana Home|Ana", wsd.optString("WSDEmail") + "|" + wsd.optString("WSDName") + "|" + wsd.optString("WSDOwnerName"));
        JSONObject w = admin.call("ws_getlistwarga_search", "Where", "WSD_" + me.Email).optJSONArray("response_record").optJSONObject(0);
        // The device account is listed at Level WSD.
        assertEquals("WSD", w.optString("Level"));
    }

    @Test
    public void aHomeSensorDeviceIsCalibratedAndRaisesTheMotionAlarmToItsGroup() {
        host = new AppHost(null);
        Member owner = new Member("Ana");
        // Ana's home group.
        String home = Member.check(owner.call("ws_addgroup", "GroupName", "Rumah Ana")).optString("NewInsertId");
        String email = "WSD_" + owner.email;
        // Registers the sensor account on the server, owned by Ana.
        String wsdId = Member.check(owner.call("ws_registerwsd", "Name", "Ana Home", "Email", email, "Password", "pw-home",
                "Level", "WSD", "WSDOwnerEmail", owner.email, "WSDOwnerName", "Ana")).optString("NewInsertId");
        // Adds the device account to the home group as a member that is not an admin.
        Member.check(owner.call("ws_sendtogroup", "WargaId", wsdId, "GroupId", home, "Position", "MEMBER", "IsAdmin", "NO"));
        // The device's phone: logged in as the sensor account, with its accelerometer; its group
        // and owner are known from an earlier run.
        host.logIn(email, "pw-home");
        android.hardware.SensorManager sm = (android.hardware.SensorManager) host.app.getSystemService(android.content.Context.SENSOR_SERVICE);
        android.hardware.Sensor accel = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        // Registers an accelerometer with the SensorManager's shadow so events can be sent to
        // listeners below.
        shadowOf(sm).addSensor(accel);
        // Loads groups, members and the device's WSD data as an earlier run would, then waits
        // until all three are stored.
        host.net().SvcGetListTGroup();
        host.net().SvcGetListWarga();
        host.net().SvcGetWSDData(email);
        Dbase db = new Dbase(host.app);
        assertTrue(host.runUntil(10000, () -> db.GetListGroup() != null && db.GetWSDData() != null && db.GetWargaByEmail(owner.email) != null));

        host.app.startActivity(new Intent(host.app, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        ActivityMain main = host.top(ActivityMain.class);
        // Calibration: the highest sensitivity, where a slight move already counts; it raises no alarm.
        main.actionClick(main.findViewById(R.id.lyt_devcali));   // the layout's android:onClick
        host.step();
        ActivitySB sb = host.top(ActivitySB.class);
        ((android.widget.SeekBar) sb.findViewById(R.id.sbSBSensi)).setProgress(100);
        // Two readings: at rest with 9.8 on z, then shifted by 0.3 on x and 0.2 on y; at
        // sensitivity 100 that shift counts as detected.
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(accel, new float[]{0f, 0f, 9.8f}).build());
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(accel, new float[]{0.3f, 0.2f, 9.8f}).build());
        assertEquals(host.app.getString(R.string.asb_detected), text(sb, R.id.tvSBStatus));
        // Saving keeps the calibrated sensitivity.
        sb.findViewById(R.id.butSBSave).performClick();
        host.step();
        // lyt_setting opens ActivitySB again; the same two readings there raise the alarm checked
        // below.
        main.actionClick(main.findViewById(R.id.lyt_setting));
        host.step();
        assertTrue(host.top() instanceof ActivitySB);
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(accel, new float[]{0f, 0f, 9.8f}).build());
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(accel, new float[]{0.3f, 0.2f, 9.8f}).build());

        // The owner gets a push whose classjson names the device with the motion warning and the
        // home group.
        assertTrue(pushed(owner, p -> p.get("classjson").contains("Ana Home WARNING!!! ALARM MOTION DEVICE DETECTED")
                && p.get("classjson").contains("Rumah Ana")));
    }

    @Test
    public void zoneTargetsChangeCheckpointsAndZonesGoAndAZoneNameIsNotTakenTwice() throws Exception {
        mainInGroup("RT 09", "IsAdmin", "YES");
        // North is set up with a target of 2; UPDATE_NUMCP with Gate A gives it one checkpoint.
        Member.check(admin.call("ws_modcpzone", "Mode", "ADD", "GroupId", gid, "ZoneDesc", "North", "TargetCP", "2"));
        Member.check(admin.call("ws_modcpzone", "Mode", "UPDATE_NUMCP", "GroupId", gid, "ZoneDesc", "North", "CPName", "Gate A"));
        // The write-tag screen is opened straight in CREATE_CP mode for the stored group.
        host.app.startActivity(new Intent(host.app, ActivityWriteTag.class).putExtra("MODE", "CREATE_CP")
                .putExtra("TGROUP", new Dbase(host.app).GetGroupById(gid)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        ActivityWriteTag w = host.top(ActivityWriteTag.class);
        Dbase db = new Dbase(host.app);
        w.findViewById(R.id.imgEditZone).performClick();
        assertTrue(host.runUntil(10000, () -> "Zone data retrieved. Try again.".equals(ShadowToast.getTextOfLatestToast())));
        w.findViewById(R.id.imgEditZone).performClick();
        // North is listed with one checkpoint and a target of 2.
        pick("North [N=1,T=2]");
        fields().get(0).setText("4");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        // Waits until both the server zone and the local zone show the new target of 4.
        assertTrue(host.runUntil(10000, () -> zone("North").optString("TargetCP").equals("4")
                && "4".equals(db.GetListZoneByGroupId(gid).get(0).TargetCP)));

        w.findViewById(R.id.imgAddZone).performClick();
        fields().get(0).setText("North");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        // Adding North a second time is refused with the failed-or-exists message in a support
        // AlertDialog.
        assertTrue(host.runUntil(10000, () -> AppHost.dialog() instanceof AlertDialog && host.app.getString(R.string.agi_failtryordataexist)
                .equals(((TextView) AppHost.dialog().findViewById(android.R.id.message)).getText().toString())));
        press(android.content.DialogInterface.BUTTON_POSITIVE);

        w.findViewById(R.id.imgDeleteCPMaster).performClick();
        // The first delete tap only loads checkpoints and asks to try again.
        assertTrue(host.runUntil(10000, () -> "Check Point data retrieved. Try again.".equals(ShadowToast.getTextOfLatestToast())));
        w.findViewById(R.id.imgDeleteCPMaster).performClick();
        // Checkpoints are listed as name [zone].
        pick("Gate A [North]");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(10000, () -> db.GetListCPMaster().isEmpty()));
        // Deleting the checkpoint brings North's count on the server back to 0.
        assertEquals("0", zone("North").optString("NumOfCP"));
        w.findViewById(R.id.imgDeleteZone).performClick();
        // North now reads N=0,T=4; confirming deletes the zone.
        pick("North [N=0,T=4]");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(10000, () -> db.GetListZoneByGroupId(gid).isEmpty()));
        // After deletion the server has no zone named North.
        assertEquals(null, zone("North"));
    }

    // The server's record of the group's zone.
    private JSONObject zone(String name) {
        // The first zone named name in the group's server list, or null.
        org.json.JSONArray l = admin.call("ws_getlistcpzone", "GroupId", gid).optJSONArray("response_record");
        for (int i = 0; i < l.length(); i++) if (l.optJSONObject(i).optString("ZoneDesc").equals(name)) return l.optJSONObject(i);
        return null;
    }

    @Test
    public void guestAndCustomTagsAreWrittenAndACheckTellsEachKind() throws Exception {
        ActivityMain main = mainInGroup("RT 10", "IsAdmin", "YES");
        host.app.startActivity(new Intent(host.app, ActivityWriteTag.class).putExtra("MODE", "CREATE_CP")
                .putExtra("TGROUP", new Dbase(host.app).GetGroupById(gid)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        ActivityWriteTag w = host.top(ActivityWriteTag.class);
        // Two blank tags, each keeping its own contents.
        Tag guestTag = tag(null), customTag = tag(null);
        w.findViewById(R.id.imgTagMode).performClick();
        // In guest-tag mode the guest number goes in edtCPName.
        pick(host.app.getString(R.string.awt_guesttag));
        ((EditText) w.findViewById(R.id.edtCPName)).setText("G-30");
        tap(guestTag);
        w.findViewById(R.id.butCPWrite).performClick();
        w.findViewById(R.id.imgTagMode).performClick();
        // In any-tag mode the name and description are written.
        pick(host.app.getString(R.string.awt_anytag));
        ((EditText) w.findViewById(R.id.edtCPName)).setText("Pump");
        ((EditText) w.findViewById(R.id.edtCPDesc)).setText("Room 2");
        tap(customTag);
        w.findViewById(R.id.butCPWrite).performClick();
        // Ana writes the guest tag for RT 10, in the form
        // KWG:number;Tguest:GTAG:group:BY:writer:gid;gid.
        assertEquals("KWG:G-30;Tguest:GTAG:RT 10:BY:Ana:" + gid + ";" + gid, plain(guestTag));
        // The custom tag's text is name;Tany:description;gid.
        assertEquals("Pump;Tany:Room 2;" + gid, plain(customTag));
        w.finish();
        host.step();

        // GROUP_CHECKTAG opens ActivityWriteTag to read tags.
        groupAction(main, "GROUP_CHECKTAG");
        ActivityWriteTag check = host.top(ActivityWriteTag.class);
        tap(guestTag);
        assertTrue(host.runUntil(5000, () -> text(check, R.id.tvCategory).equals("NFC Type : Guest")));
        assertEquals("G-30", text(check, R.id.edtCPName));
        tap(customTag);
        assertTrue(host.runUntil(5000, () -> text(check, R.id.tvCategory).equals("NFC Type : Custom")));
        assertEquals("Pump|Room 2", text(check, R.id.edtCPName) + "|" + text(check, R.id.edtCPDesc));
        // Another app's text tag.
        Tag foreign = tag(null);
        // Plain text written by MyNFC without encryption is reported as unrecognized.
        new MyNFC(host.app, foreign).WriteNFC("Hello");
        tap(foreign);
        assertTrue(host.runUntil(5000, () -> text(check, R.id.tvCategory).equals("NFC Type : UNRECOGNIZED")));
    }
}
