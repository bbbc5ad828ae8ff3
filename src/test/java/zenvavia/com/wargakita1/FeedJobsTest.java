/*
 * Robolectric tests drive the feed screens of a signed-in user and check three results: the push
 * the group's other member receives, the rows written to the feed table, and the events inserted
 * into the phone's calendar. Each test builds its own AppHost and names its group with
 * System.nanoTime so that runs do not collide. GroupJobsTest's helpers open Main, pick menus,
 * dialogs and documents, and capture pushes. invite walks the place, date and time dialogs in that
 * order, and calendarEvent reads the inserts back from the shadow content resolver. NoCalendar
 * takes the calendar authority's place in one test so that no insert yields an event.
 */
package zenvavia.com.wargakita1;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.News;
import zenvavia.com.wargakita1.model.Warga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenvavia.com.wargakita1.GroupJobsTest.choose;
import static zenvavia.com.wargakita1.GroupJobsTest.groupAction;
import static zenvavia.com.wargakita1.GroupJobsTest.groupOf;
import static zenvavia.com.wargakita1.GroupJobsTest.openMain;
import static zenvavia.com.wargakita1.GroupJobsTest.pick;
import static zenvavia.com.wargakita1.GroupJobsTest.pickDocument;
import static zenvavia.com.wargakita1.GroupJobsTest.push;
import static zenvavia.com.wargakita1.GroupJobsTest.press;
import static zenvavia.com.wargakita1.GroupJobsTest.row;
import static zenvavia.com.wargakita1.GroupJobsTest.waitFor;

