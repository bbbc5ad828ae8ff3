package zenvavia.com.wargakita1;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import zenvavia.com.wargakita1.AppHost.Member;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.Warga;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Jobs 31-37: SOS, guests, patrol checkpoints and tags, the security level and reports, the home sensor device.
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {
    AppHost host;
    Warga me;
    Member admin;
    String gid;

    // A group of the admin's with the app's user in it (roles: IsCanAddGuest, IsCanPatrol), and the main screen with its lists.
    private ActivityMain mainInGroup(String group, String guest, String patrol) {
        host = new AppHost(null);
        me = host.signIn("Ana");
        admin = new Member("Rudi");
        gid = Member.check(admin.call("ws_addgroup", "GroupName", group, "PICEmail", admin.email, "PICName", admin.name)).optString("NewInsertId");
        String wid = Long.toString(me.WarId);
        Member.check(admin.call("ws_sendtogroup", "WargaId", wid, "GroupId", gid, "Position", "MEMBER", "IsAdmin", "NO"));
        Member.check(admin.call("ws_updatewpg", "WargaId", wid, "GroupId", gid, "Position", "MEMBER", "IsAdmin", "NO",
                "IsCanAddGuest", guest, "IsCanPatrol", patrol));
        host.app.startActivity(new Intent(host.app, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        Dbase db = new Dbase(host.app);
        assertTrue(host.runUntil(15000, () -> db.GetListWargaInGroup(false, gid).size() == 1));
        return host.top(ActivityMain.class);
    }

    // Taps the dialog's list item that reads the given text.
    private static void pick(String item) {
        ListView lv = ((AlertDialog) AppHost.dialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i).toString().equals(item)) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    // Runs the app until the member's phone has a push that passes the check.
    private boolean pushed(Member m, Predicate<Map<String, String>> check) {
        List<Map<String, String>> got = new ArrayList<>();
        return host.runUntil(15000, () -> {
            got.addAll(m.pushes());
            return got.stream().anyMatch(check);
        });
    }

    @Test
    public void anSosReachesTheGroupAndItsLinkedGroup() throws Exception {
        ActivityMain main = mainInGroup("RT 01", "NO", "NO");
        Member siti = new Member("Siti");
        String other = Member.check(siti.call("ws_addgroup", "GroupName", "RT 02")).optString("NewInsertId");
        Member.check(admin.call("ws_addsoslinkgroup", "MyGroupId", gid, "TargetGroupId", other));
        Member.check(siti.call("ws_approvesoslink", "MyGroupId", other, "TargetGroupId", gid));

        shadowOf(main).clickMenuItem(R.id.action_sos);
        pick("RT 01");
        assertTrue(pushed(admin, p -> p.get("message").equals("FCM_MSG_FEED") && p.get("classjson").contains("\"FeedType\":\"SOS\"")));
        assertTrue(pushed(siti, p -> p.get("title").equals("SOS FROM GROUP RT 01") && p.get("classjson").contains("Ana")));
    }
}
