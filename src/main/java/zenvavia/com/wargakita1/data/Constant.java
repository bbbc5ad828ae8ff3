/*
 * Gathers the string codes that screens, broadcasts and requests are matched on, plus static
 * helpers for formatting times, checking a storage permission, reading the OS release number and
 * building sample model lists from string-array resources. The codes work together: an Intent with
 * action BCASTACTION_WARGAKITA carries a BroadcastData under EXTRA_BROADCASTDATA, its to field
 * holds a RECEIVER_ id, and its ReqResp carries a code, as DataManager does with
 * BROADCAST_NSDC_WARGA.
 */
package zenvavia.com.wargakita1.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.model.Friend_photos;
import zenvavia.com.wargakita1.model.Message;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.Notif;
import zenvavia.com.wargakita1.model.Warga;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * All fields are public static but not final, so none is a compile-time constant: they cannot
 * serve as switch case labels, and comparisons must use equals on the value.
 */
public class Constant {
    /**
     * This is the single Intent action for the app's internal broadcasts; a receiver that filters
     * on any other action will not see what DataManager sends.
     */
    public static String BCASTACTION_WARGAKITA="New.WargaKita.Broadcast.Action";

    /**
     * These are extra keys. DataManager puts the Parcelable BroadcastData under
     * EXTRA_BROADCASTDATA, and the .WargaKita suffix is part of each key, so a lookup must use the
     * same field rather than a retyped literal.
     */
    public static String EXTRA_BROADCASTDATA="EXTRA_BROADCASTDATA.WargaKita";
    public static String EXTRA_BROADCASTDATA_FEED="EXTRA_BROADCASTDATA_FEED.WargaKita";
    public static String EXTRA_ORIGINATOR="EXTRA_ORIGINATOR.WargaKita";

    /**
     * Receiver ids placed in BroadcastData.to to address a broadcast, as DataManager does with
     * RECEIVER_ACTIVITYID_MAIN; each value is spelled exactly like its constant name.
     */
    public static String RECEIVER_ACTIVITYID_CHATTING="RECEIVER_ACTIVITYID_CHATTING";
    public static String RECEIVER_ACTIVITYID_CONNECT="RECEIVER_ACTIVITYID_CONNECT";
    public static String RECEIVER_ACTIVITYID_CREATEFEED="RECEIVER_ACTIVITYID_CREATEFEED";
    public static String RECEIVER_ACTIVITYID_GROUPINFO="RECEIVER_ACTIVITYID_GROUPINFO";
    public static String RECEIVER_ACTIVITYID_KAS="RECEIVER_ACTIVITYID_KAS";
    public static String RECEIVER_ACTIVITYID_KOLEKTOR="RECEIVER_ACTIVITYID_KOLEKTOR";
    public static String RECEIVER_ACTIVITYID_LOGIN="RECEIVER_ACTIVITYID_LOGIN";
    public static String RECEIVER_ACTIVITYID_MAIN="RECEIVER_ACTIVITYID_MAIN";
    public static String RECEIVER_ACTIVITYID_MAP="RECEIVER_ACTIVITYID_MAP";
    public static String RECEIVER_ACTIVITYID_MYPROFILE="RECEIVER_ACTIVITYID_MYPROFILE";
    public static String RECEIVER_ACTIVITYID_PIECHART="RECEIVER_ACTIVITYID_PIECHART";
    public static String RECEIVER_ACTIVITYID_REGISTER="RECEIVER_ACTIVITYID_REGISTER";
    public static String RECEIVER_ACTIVITYID_SB="RECEIVER_ACTIVITYID_SB";
    public static String RECEIVER_ACTIVITYID_SERVICE="RECEIVER_ACTIVITYID_SERVICE";
    public static String RECEIVER_ACTIVITYID_WIZARD="RECEIVER_ACTIVITYID_WIZARD";
    public static String RECEIVER_ACTIVITYID_WRITETAG="RECEIVER_ACTIVITYID_WRITETAG";
    public static String RECEIVER_FRAGMENTID_SNIPPET="RECEIVER_FRAGMENTID_SNIPPET";

    /**
     * Pending invite and join states; like the receiver ids, each value repeats its own name.
     */
    public static String GROUP_INVITE_PENDING_INCOMING="GROUP_INVITE_PENDING_INCOMING";
    public static String GROUP_INVITE_PENDING_OUTGOING="GROUP_INVITE_PENDING_OUTGOING";
    public static String GROUP_JOIN_PENDING_OUTGOING="GROUP_JOIN_PENDING_OUTGOING";
    public static String WAIT_GROUP_APPROVAL="WAIT_GROUP_APPROVAL";

