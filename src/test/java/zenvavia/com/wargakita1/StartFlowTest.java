/*
 * Drives the app under Robolectric through its start-up paths. A fresh launch through AppHost goes
 * from the splash screen through the permission dialog to login. Pressing back on the splash
 * screen stops the app there. A stored logged-in profile plus seeded table rows make the main
 * screen's pager show group, member, chat and feed text. Each test builds its own AppHost, and the
 * third writes config and rows before ActivityMain is built so the screen finds them at setup.
 */
package zenvavia.com.wargakita1;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Test
    public void aFirstRunGoesFromTheSplashThroughThePermissionsToLogin() {
        AppHost host = new AppHost(null);
        host.launch();
        // The condition needs both the permission screen and its dialog, because the cast on the
        // next line would fail on a null dialog.
        assertTrue(host.runUntil(15000, () -> host.top() instanceof PermissionActivity && AppHost.dialog() != null));
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(10000, () -> host.top() instanceof ActivityLogin));
        // host.shown lists every started activity class in order, so ActivityMain must appear both
        // before and after the permission screen.
        assertEquals(Arrays.asList(SplashActivity.class, ActivityMain.class, PermissionActivity.class,
                ActivityMain.class, ActivityLogin.class), host.shown);
        // Each permission name is the assertion message, so a failure names the permission that
        // was not granted.
        for (String p : AppHost.PERMISSIONS) {
            assertEquals(p, PackageManager.PERMISSION_GRANTED, host.app.checkSelfPermission(p));
        }
    }

    @Test
    public void backOnTheSplashLeavesTheAppClosed() {
        AppHost host = new AppHost(null);
        // launch returns the splash activity, and back is pressed at once; running 6000 ms then
        // gives any delayed hand-off time to fire, yet only the splash may be recorded.
        host.launch().onBackPressed();
        host.run(6000);
        assertEquals(Arrays.asList(SplashActivity.class), host.shown);
    }

    @Test
    public void aLoggedInAccountLandsOnItsTabsReadFromTheTables() {
        AppHost host = new AppHost(null);
        // Permissions are granted up front here, whereas the first test grants them through the
        // dialog.
        shadowOf(host.app).grantPermissions(AppHost.PERMISSIONS);
        ConfigStorage cfg = new ConfigStorage(host.app);
        Warga me = new Warga(1, "Budi", "");
        me.Email = "budi@mail.example";
        me.Password = "secret";
        // The profile, logged-in flag and force-login flag are all stored before the screen is
        // built.
        cfg.SetMyProfile(me);
        cfg.SetLoggedIn(true);
        cfg.SetForceLogin(false);
        Dbase db = new Dbase(host.app);
        Warga siti = new Warga(2, "Siti", "");
        siti.Email = "siti@mail.example";
        db.AddWarga(siti);
        TGroup g = new TGroup();
        g.GroupId = "5";
        g.GroupName = "RT 05";
        db.AddGroup(g, false);
        // Links member 2 to group "5", the same id the group and the feed use, so all three rows
        // refer to one group.
        db.AddLinkGroup("2", "5", "MEMBER", false, "NO", "NO");
        MessageDetails m = new MessageDetails(siti.Email, "NO", "NO", "NO", MessageDetails.STATUS_DELIVERED);
        m.UID = "m1";
        m.MsgText = "Rapat jam tujuh";
        m.MsgDate = "2026-12-17 10:00:00";
        m.WFrom = siti;
        m.WTo = me;
        db.AddChatMsg(m);
        Feed f = new Feed();
        f.UID = "f1";
        f.FeedTitle = "Kerja bakti Minggu";
        f.FeedText = "Semua warga";
        f.FeedType = "Announcement";
        f.FeedGroupId = "5";
        f.FeedGroupName = "RT 05";
        db.AddFeed(f);

        // setup runs the activity up to resumed, and idling one second lets work posted during
        // start-up run.
        ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Rebuilt from its saved state (after a language change, say), the screen works on the
        // pages it shows.
        ActivityMain main = screen.recreate().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.feedFragment.isAdded() && main.messageFragment.isAdded());
        ViewPager pager = main.findViewById(R.id.viewpager);
        String seen = "";
        // Each page is selected and idled before its text is read, so the page's views exist; the
        // text of all pages is appended into one string.
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            seen += texts(main.getWindow().getDecorView());
        }
        for (String s : new String[]{"RT 05", "Siti", "Rapat jam tujuh", "Kerja bakti Minggu"}) {
            assertTrue(s + " in " + seen, seen.contains(s));
        }
    }

    /**
     * Walks the view tree depth-first and joins each TextView's text with a trailing bar; a layout
     * holding TextViews "A" and "B" gives "A|B|", and a view that is neither yields "".
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) s += texts(g.getChildAt(i));
        }
        return s;
    }
}