// Posting to a group's feed, reading the feed and the news.
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    @Test
    public void anEventInvitationPostedToAGroupReachesItsOtherMember() throws Exception {
        AppHost host = new AppHost(null);
        Warga me = host.signIn("Citra");
        AppHost.Member rt = new AppHost.Member("Dodi");
        String name = "RT 07 " + System.nanoTime();
        // groupOf returns the id of a group holding the other member and the user; the posted
        // FeedGroupId must equal it.
        String gid = groupOf(rt, name, me);
        ActivityMain main = openMain(host);
        // Opens the group's feed action; choosing Event then leads to the create screen.
        groupAction(host, main, name, "GROUP_FEED");
        choose(host, "Event");
        ActivityCreateFeed cf = waitFor(host, ActivityCreateFeed.class);
        ((EditText) cf.findViewById(R.id.edfTitle)).setText("Rapat malam Jum'at");
        ((EditText) cf.findViewById(R.id.edfContent)).setText("Bahas ronda malam");
        invite(host, cf);
        // A photo attached and removed again is not posted.
        cf.findViewById(R.id.butFeedAttach).performClick();
        pickDocument(host, cf, "*/*");
        // A second attach tap, with a file already attached, raises a dialog; pressing positive
        // removes the file, so the push below has no FeedFileType.
        cf.findViewById(R.id.butFeedAttach).performClick();
        host.step();
        press(host, DialogInterface.BUTTON_POSITIVE);
        cf.findViewById(R.id.butSave).performClick();

        // push gives the data of the FCM_MSG_FEED push as the other member receives it; classjson
        // holds the serialized Feed.
        JSONObject f = new JSONObject(push(host, rt, "FCM_MSG_FEED").get("classjson"));
        assertFalse(f.toString(), f.has("FeedFileType"));
        // FeedReserved is CAL; then the date and time; then the place, all from the invite
        // dialogs. Month 0 in updateDate is January, so the date reads 2030-01-15 19:30:00.
        assertEquals("CAL;2030-01-15 19:30:00;Balai RW", f.getString("FeedReserved"));
        assertEquals("Event", f.getString("FeedType"));
        // Adding an invitation appends " (Invitation)" to the typed title.
        assertEquals("Rapat malam Jum'at (Invitation)", f.getString("FeedTitle"));
        assertEquals(gid, f.getString("FeedGroupId"));
        assertTrue(f.getString("FeedText").contains("@Balai RW"));
        Dbase db = new Dbase(host.app);
        // The sender's own copy is stored locally and polled until its status turns to delivered.
        assertTrue(host.runUntil(10000, () -> MessageDetails.STATUS_DELIVERED.equals(db.GetListFeed().get(0).FeedStatus)));
        assertEquals("Rapat malam Jum'at (Invitation)", db.GetListFeed().get(0).FeedTitle);
        // With the attachment removed, the stored local file is the text "null".
        assertEquals("null", db.GetListFeed().get(0).FeedLocalFile);
        // The poster's own calendar has the event from the moment the time is picked.
        assertEquals("Balai RW", calendarEvent(host, "Rapat malam Jum'at").getAsString(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void invitationsAreSentAndReceivedOnAPhoneWithoutTheCalendarTheyUse() throws Exception {
        AppHost host = new AppHost(null);
        // The phone has no calendar 1, so its calendar adds no event.
        Robolectric.setupContentProvider(NoCalendar.class, "com.android.calendar");
        Warga me = host.signIn("Wulan");
        AppHost.Member rt = new AppHost.Member("Yudi");
        String name = "RT 09 " + System.nanoTime();
        groupOf(rt, name, me);
        ActivityMain main = openMain(host);
        groupAction(host, main, name, "GROUP_FEED");
        choose(host, "Event");
        ActivityCreateFeed cf = waitFor(host, ActivityCreateFeed.class);
        ((EditText) cf.findViewById(R.id.edfTitle)).setText("Arisan");
        ((EditText) cf.findViewById(R.id.edfContent)).setText("Di rumah Bu RT");
        invite(host, cf);
        cf.findViewById(R.id.butSave).performClick();
        JSONObject f = new JSONObject(push(host, rt, "FCM_MSG_FEED").get("classjson"));
        // Sending still builds the same FeedReserved even though the calendar gave back no event.
        assertEquals("CAL;2030-01-15 19:30:00;Balai RW", f.getString("FeedReserved"));

        // The received feed is reused as an incoming post from the other member, with a new UID so
        // it is a new row, a new title to find its notification by, and IsOutgoing set to NO.
        Feed in = new Gson().fromJson(f.toString(), Feed.class);
        in.UID = "in-" + System.nanoTime();
        in.FeedTitle = "Senam pagi";
        in.WFrom = new Warga(Long.parseLong(rt.warId), rt.name, "");
        in.IsOutgoing = "NO";
        // Sent to this device's own token, so the app's push handling receives it.
        rt.fcm(FirebaseInstanceId.getInstance().getToken(), "message", "FCM_MSG_FEED", "title", name, "body", in.FeedTitle,
                "classname", Feed.class.toString(), "classjson", new Gson().toJson(in));
        // Stored, put on the calendar and then shown.
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Passes once any notification's text holds the new title, so a null calendar insert does
        // not stop the notification.
        assertTrue(host.runUntil(10000, () -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Senam pagi"))));
    }

    /** A calendar without calendar 1: every event added to it comes back without a URI. */
    public static class NoCalendar extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        /**
         * The null Uri here is what the app gets back for every event it adds.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void anAnnouncementWithAPhotoTakesThePhotoToTheGroup() throws Exception {
        AppHost host = new AppHost(null);
        Warga me = host.signIn("Irma");
        AppHost.Member rt = new AppHost.Member("Jaka");
        String name = "RT 11 " + System.nanoTime();
        groupOf(rt, name, me);
        ActivityMain main = openMain(host);
        // From the feed tab: the group first, then the category.
        main.viewPager.setCurrentItem(1);
        shadowOf(main).clickMenuItem(R.id.action_new_feed);
        // Takes the first entry of the group list.
        pick(host, 0);
        choose(host, "Announcement");
        ActivityCreateFeed cf = waitFor(host, ActivityCreateFeed.class);
        ((EditText) cf.findViewById(R.id.edfTitle)).setText("Jalan rusak");
        ((EditText) cf.findViewById(R.id.edfContent)).setText("Depan pos ronda");
        cf.findViewById(R.id.butFeedAttach).performClick();
        // The attached document is posted with the type image/png, as asserted below.
        pickDocument(host, cf, "*/*");
        cf.findViewById(R.id.butSave).performClick();

        JSONObject f = new JSONObject(push(host, rt, "FCM_MSG_FEED").get("classjson"));
        assertEquals("Announcement", f.getString("FeedType"));
        assertEquals("image/png", f.getString("FeedFileType"));
        // The uploaded photo is fetched by its FeedPhoto name under group_file; runUntil retries
        // because the upload may finish after the push.
        URL photo = new URL("https://www.media.example/nwargakita/group_file/" + f.getString("FeedPhoto"));
        assertTrue(host.runUntil(10000, () -> {
            // An IOException, or a body that BitmapFactory cannot decode, counts as not there yet
            // and is retried.
            try (InputStream in = photo.openStream()) {
                return BitmapFactory.decodeStream(in) != null;
            } catch (IOException e) {
                return false;
            }
        }));
    }

    @Test
    public void aGroupFeedArrivesAndIsReadDiscussedSpokenSharedAndDownloaded() throws Exception {
        AppHost host = new AppHost(null);
        Warga me = host.signIn("Eka");
        AppHost.Member rt = new AppHost.Member("Fajar");
        String name = "RW 03 " + System.nanoTime();
        String gid = groupOf(rt, name, me);
        // The nanoTime suffix keeps this agenda from colliding with files from earlier runs.
        String pdf = "agenda" + System.nanoTime() + ".pdf";
        // The agenda is uploaded as base64 under group_file/ before any push names it, so the
        // later download finds the file.
        AppHost.Member.check(rt.call("ws_uploadfile_v35", "ImageData", Base64.encodeToString("%PDF-1.4 agenda".getBytes("UTF-8"), Base64.DEFAULT),
                "FileName", "group_file/" + pdf, "Mime", "application/pdf", "UID", "u1", "IsProfile", "NO"));
        ActivityMain main = openMain(host);

        // The member's phone posts an event invitation with the agenda to the group.
        Feed f = new Feed(0L, "2026-03-01 08:00:00");
        f.WFrom = new Warga(Long.parseLong(rt.warId), rt.name, "");
        f.FeedTitle = "Kerja bakti";
        f.FeedText = "Bawa cangkul";
        f.FeedType = "Event";
        f.FeedGroupId = gid;
        f.FeedGroupName = name;
        f.FeedPhoto = pdf;
        f.FeedFileType = "application/pdf";
        // CAL;date;place makes the receiving app add a calendar event, which is checked below.
        f.FeedReserved = "CAL;2030-02-02 07:00:00;Lapangan";
        rt.fcm(FirebaseInstanceId.getInstance().getToken(), "message", "FCM_MSG_FEED", "title", name, "body", f.FeedTitle,
                "classname", Feed.class.toString(), "classjson", new Gson().toJson(f));
        Dbase db = new Dbase(host.app);
        assertTrue(host.runUntil(10000, () -> calendarEvent(host, "Kerja bakti") != null));
        ContentValues event = calendarEvent(host, "Kerja bakti");
        assertEquals("Lapangan", event.getAsString(CalendarContract.Events.EVENT_LOCATION));
        // DTSTART must equal the date parsed in the default time zone; for example 2030-02-02
        // 07:00:00 local time becomes epoch milliseconds for that local moment.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse("2030-02-02 07:00:00").getTime(),
                (long) event.getAsLong(CalendarContract.Events.DTSTART));

        // Its notification opens the feed page on it.
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The feed's notification is taken as the first one posted.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        n.contentIntent.send();
        host.step();
        RecyclerView rv = main.feedFragment.getView().findViewById(R.id.recyclerView);
        // row finds the list item that shows this title.
        View item = row(host, rv, "Kerja bakti");

        // The first tap on a file that is not yet downloaded starts the download, and FileStatus
        // turns to DOWNLOADED.
        item.findViewById(R.id.photo_content).performClick();
        assertTrue(host.runUntil(10000, () -> MessageDetails.STATUS_DOWNLOADED.equals(db.GetListFeed().get(0).FileStatus)));
        // Once downloaded, a tap opens the agenda in the phone's PDF viewer.
        row(host, rv, "Kerja bakti").findViewById(R.id.photo_content).performClick();
        // peekNextStartedActivity reads the view intent without removing it from the queue.
        Intent view = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " application/pdf", view.getAction() + " " + view.getType());
        // The intent's URI is read through the content resolver; its bytes must equal the uploaded
        // text.
        try (InputStream in = host.app.getContentResolver().openInputStream(view.getData())) {
            assertEquals("%PDF-1.4 agenda", new String(in.readAllBytes(), "UTF-8"));
        }
        host.step();
        // With no app for PDFs on the phone, the tap says so.
        shadowOf(host.app).checkActivities(true);
        row(host, rv, "Kerja bakti").findViewById(R.id.photo_content).performClick();
        assertEquals("No Application to handle the file", ShadowToast.getTextOfLatestToast());
        shadowOf(host.app).checkActivities(false);

        // The member's own PDF post opens from the file it was attached from.
        File own = new File(Environment.getExternalStorageDirectory(), "Download/notulen.pdf");
        own.getParentFile().mkdirs();
        Files.write(own.toPath(), "%PDF-1.4 notulen".getBytes("UTF-8"));
        Feed mine = new Feed(0L, "2026-03-02 08:00:00");
        mine.WFrom = me;
        mine.FeedTitle = "Notulen";
        mine.FeedText = "Hasil rapat";
        mine.FeedType = "Announcement";
        mine.FeedGroupId = gid;
        mine.FeedGroupName = name;
        mine.IsOutgoing = "YES";
        mine.FeedFileType = "application/pdf";
        mine.FeedLocalFile = own.getPath();
        // An outgoing feed with FeedLocalFile set and status delivered is expected to open from
        // that path, as checked below.
        mine.FileStatus = MessageDetails.STATUS_DELIVERED;
        db.AddFeed(mine);
        // Refresh reloads the list so that the new row exists before row looks for it.
        main.feedFragment.Refresh();
        row(host, rv, "Notulen").findViewById(R.id.photo_content).performClick();
        view = shadowOf(host.app).peekNextStartedActivity();
        try (InputStream in = host.app.getContentResolver().openInputStream(view.getData())) {
            assertEquals("%PDF-1.4 notulen", new String(in.readAllBytes(), "UTF-8"));
        }
        host.step();

        // Taken before the like tap, which is expected to read the feed text aloud through this
        // engine.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // item is the row view found earlier; its buttons still act on the Kerja bakti feed.
        item.findViewById(R.id.bt_like).performClick();
        host.step();
        assertTrue(shadowOf(tts).getSpokenTextList().toString(), shadowOf(tts).getSpokenTextList().toString().contains("Bawa cangkul"));

        item.findViewById(R.id.bt_share).performClick();
        Intent share = shadowOf(host.app).peekNextStartedActivity();
        // Sharing goes through a chooser, and the wrapped intent's text carries the feed text.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Bawa cangkul"));
        host.step();

        // Comment opens the chat screen, whose input is prefilled with the feed's title.
        item.findViewById(R.id.bt_comment).performClick();
        ActivityChatDetails chat = waitFor(host, ActivityChatDetails.class);
        EditText text = chat.findViewById(R.id.text_content);
        assertTrue(host.runUntil(10000, () -> text.getText().toString().contains("About Feed Titled : Kerja bakti")));
    }

    @Test
    public void theNewsListsTheGroupsPostsAndOpensOne() {
        AppHost host = new AppHost(null);
        host.signIn("Gita");
        AppHost.Member rt = new AppHost.Member("Hadi");
        // A post relayed by the push service lands in the stand-in's news feed.
        Feed f = new Feed(0L, "2026-03-01 08:00:00");
        f.FeedTitle = "Lomba 17an " + System.nanoTime();
        f.FeedText = "Daftar di pos";
        f.FeedGroupName = "RW 09";
        f.FeedPhoto = "null";
        // The token is not this device's; the post is looked for in the news list, not in the
        // device's feed.
        rt.fcm("tok-nobody-0000000000000000000000", "message", "FCM_MSG_FEED", "classname", Feed.class.toString(),
                "classjson", new Gson().toJson(f));
        ActivityMain main = openMain(host);
        ConfigStorage cfg = new ConfigStorage(host.app);
        // Waits until any news list has been stored.
        assertTrue(host.runUntil(15000, () -> cfg.GetListNews() != null));

        main.viewPager.setCurrentItem(1);
        shadowOf(main).clickMenuItem(R.id.action_news);
        assertTrue(host.runUntil(10000, () -> AppHost.dialog() != null));
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) AppHost.dialog();
        List<News> news = cfg.GetListNews();
        int i = 0;
        while (!news.get(i).NewsTitle.startsWith("RW 09: " + f.FeedTitle)) i++;
        // Clicking position i opens that news item, and the web screen must receive its NewsUrl as
        // URL.
        d.getListView().performItemClick(null, i, i);
        WebActivity web = waitFor(host, WebActivity.class);
        assertEquals(news.get(i).NewsUrl, web.getIntent().getStringExtra("URL"));
    }

    // Adds the invitation at Balai RW on 15 January 2030, 19:30, through its three dialogs.
    private static void invite(AppHost host, ActivityCreateFeed cf) {
        // The place dialog comes first, then the date and then the time; each host.step lets the
        // next dialog appear before AppHost.dialog() reads it.
        cf.findViewById(R.id.butAddInvite).performClick();
        host.step();
        ((EditText) AppHost.dialog().findViewById(R.id.input)).setText("Balai RW");
        press(host, DialogInterface.BUTTON_POSITIVE);
        DatePickerDialog date = (DatePickerDialog) AppHost.dialog();
        // The month argument is zero-based: 0 is January.
        date.updateDate(2030, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        TimePickerDialog time = (TimePickerDialog) AppHost.dialog();
        time.updateTime(19, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    /** The event the app wrote to the phone's calendar under the title, or null. */
    private static ContentValues calendarEvent(AppHost host, String title) {
        // Only inserts into the events URI whose title equals the given one count, and the first
        // match is returned; an events insert without a title makes equals throw.
        for (ShadowContentResolver.InsertStatement s : shadowOf(host.app.getContentResolver()).getInsertStatements()) {
            if (s.getUri().equals(CalendarContract.Events.CONTENT_URI)
                    && s.getContentValues().getAsString(CalendarContract.Events.TITLE).equals(title))
                return s.getContentValues();
        }
        return null;
    }
}