    public static String GUEST_STATUS_ACK="GUEST_STATUS_ACK";
    public static String GUEST_STATUS_IN="GUEST_STATUS_IN";
    public static String GUEST_STATUS_OUT="GUEST_STATUS_OUT";

    /**
     * Database operation codes are kept as strings rather than an enum, so an unknown value is
     * just a string that matches none of these four.
     */
    public static String DBASEOPS_NOTHING="DBASEOPS_NOTHING";
    public static String DBASEOPS_REFILL="DBASEOPS_REFILL";
    public static String DBASEOPS_UPDATE="DBASEOPS_UPDATE";
    public static String DBASEOPS_ADD="DBASEOPS_ADD";

    public static String EVENT_INCOMING_CHAT="EVENT_INCOMING_CHAT";
    public static String EVENT_INCOMING_CHAT_GROUP="EVENT_INCOMING_CHAT_GROUP";
    public static String EVENT_INCOMING_GUEST="EVENT_INCOMING_GUEST";
    public static String EVENT_INCOMING_CHAT_TYPING="EVENT_INCOMING_CHAT_TYPING";
    public static String EVENT_WARGALIST_READY="EVENT_WARGALIST_READY";
    public static String EVENT_REDRAWWARGA_UNREAD="EVENT_REDRAWWARGA_UNREAD";
    public static String EVENT_REPORTCP="EVENT_REPORTCP";
    public static String EVENT_STARTTRACKER="EVENT_STARTTRACKER";
    public static String EVENT_STOPTRACKER="EVENT_STOPTRACKER";

    public static String EVENT_INCOMING_FRIEND_INVITE="EVENT_INCOMING_FRIEND_INVITE";
    public static String EVENT_INCOMING_FRIEND_INVITE_GROUP="EVENT_INCOMING_FRIEND_INVITE_GROUP";
    public static String EVENT_INCOMING_FRIEND_ACCEPT="EVENT_INCOMING_FRIEND_ACCEPT";

    public static String EVENT_INCOMING_GRPAPPROVED="EVENT_INCOMING_GRPAPPROVED";

    // call events
    public static String EVENT_INCOMING_VOICE_CALL="EVENT_INCOMING_VOICE_CALL";
    public static String EVENT_INCOMING_VIDEO_CALL="EVENT_INCOMING_VIDEO_CALL";
    public static String EVENT_CALL_ENDED="EVENT_CALL_ENDED";
    /**
     * End reasons are separate strings from the event codes, so a reason value never equals
     * EVENT_CALL_ENDED itself.
     */
    public static String REASON_CALL_ENDED_NORMAL="REASON_CALL_ENDED_NORMAL";
    public static String REASON_CALL_ENDED_REJECTED="REASON_CALL_ENDED_REJECTED";

    public static String EVENT_INCOMING_VOICE_CALL_MISSED="EVENT_INCOMING_VOICE_CALL_MISSED";
    public static String EVENT_INCOMING_VIDEO_CALL_MISSED="EVENT_INCOMING_VIDEO_CALL_MISSED";


    /**
     * Unlike the event codes, BROADCAST_ values end in .WargaKita. DataManager sends
     * BROADCAST_NSDC_WARGA as the ReqCode inside ReqResp, not as the Intent action, so it must be
     * matched against rr.ReqCode.
     */
    public static String BROADCAST_INFO_THCONNECTION="BROADCAST_INFO_THCONNECTION.WargaKita";

    public static String BROADCAST_SERVICE_READY="BROADCAST_SERVICE_READY.WargaKita";
    public static String BROADCAST_NEWS_READY="BROADCAST_NEWS_READY.WargaKita";

    public static String BROADCAST_NSDC_WARGA="BROADCAST_NSDC_WARGA.WargaKita";
    public static String BROADCAST_NSDC_ACKGUEST="BROADCAST_NSDC_ACKGUEST.WargaKita";
    public static String BROADCAST_NSDC_CHECKOUTGUEST="BROADCAST_NSDC_CHECKOUTGUEST.WargaKita";

    public static String EVENT_NETWORK_CHANGE="EVENT_NETWORK_CHANGE";
    // requests
    public static String REQUEST_DOWNLOAD="REQUEST_DOWNLOAD";
    /**
     * Local request codes whose values equal their names, in contrast to the ws_ codes further
     * down.
     */
    public static String REQUEST_DOWNLOAD_FEED="REQUEST_DOWNLOAD_FEED";
    public static String REQUEST_BRIKER="REQUEST_BRIKER";
    public static String REQUEST_BRIKER_EXIT="REQUEST_BRIKER_EXIT";

