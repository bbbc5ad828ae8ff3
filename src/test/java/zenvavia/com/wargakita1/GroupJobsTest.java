package zenvavia.com.wargakita1;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Jobs 23-30 (jobs.md §4): groups, driven from the app's own screens against the stand-in server.
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    @Test
    public void createAGroupFromTheGroupsTab() {
        AppHost host = new AppHost(null);
        host.signIn("Ana");
        ActivityMain main = openMain(host);
        shadowOf(main).clickMenuItem(R.id.action_addgroup);
        choose(host, "NEW");
        ActivityGroupInfo gi = waitFor(host, ActivityGroupInfo.class);
        String name = "Melati " + System.nanoTime();
        ((EditText) gi.findViewById(R.id.edGroupName)).setText(name);
        ((EditText) gi.findViewById(R.id.edGrpAddress)).setText("Jl. Melati 1");
        gi.findViewById(R.id.butGroupInfoSave).performClick();
        Dbase db = new Dbase(host.app);
        assertTrue(host.runUntil(10000, () -> db.GetListGroup() != null));
        TGroup g = db.GetListGroup().get(0);
        assertEquals(name, g.GroupName);
        JSONObject found = new AppHost.Member("Budi").call("ws_getlistgroup_search", "Where", "WHERE GroupName LIKE '%" + name + "%'");
        assertEquals(g.GroupId, found.optJSONArray("response_record").optJSONObject(0).optString("GroupId"));
    }

    // ------------------------------------------------------------- driving the screens

    /** ActivityMain as the launcher's second screen shows it, its service bound. */
    static ActivityMain openMain(AppHost host) {
        new ConfigStorage(host.app).SetTipGroupDone(true);
        host.app.startActivity(new Intent(host.app, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ActivityMain main = waitFor(host, ActivityMain.class);
        // The lists come in with the groups last; a new account with no group is offered the
        // family wizard then: not now.
        Dbase db = new Dbase(host.app);
        assertTrue(host.runUntil(15000, () -> host.top() instanceof WizardActivity || inMyGroups(db)));
        host.run(500);
        if (host.top() instanceof WizardActivity) {
            host.top().onBackPressed();
            host.step();
        }
        return main;
    }

    private static boolean inMyGroups(Dbase db) {
        List<TGroup> l = db.GetListGroup();
        if (l == null) return false;
        for (TGroup g : l) if (!db.IsMyselfInGroup(g.GroupId)) return false;
        return true;
    }

    static <T extends Activity> T waitFor(AppHost host, Class<T> cls) {
        assertTrue("no " + cls.getSimpleName() + " over " + host.shown, host.runUntil(10000, () -> host.top(cls) != null));
        return host.top(cls);
    }

    /** A group on the server made by the admin, with the given members added. */
    static String groupOf(AppHost.Member admin, String name, Warga... members) {
        String gid = AppHost.Member.check(admin.call("ws_addgroup", "GroupName", name, "Address", "Jl. Mawar 5",
                "GroupPhoto", "EMPTY", "PICEmail", admin.email, "PICName", admin.name)).optString("NewInsertId");
        for (Warga w : members)
            AppHost.Member.check(admin.call("ws_sendtogroup", "GroupId", gid, "WargaId", Long.toString(w.WarId)));
        return gid;
    }

    /** Taps the group on the groups tab and picks the action (a code of R.array.groupactionselectcode). */
    static void groupAction(AppHost host, ActivityMain main, String group, String action) {
        RecyclerView rv = main.groupsFragment.getView().findViewById(R.id.recyclerView);
        row(host, rv, group).findViewById(R.id.lyt_parent).performClick();
        choose(host, action);
    }

    /** Picks the row of the given code in DlgDataChooser. */
    static void choose(AppHost host, String code) {
        DlgDataChooser d = waitFor(host, DlgDataChooser.class);
        ListView lv = d.getListView();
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

    /** Presses a button of the dialog showing (support or platform AlertDialog). */
    static void press(AppHost host, int which) {
        assertTrue("no dialog", host.runUntil(10000, () -> AppHost.dialog() != null));
        Dialog d = AppHost.dialog();
        if (d instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        else
            ((android.app.AlertDialog) d).getButton(which).performClick();
        host.step();
    }

    /** The list row showing the text, laid out as on the screen. */
    static View row(AppHost host, RecyclerView rv, String text) {
        for (int tries = 0; tries < 100; tries++) {
            rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 720, 4000);
            for (int i = 0; i < rv.getChildCount(); i++)
                if (shows(rv.getChildAt(i), text)) return rv.getChildAt(i);
            host.run(100);
        }
        throw new AssertionError("no row " + text);
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().contains(text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
