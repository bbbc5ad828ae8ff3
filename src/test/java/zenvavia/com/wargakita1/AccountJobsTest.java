/*
 * Robolectric tests that drive the account screens from start to finish through an AppHost. Each
 * test starts screens from the application context, steps the main looper, and polls conditions
 * with runUntil. It then asserts on ConfigStorage, Dbase and host.shown, which lists the screen
 * classes in the order they appeared. The helpers find views on the top activity, type into them
 * or click them, and step after a click so work the click posted runs before the next check. JUnit
 * makes a new instance for each test, so every test builds its own host and cfg.
 */
package zenvavia.com.wargakita1;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Permissions, login, sign-up, the family wizard, settings and help.
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final AppHost host = new AppHost(null);
    /**
     * Built on host.app, so it reads and writes the same stored settings the screens use, such as
     * the login flag, profile, patrol group and options.
     */
    private final ConfigStorage cfg = new ConfigStorage(host.app);

    /** The main screen as the splash starts it. */
    private Activity startMain() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not from an activity.
        host.app.startActivity(new Intent(host.app, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The step comes before top() so that the screen just started is the one returned.
        host.step();
        return host.top();
    }

    /** A signed-in account whose lists were fetched before: Main opens on its tabs. */
    private ActivityMain mainSignedIn(String name) {
        host.signIn(name);
        cfg.SetIsAllDataRetrieved(true);
        startMain();
        // runUntil polls for up to the given milliseconds and returns whether the condition held,
        // so asserting on it turns a timeout into a failure.
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivityMain));
        return (ActivityMain) host.top();
    }

    /** Every text the showing dialog holds, or "" with none. */
    private static String dialogText() {
        Dialog d = AppHost.dialog();
        // The dialog's decor view holds its title, message and buttons, so all of their texts are
        // collected.
        return d == null ? "" : texts(d.getWindow().getDecorView());
    }

    private static String texts(View v) {
        // Buttons and EditTexts are TextViews too, so their texts count. Each text ends with "|",
        // so a dialog with title "A" and message "B" gives "A|B|", and a search cannot match
        // across two texts that happen to meet.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s += texts(((android.view.ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private boolean dialogSays(int res) {
        // The text is looked up by resource id, so the check follows the string table in the
        // current configuration.
        return dialogText().contains(host.app.getString(res));
    }

    private static void dialogOk() {
        // button1 is the positive button of an AlertDialog; this throws if no dialog is showing.
        AppHost.dialog().findViewById(android.R.id.button1).performClick();
    }

    /**
     * There is no step here: the text only has to be in the field by the time a later click reads
     * it.
     */
    private void type(int id, String s) {
        ((EditText) host.top().findViewById(id)).setText(s);
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // The step lets what the click posted, such as starting a screen or showing a dialog,
        // happen before the caller looks again.
        host.top().findViewById(id).performClick();
        host.step();
    }

    private void login(String email, String password) {
        type(R.id.input_email, email);
        type(R.id.input_pass, password);
        click(R.id.btn_login);
    }

    // ------------------------------------------------------------- permissions
    @Test
    public void aDeniedPermissionWarnsAndClosesWithoutTheMainScreen() {
        // The host is told not to grant permissions, so the permission screen is left with a
        // refusal to show.
        host.grantPermissions = false;
        startMain();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof PermissionActivity && AppHost.dialog() != null));
        dialogOk();
        assertTrue(host.runUntil(5000, () -> dialogSays(R.string.pa_permission_warning)));
        assertTrue(host.runUntil(8000, () -> host.top() == null));
        // Only the first Main and the permission screen ever appeared; a refused permission starts
        // no Main after it.
        assertEquals(Arrays.asList(ActivityMain.class, PermissionActivity.class), host.shown);
        // The first permission the app asks for is still denied at the end.
        assertEquals(PackageManager.PERMISSION_DENIED, host.app.checkSelfPermission(AppHost.PERMISSIONS[0]));
    }

    @Test
    public void thePermissionCheckFromSettingsAsksAgainAndReturnsWithoutANewMainScreen() {
        ActivityMain main = mainSignedIn("Permi");
        shadowOf(host.app).denyPermissions(android.Manifest.permission.CAMERA);   // taken back in the phone's settings
        shadowOf(main).clickMenuItem(R.id.action_settings);
        host.step();
        click(R.id.butSettingsPermCheck);
        assertTrue(host.runUntil(5000, () -> host.top() instanceof PermissionActivity && AppHost.dialog() != null));
        dialogOk();
        assertTrue(host.runUntil(5000, () -> host.top() == main));
        assertEquals(PackageManager.PERMISSION_GRANTED, host.app.checkSelfPermission(android.Manifest.permission.CAMERA));
        assertEquals(Arrays.asList(ActivityMain.class, ActivitySettings.class, PermissionActivity.class), host.shown);
    }

    // ------------------------------------------------------------- login
    @Test
    public void loggingInThroughTheScreenFetchesTheAccountsGroups() {
        AppHost.Member rina = new AppHost.Member("Rina");
        // The group is created with key and value pairs before the app starts, so only the login
        // can bring it onto the phone.
        AppHost.Member.check(rina.call("ws_addgroup", "GroupName", "Keluarga Rina", "PICEmail", rina.email, "PICName", rina.name));
        shadowOf(host.app).grantPermissions(AppHost.PERMISSIONS);
        // With permissions granted and nobody signed in, the start lands on the login screen.
        assertTrue(startMain() instanceof ActivityLogin);
        login(rina.email, rina.password);
        assertTrue(host.runUntil(10000, () -> host.top() instanceof ActivityMain));
        assertTrue(cfg.IsLoggedIn());
        // The profile keeps WarId as a long, while the member keeps it as a string.
        assertEquals(rina.warId, Long.toString(cfg.GetMyProfile().WarId));
        Dbase db = new Dbase(host.app);
        // Groups arrive after Main is shown, so the count is polled, not read once.
        assertTrue(host.runUntil(10000, () -> db.GetGroupCount() == 1));
        assertEquals("Keluarga Rina", db.GetListGroup().get(0).GroupName);
        // This gives the app half a second in which it could open the wizard; with a group present
        // it must not.
        host.run(500);
        assertFalse(host.shown.contains(WizardActivity.class));
    }

    @Test
    public void aWrongPasswordAndAnUnknownEmailAreToldApartAndAPasswordCanBeSent() {
        AppHost.Member tono = new AppHost.Member("Tono");
        shadowOf(host.app).grantPermissions(AppHost.PERMISSIONS);
        startMain();
        login(tono.email, "not-his");
        assertTrue(host.runUntil(10000, () -> dialogSays(R.string.alg_invalidpass)));
        assertFalse(cfg.IsLoggedIn());
        View button = host.top().findViewById(R.id.btn_login);
        assertFalse(button.isEnabled());
        dialogOk();
        // An address with no account gets a different message from a wrong password, and only a
        // known address gets a password sent.
        type(R.id.input_email, "nobody.here@mail.example");
        click(R.id.tvForgotPass);
        assertTrue(host.runUntil(10000, () -> dialogSays(R.string.alg_emailnotexist)));
        dialogOk();
        type(R.id.input_email, tono.email);
        click(R.id.tvForgotPass);
        assertTrue(host.runUntil(10000, () -> dialogSays(R.string.alg_passsent)));
        // The refused session thread ends after its 15 s pause; then a new try is possible.
        assertTrue(host.runUntil(20000, button::isEnabled));
        assertTrue(host.top() instanceof ActivityLogin);
    }

    // ------------------------------------------------------------- sign-up
    private void fillSignUp(String name, String email, String pass, String confirm) {
        type(R.id.input_name, name);
        type(R.id.input_email, email);
        type(R.id.input_pass, pass);
        type(R.id.input_passconfirm, confirm);
        click(R.id.btn_signup);
    }

    @Test
    public void aNewAccountSignsUpThenLogsIn() {
        shadowOf(host.app).grantPermissions(AppHost.PERMISSIONS);
        startMain();
        click(R.id.tvSignup);
        assertTrue(host.top() instanceof ActivityRegistration);
        // nanoTime keeps the address new on each run, so sign-up is not refused as taken.
        String email = "wati." + System.nanoTime() + "@mail.example";
        fillSignUp("Wati", email, "rahasia", "rahasia");
        assertTrue(host.runUntil(10000, () -> dialogSays(R.string.are_signingup_plslogin)));
        // The new account is already in the local Dbase when the success dialog shows.
        Warga stored = new Dbase(host.app).GetWargaByEmail(email);
        assertNotNull(stored);
        dialogOk();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivityLogin));
        // The login screen comes back with the new address already filled in.
        assertEquals(email, ((EditText) host.top().findViewById(R.id.input_email)).getText().toString());
        login(email, "rahasia");
        // The start already showed Main first, so host.shown begins Main, Login, Registration,
        // Login. Only a Main later than the last login screen proves this login succeeded.
        assertTrue(host.runUntil(10000, () -> host.shown.lastIndexOf(ActivityMain.class) > host.shown.lastIndexOf(ActivityLogin.class)));
        assertEquals(stored.WarId, cfg.GetMyProfile().WarId);
    }

    @Test
    public void aSignUpIsRefusedForMismatchedPasswordsAndATakenEmail() {
        AppHost.Member taken = new AppHost.Member("Taken");
        shadowOf(host.app).grantPermissions(AppHost.PERMISSIONS);
        Dbase db = new Dbase(host.app);
        // A local record that has nothing to do with the taken address; it shows what each refusal
        // does to stored data.
        Warga old = new Warga(7, "Old", "");
        old.Email = "old@mail.example";
        db.AddWarga(old);
        host.app.startActivity(new Intent(host.app, ActivityRegistration.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        fillSignUp("Baru", "baru." + System.nanoTime() + "@mail.example", "rahasia", "rahasib");
        host.run(1000);
        // A password mismatch is shown inside the screen rather than in a dialog, as the next
        // assert checks, and it leaves the local data alone.
        assertTrue(texts(host.top().getWindow().getDecorView()).contains(host.app.getString(R.string.err_msg_passwordnotsame)));
        assertEquals("", dialogText());
        assertNotNull(db.GetWargaByEmail(old.Email));
        fillSignUp("Baru", taken.email, "rahasia", "rahasia");
        assertTrue(host.runUntil(10000, () -> dialogSays(R.string.are_signingup_emailexist)));
        // The old account's data is gone before the server answers.
        assertNull(db.GetWargaByEmail(old.Email));
        dialogOk();
        host.step();
        // After OK on the taken-email dialog the user stays on the registration screen.
        assertTrue(host.top() instanceof ActivityRegistration);
    }

    // ------------------------------------------------------------- the family wizard
    @Test
    public void aFirstLoginWithNoGroupSetsUpTheFamilyGroup() {
        host.signIn("Andi");
        startMain();
        // signIn without SetIsAllDataRetrieved, and with no group, leads to the wizard rather than
        // the tabs.
        assertTrue(host.runUntil(10000, () -> host.top() instanceof WizardActivity));
        type(R.id.edWizardEntry, "Keluarga Andi");
        click(R.id.butWizardNext);
        String spouse = "sari." + System.nanoTime() + "@mail.example";
        type(R.id.edWizardEntry, "Sari");
        type(R.id.edWizardEntry2, spouse);
        click(R.id.butWizardNext);
        type(R.id.edWizardEntry, "Budi");
        click(R.id.butWizardNext);
        // Child 2 is left blank.
        click(R.id.butWizardNext);
        type(R.id.edWizardEntry, "Ani");
        click(R.id.butWizardDone);
        // The blank step keeps its slot number: with Budi as child 1 and child 2 empty, Ani is
        // listed as child 3. The first Done only shows this summary.
        assertTrue(text(R.id.tvWizardHint2).contains("Child 3 : Ani"));
        // The second Done on the summary makes the group.
        click(R.id.butWizardDone);
        assertTrue(host.runUntil(15000, () -> dialogSays(R.string.wizard_ui_successmsg)));
        dialogOk();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivityMain));
        Dbase db = new Dbase(host.app);
        TGroup g = db.GetListGroup().get(0);
        assertEquals("Keluarga Andi", g.GroupName);
        // The member list, fetched again after the wizard, holds the spouse and the two children.
        assertTrue(host.runUntil(10000, () -> {
            String s = "";
            // The spouse is recognised by the typed address; everyone else is recognised by name,
            // each joined with ";" into one string.
            for (Warga w : db.GetListWargaInGroup(false, g.GroupId)) s += w.Email.equals(spouse) ? "spouse;" : w.Name + ";";
            return s.contains("spouse;") && s.contains("Budi;") && s.contains("Ani;");
        }));
        List<Warga> kids = db.GetListPassiveWargaInGroup(g.GroupId);
        // The children are the passive members: Budi and Ani, with no entry for the blank slot.
        assertEquals(2, kids == null ? 0 : kids.size());
    }

    @Test
    public void theFamilyWizardWithNoSpouseMailStillAddsTheChildren() {
        host.signIn("Rina");
        startMain();
        assertTrue(host.runUntil(10000, () -> host.top() instanceof WizardActivity));
        type(R.id.edWizardEntry, "Keluarga Rina");
        click(R.id.butWizardNext);
        type(R.id.edWizardEntry, "Joko");
        click(R.id.butWizardNext);
        // Child 1 is left blank; Done on child 2 shows the summary.
        click(R.id.butWizardNext);
        type(R.id.edWizardEntry, "Dewi");
        click(R.id.butWizardDone);
        // Dismiss works as Prev: from the summary it goes back to child 2, which still holds the
        // text typed there.
        click(R.id.butWizardDismiss);
        assertEquals("Dewi", text(R.id.edWizardEntry));
        // Back there, Done shows the summary again, and Prev then goes on back.
        click(R.id.butWizardDone);
        assertEquals(host.app.getString(R.string.wizard_ui_titledone), text(R.id.tvWizardTitle));
        click(R.id.butWizardDismiss);
        click(R.id.butWizardDismiss);
        // Two Dismiss taps from the summary pass child 2 and stop on child 1, whose title is the
        // child title followed by " 1".
        assertEquals(host.app.getString(R.string.wizard_ui_titlechild1) + " 1", text(R.id.tvWizardTitle));
        click(R.id.butWizardNext);
        click(R.id.butWizardNext);
        type(R.id.edWizardEntry, "Eko");
        click(R.id.butWizardDone);
        click(R.id.butWizardDone);
        // While the group is being made, Proceed can't be tapped again.
        assertFalse(host.top().findViewById(R.id.butWizardDone).isEnabled());
        assertTrue(host.runUntil(15000, () -> dialogSays(R.string.wizard_ui_successmsg)));
        dialogOk();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivityMain));
        Dbase db = new Dbase(host.app);
        assertEquals(1, db.GetListGroup().size());
        assertTrue(host.runUntil(10000, () -> {
            List<Warga> kids = db.GetListPassiveWargaInGroup(db.GetListGroup().get(0).GroupId);
            // The order of the children is not fixed, so either order is accepted.
            return kids != null && kids.size() == 2 && (kids.get(0).Name + kids.get(1).Name).matches("DewiEko|EkoDewi");
        }));
    }

    // ------------------------------------------------------------- settings and help
    @Test
    public void settingsAreSavedAndANightModeChangeRebuildsTheMainScreen() {
        ActivityMain main = mainSignedIn("Setya");
        shadowOf(main).clickMenuItem(R.id.action_settings);
        host.step();
        click(R.id.tobuNightMode);
        click(R.id.tobuSpeakChat);
        type(R.id.edCurrency, "IDR");
        host.top().onBackPressed();
        // Changing night mode finishes the old Main and starts a new one once Settings is left.
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ActivityMain && host.top() != main));
        assertTrue(main.isFinishing());
        assertTrue(cfg.IsAutoNight());
        assertTrue(cfg.IsSpeakOnChat());
        assertEquals("IDR", cfg.GetCurrencySymbol());
        // The screen order is Main, Settings, then the rebuilt Main.
        assertEquals(Arrays.asList(ActivityMain.class, ActivitySettings.class, ActivityMain.class), host.shown);
        // Night mode switched there and back asks for no new main screen.
        Activity again = host.top();
        shadowOf(again).clickMenuItem(R.id.action_settings);
        host.step();
        click(R.id.tobuNightMode);
        // Two taps put night mode back where it was, so leaving Settings keeps the same Main. The
        // shown list then grows only by Settings, to four entries.
        click(R.id.tobuNightMode);
        host.top().onBackPressed();
        host.run(300);
        assertEquals(again, host.top());
        assertEquals(4, host.shown.size());
    }

    /** Opens Settings as the main menu does, taps strict mode on, and closes it again. */
    private boolean strictModeTapped() {
        host.app.startActivity(new Intent(host.app, ActivitySettings.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        click(R.id.tobuRunStrict);
        // finish() closes Settings the same way a back press would, and only the stored flag is
        // read afterwards.
        host.top().finish();
        host.step();
        return cfg.IsStrictMode();
    }

    @Test
    public void strictModeIsKeptOnlyForAnAdminOfThePatrolGroup() {
        Warga me = new Warga(3, "Satpam", "");
        me.Email = "satpam@mail.example";
        cfg.SetMyProfile(me);
        Dbase db = new Dbase(host.app);
        db.AddWarga(me);
        TGroup pos = new TGroup();
        pos.GroupId = "9";
        pos.GroupName = "Pos Ronda";
        db.AddGroup(pos, true);
        TGroup rt = new TGroup();
        rt.GroupId = "10";
        rt.GroupName = "RT 10";
        db.AddGroup(rt, true);
        // Links profile 3 to group 9 as a MEMBER and to group 10 as an ADMIN, so each patrol group
        // choice below tests one role.
        db.AddLinkGroup("3", "9", "MEMBER", false, "NO", "YES");
        db.AddLinkGroup("3", "10", "ADMIN", true, "NO", "YES");
        assertFalse(strictModeTapped());    // no Scan Mode group
        cfg.SetPatrolGroup(pos);
        assertFalse(strictModeTapped());    // a member only
        cfg.SetPatrolGroup(rt);
        // Strict mode is kept only once the patrol group is one where the profile is ADMIN.
        assertTrue(strictModeTapped());
    }

    @Test
    public void helpPagesAboutAndTheDevelopersRuntimeLog() {
        ActivityMain main = mainSignedIn("Helpi");
        shadowOf(main).clickMenuItem(R.id.action_help);
        host.step();
        // The runtime log button stays hidden for an ordinary profile.
        assertEquals(View.GONE, host.top().findViewById(R.id.butHelpRuntime).getVisibility());
        click(R.id.butHelpNext);
        assertEquals(host.app.getString(R.string.help_inviteasfriend_title),
                ((TextView) host.top().findViewById(R.id.tvHelpTitle1)).getText().toString());
        click(R.id.butHelpAbout);
        // The dialog text is passed as the message, so a failure shows what the dialog said.
        assertTrue(dialogText(), dialogText().contains("WargaKita Android Application") && dialogText().contains("This Device IMEI : "));
        host.top().finish();
        host.step();

        Warga me = cfg.GetMyProfile();
        me.Email = "developer@mail.example";
        cfg.SetMyProfile(me);
        shadowOf(main).clickMenuItem(R.id.action_help);
        host.step();
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.butHelpRuntime).getVisibility());
        click(R.id.butHelpRuntime);
        assertTrue(host.top() instanceof StatActivity);
        String log = ((TextView) host.top().findViewById(R.id.TEXT_STATUS_ID)).getText().toString();
        // The runtime log shown on StatActivity already holds a connection start entry.
        assertTrue(log, log.contains("ThConnection.START"));
        host.top().finish();
        host.step();
        click(R.id.butHelpDelRuntime);
        // The delete button clears every runtime entry from the database.
        assertEquals(0, new Dbase(host.app).GetListRuntime().size());
    }
}
