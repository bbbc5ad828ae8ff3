/*
 * Drives the app's cash-account and dues screens under Robolectric against the group server. The
 * app's user signs in through AppHost, while AppHost.Member objects act as other people by calling
 * the web services directly. Each test first builds a group, and where needed a cash account and
 * dues sets, through those calls. It then has the app's NetService pull the lists so the local
 * Dbase holds them before a screen opens. Screens are driven by clicks and typed text, runUntil
 * polls until the app's asynchronous work settles, and results are checked on screen and by
 * reading the server back as another member.
 */
package zenvavia.com.wargakita1;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.Kas;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenvavia.com.wargakita1.AppHost.Member.check;

// The group's cash account, its transactions, dues sets and their collection.
@RunWith(RobolectricTestRunner.class)
public class CashJobsTest {
    /**
     * One host per test instance; db is opened on the host's application context, the same context
     * the screens below are started from.
     */
    private final AppHost host = new AppHost(null);
    private final Dbase db = new Dbase(host.app);

    // A group the chair made, with the app's user as its treasurer (an admin) and the others as
    // members, read into the app's tables through its own list requests.
    private TGroup group(Warga me, AppHost.Member chair, AppHost.Member... others) {
        // The short form always makes the app's user an admin; only the plain-member test passes
        // false.
        return group(me, true, chair, others);
    }

    private TGroup group(Warga me, boolean admin, AppHost.Member chair, AppHost.Member... others) {
        // A four-character UUID slice keeps group names apart from run to run; optString yields an
        // empty id if the reply lacks NewInsertId.
        String gid = check(chair.call("ws_addgroup", "GroupName", "RT" + UUID.randomUUID().toString().substring(0, 4),
                "Address", "Jl. Kenanga 3", "GroupPhoto", "g.jpg", "PICEmail", chair.email, "PICName", chair.name)).optString("NewInsertId");
        // The chair places the app's user in the group as Treasurer with IsAdmin YES, or as MEMBER
        // with NO when admin is false.
        check(chair.call("ws_sendtogroup", "WargaId", Long.toString(me.WarId), "GroupId", gid, "Position", admin ? "Treasurer" : "MEMBER", "IsAdmin", admin ? "YES" : "NO"));
        // Each other member joins on their own account rather than being added by the chair.
        for (AppHost.Member o : others) check(o.call("ws_joingroup", "LinkGroupId", gid, "WargaId", o.warId));
        NetService net = host.net();
        // These three requests complete asynchronously, so nothing is in the tables until the wait
        // below succeeds.
        net.SvcGetListWarga();
        net.SvcGetListTGroup();
        net.SvcGetLinkGroup();
        // The expected head count is the chair plus the app's user plus the others: two others
        // give 2 + 2 = 4.
        assertTrue(host.runUntil(10000, () -> db.GetGroupById(gid) != null && db.IsMySelfAdminForThisGroup(gid) == admin
                && db.GetCountWargaInGroup(true, gid) == 2 + others.length));
        // The group is read again from the table because the lambda above can only report true or
        // false.
        return db.GetGroupById(gid);
    }

    // A cash account the app's user holds, as the app lists it (ws_getlistkas).
    private Kas kas(Warga me, AppHost.Member chair, TGroup g) {
        // The holder is passed as the user's numeric WarId written as text.
        return kas(Long.toString(me.WarId), chair, g);
    }

    private Kas kas(String holder, AppHost.Member chair, TGroup g) {
        // The chair creates the account under this fixed name; the plain-member test later picks
        // it by this name.
        check(chair.call("ws_addkas", "KasWargaId", holder, "KasGroupId", g.GroupId, "KasName", "Kas Kebersihan"));
        host.net().SvcGetListKas();
        // The wait expects exactly one account, so this helper suits a group that has no account
        // yet.
        assertTrue(host.runUntil(10000, () -> db.GetListKasByGroupId(g.GroupId).size() == 1));
        return db.GetListKasByGroupId(g.GroupId).get(0);
    }