    public static String REQUEST_NEWSUPDATE="REQUEST_NEWSUPDATE";
    public static String REQUEST_SPEAKTTS="REQUEST_SPEAKTTS";
    public static String REQUEST_SPEAKFEED="REQUEST_SPEAKFEED";
    public static String REQUEST_SEND_FCM="REQUEST_SEND_FCM";
    public static String REQUEST_SEND_FCM_FEED="REQUEST_SEND_FCM_FEED";
    public static String REQUEST_SEND_FCM_LONG="REQUEST_SEND_FCM_LONG";
    public static String REQUEST_SEND_FCM_WFROMTO_INVITE="REQUEST_SEND_FCM_WFROMTO_INVITE";
    public static String REQUEST_SEND_FCM_WFROMTO_INVITE_GROUP="REQUEST_SEND_FCM_WFROMTO_INVITE_GROUP";
    public static String REQUEST_SEND_FCM_WFROMTO_ACCEPT="REQUEST_SEND_FCM_WFROMTO_ACCEPT";
    public static String REQUEST_SEND_FCM_GUEST="REQUEST_SEND_FCM_GUEST";

    public static String REQUEST_JOBEXEC="REQUEST_JOBEXEC";
    public static String REQUEST_GOTOFEED="REQUEST_GOTOFEED";
    public static String REQUEST_RENEWSLDATA="REQUEST_RENEWSLDATA";

    /**
     * From here most request codes hold a ws_ string that differs from the constant name; for
     * example, REQUEST_INVITETOGROUP is ws_sendtogroup. Searching by value finds them only under
     * the ws_ spelling, and suffixes such as _v35 are part of the exact value.
     */
    public static String REQUEST_INVITETOGROUP="ws_sendtogroup";
    public static String REQUEST_JOIN_GROUP="ws_joingroup";
    public static String REQUEST_LEAVE_GROUP="ws_leavegroup_v35";
    public static String REQUEST_REMOVE_FROMGROUP="ws_removefromgroup_v35";

    public static String REQUEST_UPLOAD_FILE="ws_uploadfile_v35";
    public static String REQUEST_LOGIN="ws_loginuser_v35";
    public static String REQUEST_CHECK_SESSION="ws_checksession";
    public static String REQUEST_UPDATEPROFILE="ws_updateprofile_v35";
    public static String REQUEST_UPDATEGROUPINFO="ws_updategroupinfo";
    public static String REQUEST_UPDATEWPG="ws_updatewpg";
    public static String REQUEST_UPDATEWPG_PRIVACY="ws_updatewpg_privacy";
    public static String REQUEST_UPDATE_WARGASTATUS="ws_updatewargastatus";
    public static String REQUEST_GET_LIST_RSSSRC="ws_getlistrsssource";
    public static String REQUEST_GET_LIST_FEED="ws_getlistfeed";
    public static String REQUEST_ADD_PASSIVEUSERS="ws_addpassiveusers";

    public static String REQUEST_GET_LIST_WARGA="ws_getlistwarga_v35";
    public static String REQUEST_GET_LIST_WARGASTATUS="ws_getlistwargastatus";

    public static String REQUEST_GET_LIST_MGUESTPURPOSE="ws_getlistmguestpurpose";
    public static String REQUEST_ADD_WIO="ws_addwargainout_v35";
    public static String REQUEST_ADD_GUEST="ws_addguest_v35";
    public static String REQUEST_ACK_GUEST="ws_ackguest";
    public static String REQUEST_CHECKOUT_GUEST="ws_checkoutguest";

    public static String REQUEST_GET_LIST_ONLINE="ws_getlistonline";
    public static String REQUEST_GET_LIST_GROUP_PASSIVE="ws_getlistgrouppassive";
    public static String REQUEST_GET_LIST_GROUP="ws_getlistgroup";
    public static String REQUEST_GET_LIST_GROUP_SEARCH="ws_getlistgroup_search";
    public static String REQUEST_GET_LIST_WARGA_SEARCH="ws_getlistwarga_search";
    public static String REQUEST_REGISTER_WSD="ws_registerwsd";

    public static String REQUEST_ADD_GROUP="ws_addgroup";
    public static String REQUEST_REGISTER_ANDJOIN="ws_registerandjoin";
    public static String REQUEST_FCMSEND_TOGROUP="ws_fcmsendtogroup";