    private ActivityKas openKas(Kas k, TGroup g) {
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
        // not from an activity.
        host.app.startActivity(new Intent(host.app, ActivityKas.class).putExtra(ActivityKas.KEY_KAS, k).putExtra("TGROUP", g)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // One step lets the activity reach the foreground so top can return it.
        host.step();
        return host.top(ActivityKas.class);
    }

    private <T extends android.app.Activity> T await(Class<T> cls) {
        // The class name is the failure message, so a timeout names the screen that never
        // appeared.
        assertTrue(cls.getSimpleName(), host.runUntil(10000, () -> host.top(cls) != null));
        return host.top(cls);
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * January through December, in the same order as the month names in dues, so a loop can fill
     * every field.
     */
    private static final int[] MONTHS = {R.id.edJan, R.id.edFeb, R.id.edMar, R.id.edApr, R.id.edMay, R.id.edJun,
            R.id.edJul, R.id.edAug, R.id.edSep, R.id.edOct, R.id.edNov, R.id.edDec};

    // Taps the member picker's row that shows this name (its view with the given id).
    private void tapRow(android.app.Activity a, String name, int viewId) {
        // Rows exist only after a layout pass, so the list is measured and laid out at 1080 by
        // 1920; without this getChildCount is zero.
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // A row matches only when its name text equals the given name exactly.
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                // The click goes to the given child view, because the screens take the tap on
                // different row views.
                row.findViewById(viewId).performClick();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    // Picks the named entry of the list dialog once it shows (another dialog may be over it);
    // returns every entry offered.
    private List<String> pick(String item) {
        // One list is reused across polls and holds entries from a single dialog at a time.
        List<String> offered = new ArrayList<>();
        assertTrue(item, host.runUntil(10000, () -> {
            List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
            // Walks from the most recent dialog down, so a dialog shown over the list is skipped
            // in favour of the list beneath.
            for (int i = shown.size() - 1; i >= 0; i--) {
                // Hidden dialogs and dialogs that are not alert dialogs give no list and are
                // passed over.
                ListView l = shown.get(i).isShowing() ? listOf(shown.get(i)) : null;
                for (int k = 0; l != null && k < l.getAdapter().getCount(); k++) offered.add(l.getAdapter().getItem(k).toString());
                // offered holds only this dialog's entries, so its index equals the adapter
                // position; the poll ends once the click reaches a listener.
                if (offered.contains(item)) return l.performItemClick(null, offered.indexOf(item), 0);
                // Cleared so one dialog's entries do not shift the indices found for the next.
                offered.clear();
            }
            return false;
        }));
        return offered;
    }

    /**
     * Covers both the support and the platform AlertDialog; any other dialog yields null.
     */
    private static ListView listOf(android.app.Dialog d) {
        return d instanceof AlertDialog ? ((AlertDialog) d).getListView()
                : d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView() : null;
    }

    // The chair's dues set for the year, collected by the app's user; the payer has paid January
    // only. Returns the set's id.
    private static String dues(Warga me, AppHost.Member chair, AppHost.Member payer, TGroup g, Kas k, String year) {
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        List<String> set = new ArrayList<>(java.util.Arrays.asList("Mode", "ADD", "Name", "Iuran " + year, "Year", year, "GroupId", g.GroupId,
                "KasId", k.KasId, "KolektorWargaId", Long.toString(me.WarId), "PICWargaId", chair.warId));
        // Every month of the set is priced at 50000.
        for (String m : months) set.addAll(java.util.Arrays.asList(m, "50000"));
        String setId = check(chair.call("ws_addiuranset", set.toArray(new String[0]))).optString("NewInsertId");
        // WargaIdList takes the payer's id followed by a semicolon separator.
        List<String> assign = new ArrayList<>(java.util.Arrays.asList("Mode", "ASSIGN", "WargaIdList", payer.warId + ";", "IuranSetId", setId,
                "Year", year, "GroupId", g.GroupId, "KasId", k.KasId, "KolektorWargaId", Long.toString(me.WarId), "PICWargaId", chair.warId));
        // The sign marks the state: Jan 50000 is paid and every other month, at -50000, is still
        // owed.
        for (String m : months) assign.addAll(java.util.Arrays.asList(m, m.equals("Jan") ? "50000" : "-50000"));
        check(chair.call("ws_assigniuranstatus", assign.toArray(new String[0])));
        return setId;
    }

    private static JSONObject record(JSONObject reply, String key, String value) {
        JSONArray a = reply.optJSONArray("response_record");
        // Returns the first record whose field equals the value; a reply with no record array
        // fails straight away.
        for (int i = 0; a != null && i < a.length(); i++) if (value.equals(a.optJSONObject(i).optString(key))) return a.optJSONObject(i);
        throw new AssertionError(key + "=" + value + " not in " + reply);
    }

    @Test
    public void anAdminCreatesTheGroupsCashAccountInGroupInfo() {
        Warga me = host.signIn("Bendahara");
        AppHost.Member chair = new AppHost.Member("Ketua");
        TGroup g = group(me, chair);
        host.app.startActivity(new Intent(host.app, ActivityGroupInfo.class).putExtra(ActivityGroupInfo.EXTRA_OBJCT, g)
                .putExtra("MODE", ActivityGroupInfo.MODE_EDIT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        ActivityGroupInfo info = host.top(ActivityGroupInfo.class);
        // For an admin this button opens the input screen that creates a new account.
        info.findViewById(R.id.bt_view_kas).performClick();
        ActivityInputDialog input = await(ActivityInputDialog.class);
        type(input, R.id.edDlgInput1, "Kas Jum'at Bersih");
        input.findViewById(R.id.butDlgInputSave).performClick();

        assertTrue(host.runUntil(10000, () -> db.GetListKasByGroupId(g.GroupId).size() == 1));
        Kas k = db.GetListKasByGroupId(g.GroupId).get(0);
        assertEquals("Kas Jum'at Bersih", k.KasName);
        assertEquals(Long.toString(me.WarId), k.KasWargaId);
        // The info label is the account count, here 1, followed by the localized account text.
        assertEquals("1" + info.getString(R.string.agi_cashacc), ((TextView) info.findViewById(R.id.tvKasInfo)).getText().toString());
        // The server is read back as the chair, and the single account is its first record.
        JSONObject row = chair.call("ws_getlistkas").optJSONArray("response_record").optJSONObject(0);
        assertEquals(k.KasId, row.optString("KasId"));
        assertEquals(g.GroupId, row.optString("KasGroupId"));
    }

    @Test
    public void theHolderRecordsATransactionThatTheGroupHearsOfAndChecksBalanceAndHistory() {
        Warga me = host.signIn("Bendahara");
        AppHost.Member chair = new AppHost.Member("Ketua");
        AppHost.Member member = new AppHost.Member("Warga");
        TGroup g = group(me, chair, member);
        Kas k = kas(me, chair, g);
        // Ten earlier cash-outs of 1,000 each.
        for (int i = 0; i < 10; i++) {
            // IsCredit YES posts a cash-out, the opposite of the cash-in the app records below.
            check(chair.call("ws_addkastrx", "KasTrxKasId", k.KasId, "KasTrxValue", "1000", "KasTrxDesc", "Sapu " + i, "IsCredit", "YES"));
        }

        ActivityKas kasScreen = openKas(k, g);
        kasScreen.findViewById(R.id.fab).performClick();
        ActivityInputDialog input = await(ActivityInputDialog.class);
        // The amount is typed with a thousands separator, the way a user would.
        type(input, R.id.edDlgInput1, "150,000");
        type(input, R.id.edDlgInput2, "Iuran Januari");
        input.findViewById(R.id.butiTakePhoto).performClick();   // the receipt, from the camera
        // One step lets the camera result come back before saving.
        host.step();
        input.findViewById(R.id.butDlgInputSave).performClick();

        // The transaction (a cash-in: debit) is posted, and its feed goes to the group's members.
        List<Map<String, String>> got = new ArrayList<>();
        assertTrue(host.runUntil(10000, () -> {
            // Pushes are accumulated across polls because a later poll may return none.
            got.addAll(member.pushes());
            return !got.isEmpty();
        }));
        // The push's class JSON names the feed as a debit transaction.
        assertTrue(got.get(0).get("classjson"), got.get(0).get("classjson").contains("\"FeedType\":\"KasTrxDebit\""));
        assertTrue(got.get(0).get("body"), got.get(0).get("body").startsWith(kasScreen.getString(R.string.m_accounttrx_debit)));
        assertTrue(got.get(0).get("body"), got.get(0).get("body").endsWith("150,000"));

        // The last ten, then the whole history; the balance is the last row's.
        ListView list = kasScreen.findViewById(R.id.kaslistview);
        kasScreen.findViewById(R.id.butCheckBalance).performClick();
        TextView balance = kasScreen.findViewById(R.id.tvKasBalance);
        // The default view shows ten of the eleven transactions, and the balance label ends with
        // 140,000.
        assertTrue(host.runUntil(10000, () -> list.getCount() == 10 && balance.getText().toString().endsWith("140,000")));
        kasScreen.findViewById(R.id.rbTrxAll).performClick();
        kasScreen.findViewById(R.id.butCheckBalance).performClick();
        // With the all-transactions option, all eleven rows are listed.
        assertTrue(host.runUntil(10000, () -> list.getCount() == 11));
        // The stored balance has no thousands separators.
        assertEquals("140000", db.GetListKasByGroupId(g.GroupId).get(0).Balance);
        // The receipt is kept with the transaction and uploaded.
        JSONArray trx = chair.call("ws_getallkastrx", "KasTrxKasId", k.KasId).optJSONArray("response_record");
        // The last record is taken as the transaction just posted from the app.
        String photo = trx.optJSONObject(trx.length() - 1).optString("KasPhoto");
        assertTrue(photo, photo.startsWith("WKGUEST_"));
        // fetch returns the HTTP status; polling until 200 waits for the receipt upload to finish.
        assertTrue(host.runUntil(10000, () -> SecurityJobsTest.fetch("https://server.example/nwargakita/group_file/" + photo) == 200));
    }

    @Test
    public void theHolderDefinesADuesSetAssignsItToMembersAndChangesItsCollector() {
        Warga me = host.signIn("Bendahara");
        AppHost.Member chair = new AppHost.Member("Ketua");
        AppHost.Member ani = new AppHost.Member("Ani");
        AppHost.Member budi = new AppHost.Member("Budi");
        TGroup g = group(me, chair, ani, budi);
        Kas k = kas(me, chair, g);
        ActivityKas kasScreen = openKas(k, g);

        // The menu is clicked through the shadow, so no overflow menu has to be opened.
        shadowOf(kasScreen).clickMenuItem(R.id.action_kas_createiuranset);
        ActivityDlgIuranSet set = await(ActivityDlgIuranSet.class);
        type(set, R.id.edSetName, "Iuran 2027");
        type(set, R.id.edAssignIuranYear, "2027");
        for (int id : MONTHS) type(set, id, "50000");
        set.findViewById(R.id.butAISelectKolektor).performClick();
        // In collector mode one tap selects the member and returns to the set screen.
        tapRow(await(ActivitySelectFriend.class), "Ani", R.id.lytFriendRow);
        assertTrue(host.runUntil(10000, () -> host.top() == set));
        assertEquals("Ani", ((TextView) set.findViewById(R.id.tvAIKolekteName)).getText().toString());
        set.findViewById(R.id.butAssignIuranSave).performClick();
        // Polls as the chair until the server lists at least one set for the group.
        assertTrue(host.runUntil(10000, () -> chair.call("ws_getlistiuranset", "GroupId", g.GroupId).optJSONArray("response_record").length() > 0));
        JSONObject saved = record(chair.call("ws_getlistiuranset", "GroupId", g.GroupId), "Name", "Iuran 2027");
        assertEquals(ani.warId, saved.optString("KolektorWargaId"));
        assertEquals(k.KasId, saved.optString("KasId"));
        // Dece is the server's field for December.
        assertEquals("50000", saved.optString("Dece"));

        // Assigned to Ani and Budi: each owes every month.
        shadowOf(kasScreen).clickMenuItem(R.id.action_kas_asiignsettowarga);
        pick("Iuran 2027");
        ActivityDlgIuranSet assign = await(ActivityDlgIuranSet.class);
        assign.findViewById(R.id.butAssignIuranSelectWarga).performClick();
        ActivitySelectFriend picker = await(ActivitySelectFriend.class);
        // Here taps toggle members in the picker, and the done button returns the selection.
        tapRow(picker, "Ani", R.id.lytFriendRow);
        tapRow(picker, "Budi", R.id.lytFriendRow);
        picker.findViewById(R.id.butAssignDone).performClick();
        assertTrue(host.runUntil(10000, () -> host.top() == assign));
        assign.findViewById(R.id.butAssignIuranSave).performClick();
        // Both members are read from their own accounts.
        for (AppHost.Member m : new AppHost.Member[]{ani, budi}) {
            assertTrue(host.runUntil(10000, () -> m.call("ws_getstatusiuran").optJSONArray("response_record").length() > 0));
            JSONObject owed = record(m.call("ws_getstatusiuran"), "SetId", saved.optString("IuranSetId"));
            // A fresh assignment leaves January owed, at -50000.
            assertEquals("-50000", owed.optString("Jan"));
            assertEquals(ani.warId, owed.optString("KolektorWargaId"));
        }

        // Budi collects from now on.
        shadowOf(kasScreen).clickMenuItem(R.id.action_kas_editiuranset);
        pick("Iuran 2027");
        ActivityDlgIuranSet edit = await(ActivityDlgIuranSet.class);
        edit.findViewById(R.id.butAISelectKolektor).performClick();
        tapRow(await(ActivitySelectFriend.class), "Budi", R.id.lytFriendRow);
        assertTrue(host.runUntil(10000, () -> host.top() == edit));
        // Saving the edit changes the collector of the existing set rather than adding a new set.
        edit.findViewById(R.id.butAssignIuranSave).performClick();
        assertTrue(host.runUntil(10000, () -> budi.warId.equals(
                record(chair.call("ws_getlistiuranset", "GroupId", g.GroupId), "Name", "Iuran 2027").optString("KolektorWargaId"))));
        // The new collector also shows in the first member's own dues status.
        assertEquals(budi.warId, record(ani.call("ws_getstatusiuran"), "SetId", saved.optString("IuranSetId")).optString("KolektorWargaId"));
    }

    @Test
    public void aCollectorTakesDuesMonthByMonthTheGroupHearsOfItAndTheReportShowsIt() throws Exception {
        Warga me = host.signIn("Bendahara");
        AppHost.Member chair = new AppHost.Member("Ketua");
        AppHost.Member ani = new AppHost.Member("Ani");
        TGroup g = group(me, chair, ani);
        Kas k = kas(me, chair, g);
        // The payer starts with January paid and the other eleven months owed.
        String setId = dues(me, chair, ani, g, k, "2026");
        ActivityKas kasScreen = openKas(k, g);

        shadowOf(kasScreen).clickMenuItem(R.id.action_kas_startcollect);
        ActivityKolektor collector = await(ActivityKolektor.class);
        tapRow(collector, "Ani", R.id.lyt_parent);
        ActivityDlgIuranStatus status = await(ActivityDlgIuranStatus.class);
        // Months are paid in order: May before April is refused.
        status.findViewById(R.id.cbFeb).performClick();
        status.findViewById(R.id.cbMay).performClick();
        status.findViewById(R.id.cbMar).performClick();
        assertTrue(((android.widget.CheckBox) status.findViewById(R.id.cbMar)).isChecked());
        assertTrue(!((android.widget.CheckBox) status.findViewById(R.id.cbMay)).isChecked());
        // Two months at 50000 make the 100,000 shown.
        assertTrue(((TextView) status.findViewById(R.id.tvIuranAmountValue)).getText().toString().endsWith("100,000"));
        status.findViewById(R.id.butIuranSave).performClick();

        // Posted as a cash-in, the months marked paid, and the "paid" chat goes to the group.
        List<Map<String, String>> got = new ArrayList<>();
        assertTrue(host.runUntil(10000, () -> {
            got.addAll(ani.pushes());
            return !got.isEmpty();
        }));
        // The push carries a marker with the payer's id.
        assertTrue(got.get(0).get("classjson"), got.get(0).get("classjson").contains("NOTI_RETRIBUTION;" + ani.warId + ";"));
        // After saving, the collector's member list is empty.
        assertEquals(0, collector.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount());
        // The group chat's first message names the paid months joined by dashes.
        assertTrue(db.GetListChatMsgByGroupId(g.GroupId).get(0).MsgText.contains("-Feb-Mar"));
        JSONObject paid = record(ani.call("ws_getstatusiuran"), "SetId", setId);
        assertEquals("50000", paid.optString("Mar"));
        assertEquals("-50000", paid.optString("Apr"));
        JSONArray trx = chair.call("ws_getlastkastrx", "KasTrxKasId", k.KasId).optJSONArray("response_record");
        // The collection posts one cash-in of 100000, and with nothing else in the account the
        // balance is also 100000.
        assertEquals("100000", trx.optJSONObject(trx.length() - 1).optString("KasTrxDebit"));
        assertEquals("100000", trx.optJSONObject(trx.length() - 1).optString("Balance"));

        // The dues report of this cash account.
        collector.finish();
        assertTrue(host.runUntil(10000, () -> host.top() == kasScreen));
        shadowOf(kasScreen).clickMenuItem(R.id.action_kas_showiuranstatus);
        WebActivity web = await(WebActivity.class);
        String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.wvNews)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://kas-report.example/website/iuran_report.php?groupid=" + g.GroupId + "&kasid=" + k.KasId + "&"));
        // Spaces in the loaded URL are encoded before it is opened; the \A delimiter reads the
        // whole page at once.
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(url.replace(" ", "%20")).openStream(), "UTF-8").useDelimiter("\\A")) {
            String page = in.next();
            // The payer's 2026 row shows January to March paid and April owed.
            assertTrue(page, page.contains("<td>Ani</td><td>2026</td><td>paid 50000</td><td>paid 50000</td><td>paid 50000</td><td>-50000</td>"));
            // This figure matches the nine months still owed, April through December at 50000
            // each: 9 × 50000 = 450000.
            assertTrue(page, page.contains("<td>450000</td>"));
        }
    }

    @Test
    public void monthsTickedInOneYearAreDroppedWhenTheCollectorLooksAtAnotherYear() throws Exception {
        Warga me = host.signIn("Bendahara");
        AppHost.Member chair = new AppHost.Member("Ketua");
        AppHost.Member ani = new AppHost.Member("Ani");
        TGroup g = group(me, chair, ani);
        Kas k = kas(me, chair, g);
        // Two sets in two years give the year picker a choice.
        dues(me, chair, ani, g, k, "2026");
        dues(me, chair, ani, g, k, "2027");
        shadowOf(openKas(k, g)).clickMenuItem(R.id.action_kas_startcollect);
        tapRow(await(ActivityKolektor.class), "Ani", R.id.lyt_parent);
        ActivityDlgIuranStatus status = await(ActivityDlgIuranStatus.class);
        // The label prefix is removed to leave the year the status screen opened on.
        String year = ((TextView) status.findViewById(R.id.tvIuranYear)).getText().toString().replace("For Year = ", "");
        status.findViewById(R.id.cbFeb).performClick();
        status.findViewById(R.id.imgbIuranSelectYear).performClick();
        // Switches to the other year, whichever the screen started with, then returns.
        pick(year.equals("2026") ? "2027" : "2026");
        status.findViewById(R.id.imgbIuranSelectYear).performClick();
        pick(year);
        android.widget.CheckBox feb = status.findViewById(R.id.cbFeb);
        // Back in the first year, the February tick is gone and the box can be ticked again.
        assertTrue(!feb.isChecked() && feb.isEnabled());
    }

    @Test
    public void aPlainMemberOpensTheCashAccountFromGroupInfoButNeitherPostsNorManagesDues() {
        Warga me = host.signIn("Warga");
        AppHost.Member chair = new AppHost.Member("Ketua");
        // The app's user joins as a plain member, not an admin.
        TGroup g = group(me, false, chair);
        // The chair, not the app's user, holds the account.
        kas(chair.warId, chair, g);
        host.app.startActivity(new Intent(host.app, ActivityGroupInfo.class).putExtra(ActivityGroupInfo.EXTRA_OBJCT, g)
                .putExtra("MODE", ActivityGroupInfo.MODE_READ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        host.top(ActivityGroupInfo.class).findViewById(R.id.bt_view_kas).performClick();
        // Not an admin: the group's account is offered, making one is not.
        assertEquals(java.util.Collections.singletonList("Kas Kebersihan"), pick("Kas Kebersihan"));
        ActivityKas kasScreen = await(ActivityKas.class);
        // Posting is hidden: the add button is GONE.
        assertEquals(View.GONE, kasScreen.findViewById(R.id.fab).getVisibility());
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) kasScreen.findViewById(R.id.toolbar)).getMenu();
        // Dues management items are absent from the toolbar menu, while the dues report stays
        // available.
        assertEquals(null, menu.findItem(R.id.action_kas_createiuranset));
        assertTrue(menu.findItem(R.id.action_kas_showiuranstatus) != null);
    }
}