    /**
     * REQUEST_ADDSOSLINKGROUP keeps its own name as its value, while REQUEST_SOSLINK holds
     * ws_addsoslinkgroup; the two names look alike but are different codes.
     */
    public static String REQUEST_ADDSOSLINKGROUP="REQUEST_ADDSOSLINKGROUP";
    public static String REQUEST_SOSLINK="ws_addsoslinkgroup";
    public static String REQUEST_BCASTSOSLINK="ws_bcastsoslink";
    public static String REQUEST_GET_LISTGUEST="ws_getlistguest";
    public static String REQUEST_APPROVESOSLINK="ws_approvesoslink";
    public static String REQUEST_GET_LIST_GROUPSOSLINK="ws_getlistsoslink";
    public static String REQUEST_UPDATEFCMTOKEN="ws_updatefcmtoken";

    public static String REQUEST_GET_WSDDATA="ws_getwsddata";
    public static String REQUEST_DELETE_CPMASTER="ws_deletecpmaster";
    public static String REQUEST_GET_LIST_ZONE="ws_getlistcpzone";
    public static String REQUEST_MOD_CPZONE="ws_modcpzone";
    public static String REQUEST_GET_LIST_CPMASTER="ws_getlistcpmaster";
    public static String REQUEST_GET_LIST_CHECKPOINT="ws_getlistcheckpoint";
    public static String REQUEST_ADD_CHECKPOINT="ws_addcheckpoint";

    public static String REQUEST_ADD_KAS="ws_addkas";
    public static String REQUEST_ADD_KASTRX="ws_addkastrx";
    public static String REQUEST_GET_LINKGROUP="ws_getlinkgroup";
    public static String REQUEST_LINKWARGA="ws_linkwarga";
    public static String REQUEST_REMOVE_LINKWARGA="ws_removelinkwarga";
    public static String REQUEST_GET_LIST_KAS="ws_getlistkas";
    public static String REQUEST_GET_ALL_KASTRX="ws_getallkastrx";
    public static String REQUEST_GET_LAST_KASTRX="ws_getlastkastrx";

    public static String REQUEST_GET_LISTIURANSET="ws_getlistiuranset";
    public static String REQUEST_GET_LISTKOLEKTEJOB="ws_getlistkolektejob";
    public static String REQUEST_ASSIGNIURANSTATUS="ws_assigniuranstatus";
    public static String REQUEST_ADD_IURANSET="ws_addiuranset";
    public static String REQUEST_ADD_PAYMENTIURAN="ws_addpaymentiuran";
    public static String REQUEST_GET_STATUSIURAN="ws_getstatusiuran";
    public static String REQUEST_EDIT_IURANSET="ws_editiuranset";
    public static String REQUEST_GET_DEVICEIMEI="ws_getdeviceimei";

    /**
     * Request code handed to requestPermissions; the activity's permission result callback
     * receives this same number 5, which tells it which request the result answers.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE=5;

    /**
     * Thin wrapper over Context.getResources, for callers that only hold a Context.
     */
    public static Resources getStrRes(Context ctx) {
        return ctx.getResources();
    }

    /**
     * Picks a format by comparing the timestamp with the current moment in the default time zone.
     * Same year and same DAY_OF_YEAR gives h:mm a, so a time of 15:05 prints 3:05 PM. The same
     * year on another day gives MMM d, and any other year gives MMM yyyy. A timestamp later this
     * year also takes the MMM d form.
     */
    public static String formatTime(long time) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());

        final SimpleDateFormat sdf;
        // The year is checked first because DAY_OF_YEAR alone would also match the same calendar
        // day in other years.
        if (now.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            if (now.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                // Locale.US keeps month abbreviations and the AM or PM marker in English whatever
                // the device locale is.
                sdf = new SimpleDateFormat("h:mm a", Locale.US);
            } else {
                sdf = new SimpleDateFormat("MMM d", Locale.US);
            }
        } else {
            sdf = new SimpleDateFormat("MMM yyyy", Locale.US);
        }

        return sdf.format(time);
    }

    /**
     * Returns the four lorem ipsum strings in a fixed order, lorem_ipsum, short, long and middle
     * variants, at indexes 0 to 3.
     */
    private static String[] getLoremArr(Context ctx) {
        String[] arr = new String[] {
                ctx.getString(R.string.lorem_ipsum),
                ctx.getString(R.string.short_lorem_ipsum),
                ctx.getString(R.string.long_lorem_ipsum),
                ctx.getString(R.string.middle_lorem_ipsum) };
        return arr;
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it starts the
     * system request and returns false at once, so the caller must wait for the activity's
     * permission result instead of treating false as a denial.
     */
    public static boolean AskPermission_WRITE_EXTSTORAGE(Context ctx) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The cast requires ctx to be an Activity whenever the permission is missing; any
            // other Context type throws ClassCastException here.
            ActivityCompat.requestPermissions((Activity)ctx,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            Log.i("zenvavia","AskPermission_WRITE_EXTSTORAGE...");
            return false;
        } else {
            // Permission has already been granted
            Log.d("zenvavia","MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.Already.OK");
            return true;
        }
    }

    /**
     * Parses at most the first two characters of Build.VERSION.RELEASE as a float: 9 gives 9.0, 10
     * gives 10.0, and 8.1 is cut to 8. which parses as 8.0. If those characters do not form a
     * number, parsing throws NumberFormatException and the method returns 0.
     */
    public static float getAPIVerison() {
        Float f = null;

        try {

            // Math.min keeps substring in bounds for one-character release strings such as 9.
            String str = Build.VERSION.RELEASE.substring(0, Math.min(2, Build.VERSION.RELEASE.length()));
            f = new Float(str + "");

        } catch (NumberFormatException ex) {

            Log.e("", "erro ao recuperar a vers\u00e3o da API" + ex.getMessage());
        }

        return f != null ? f : 0f;
    }

    /**
     * Builds one Warga per entry of the people_names string array, using the array index as the id
     * and null for the third argument; an empty array yields an empty list.
     */
    public static List<Warga> getFriendsData(Context ctx) {
        List<Warga> searches = new ArrayList<Warga>();

        String[] names = ctx.getResources().getStringArray(R.array.people_names);
        TypedArray imgs = ctx.getResources().obtainTypedArray(R.array.people_photos);

        for (int i=0; i < names.length; i++) {
            searches.add(new Warga(i, names[i],null));
        }

        return searches;
    }

    /**
     * Pairs each album name with the resource id at the same index of friend_photo_album_photo,
     * falling back to -1 when that slot holds no resource. The last argument is 5 plus the index,
     * so entry 0 gets 5 and entry 3 gets 8.
     */
    public static List<Friend_photos> getFriendsAlbumData(Context ctx) {
        List<Friend_photos> searches = new ArrayList<Friend_photos>();
        String[] names = ctx.getResources().getStringArray(R.array.friend_photo_album_name);
        TypedArray imgs = ctx.getResources().obtainTypedArray(R.array.friend_photo_album_photo);
        for (int i=0; i < names.length; i++) {
            searches.add(new Friend_photos(i, names[i], imgs.getResourceId(i, -1),5+i));
        }
        return searches;
    }

    public static List<Message> getMessageData(Context ctx) {
        List<Message> messages = new ArrayList<Message>();

        String[] fronts = ctx.getResources().getStringArray(R.array.people_names);
        TypedArray imgs = ctx.getResources().obtainTypedArray(R.array.people_photos);
        String[] snippets = ctx.getResources().getStringArray(R.array.message_snippet);
        String[] dates = ctx.getResources().getStringArray(R.array.message_date);

        for (int i = 0; i < 10; i++) {
        }

        return messages;
    }

    public static List<MessageDetails> getMessageDetailsSnippetData(Context ctx, Warga CurrentFriend) {
        List<MessageDetails> details = new ArrayList<MessageDetails>();

        String[] dates = ctx.getResources().getStringArray(R.array.message_details_date);
        String[] contents = ctx.getResources().getStringArray(R.array.message_details_content);

        return details;
    }


    public static List<MessageDetails> getMessageDetailsData(Context ctx, Warga CurrentFriend) {
        List<MessageDetails> details = new ArrayList<MessageDetails>();

        String[] dates = ctx.getResources().getStringArray(R.array.message_details_date);
        String[] contents = ctx.getResources().getStringArray(R.array.message_details_content);

        return details;
    }


    /**
     * Builds one Notif per notif_text entry, taking the date and the Warga at the same index.
     * notif_date and people_names must have at least as many entries as notif_text, or dates[i] or
     * parts.get(i) throws.
     */
    public static List<Notif> getNotifData(Context ctx) {
        List<Notif> notfs = new ArrayList<Notif>();
        List<Warga> parts = getFriendsData(ctx);

        String[] infos = ctx.getResources().getStringArray(R.array.notif_text);
        String[] dates = ctx.getResources().getStringArray(R.array.notif_date);

        for (int i = 0; i < infos.length; i++) {
            notfs.add(new Notif(i, dates[i], parts.get(i), infos[i]));
        }

        return notfs;
    }

    /**
     * Returns a value from start inclusive to end exclusive: start 2 and end 5 gives nextInt(3),
     * so 0 to 2 plus 2, that is 2 to 4. End must exceed start, since nextInt rejects a bound of
     * zero or less.
     */
    private static int getRandomIndex(Random r, int start, int end) {
        return r.nextInt(end - start) + start;
    }
}
